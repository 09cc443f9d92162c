/*
 * Tests sign a driver in through the rider-mode sign-in screen with email and password, Google or
 * Facebook, and check the dialog texts, the signed-in Firebase user and the screen started next.
 * The setUp account is an accepted driver whose record also has broken set, which the email test
 * reads back through the rider home's switch. Refused drivers must end signed out, and an unknown
 * email leads to SignupActivity. A new Facebook driver goes to ProofRegisterActivity carrying a
 * User built from the Facebook answer.
 */
package com.belnovo.oops.signin

import android.content.Intent
import android.support.v7.widget.SwitchCompat
import com.belnovo.oops.R
import com.belnovo.oops.TestSupport
import com.belnovo.oops.activities.rider.ProofRegisterActivity
import com.belnovo.oops.activities.rider.RiderActivity
import com.belnovo.oops.activities.signin.SignupActivity
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.User
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignInApi
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 5, jobs 5 and 6, and issue 13: a driver signs in with email and password, Google or Facebook. */
@RunWith(RobolectricTestRunner::class)
class DriverSigninTest {

    /**
     * Runs before every test, giving each one the same accepted driver account with broken set.
     */
    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.account("dan@mail.example", User().apply { userType = UserType.USER_RIDER; accepted = true; broken = true })
    }

    @Test
    fun emailAndPasswordLeadHomeWithTheStoredRecord() {
        val signin = Screens.signin(customer = false)
        Screens.type(signin, R.id.signin_edit_email, "dan@mail.example")
        Screens.type(signin, R.id.signin_edit_password, "secret1")
        Screens.click(signin, R.id.signin_btn_letgo)
        assertEquals("You have successfully logged in", Screens.dialogText())
        Screens.tap()
        val home = Screens.follow(signin, RiderActivity::class.java)
        // The checked switch shows that the home screen was filled from the stored record's broken
        // flag and not from defaults.
        assertTrue(home.findViewById<SwitchCompat>(R.id.rider_broken_switch).isChecked)
    }

    @Test
    fun declinedAndBannedDriversAreRefusedAndSignedOut() {
        // The declined account is not accepted, while the banned one is accepted, so its refusal
        // can come only from the banned flag.
        TestSupport.account("ann@mail.example", User().apply { userType = UserType.USER_RIDER; declined = true })
        TestSupport.account("ben@mail.example", User().apply { userType = UserType.USER_RIDER; accepted = true; banned = true })
        val signin = Screens.signin(customer = false)
        // Each pair is tried on the same screen with the correct password; the message must match
        // the account's flag, and no user may stay signed in after the dialog.
        for ((email, message) in listOf("ann@mail.example" to "You are declined by admin user. Please contact support team",
                "ben@mail.example" to "You are banned by admin user. Please contact support team")) {
            Screens.type(signin, R.id.signin_edit_email, email)
            Screens.type(signin, R.id.signin_edit_password, "secret1")
            Screens.click(signin, R.id.signin_btn_letgo)
            assertEquals(message, Screens.dialogText())
            Screens.tap()
            assertNull(FirebaseAuth.getInstance().currentUser)
        }
        // Google sign-in of the banned account shows one combined banned-or-declined message
        // instead of the per-flag message from the email path.
        Screens.click(signin, R.id.signin_btn_google)
        Screens.answer(signin, Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, "ben@mail.example"))
        assertEquals("You are banned or declined by admin user. Please contact support team", Screens.dialogText())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun wrongPasswordIsToldAndUnknownEmailIsOfferedSignup() {
        val signin = Screens.signin(customer = false)
        Screens.type(signin, R.id.signin_edit_email, "dan@mail.example")
        Screens.type(signin, R.id.signin_edit_password, "wrong12")
        Screens.click(signin, R.id.signin_btn_letgo)
        assertEquals(signin.getString(R.string.error_password), Screens.dialogText())
        Screens.tap()

        Screens.type(signin, R.id.signin_edit_email, "nobody@mail.example")
        Screens.type(signin, R.id.signin_edit_password, "secret1")
        Screens.click(signin, R.id.signin_btn_letgo)
        // Unlike the customer screen, an unknown email here is followed by the sign-up screen once
        // the dialog is tapped.
        assertEquals(signin.getString(R.string.error_email), Screens.dialogText())
        Screens.tap()
        Screens.started(signin, SignupActivity::class.java)
    }

    @Test
    fun knownDriverWithGoogleGoesHome() {
        val signin = Screens.signin(customer = false)
        Screens.click(signin, R.id.signin_btn_google)
        Screens.answer(signin, Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, "dan@mail.example"))
        Screens.tap()
        Screens.started(signin, RiderActivity::class.java)
    }

    @Test
    fun newDriverWithFacebookGoesOnToApply() {
        val signin = Screens.signin(customer = false)
        Screens.click(signin, R.id.signin_btn_facebook)
        // A Facebook id and email with no account does not lead to the rider home; the apply
        // screen is started instead.
        Screens.answer(signin, Intent().putExtra(LoginManager.EXTRA_USER_ID, "2002")
                .putExtra(LoginManager.EXTRA_PROFILE, "{\"email\":\"eve@mail.example\"}"))
        val apply = Screens.started(signin, ProofRegisterActivity::class.java)
        // The extra is read as a Parcelable User and must carry the profile's email, the Facebook
        // id and the rider type.
        val user = apply.getParcelableExtra<User>(IntentExtra.USER_PROFILE)!!
        assertEquals(listOf("eve@mail.example", "2002", UserType.USER_RIDER), listOf(user.userEmail, user.facebookId, user.userType))
    }
}
