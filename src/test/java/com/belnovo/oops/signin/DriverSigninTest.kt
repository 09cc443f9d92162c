package com.belnovo.oops.signin

import android.content.Intent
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
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 5, jobs 5 and 6: a driver signs in with email and password, Google or Facebook. */
@RunWith(RobolectricTestRunner::class)
class DriverSigninTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.account("dan@mail.example", User().apply { userType = UserType.USER_RIDER; accepted = true })
    }

    @Test
    fun emailAndPasswordLeadHome() {
        val signin = Screens.signin(customer = false)
        Screens.type(signin, R.id.signin_edit_email, "dan@mail.example")
        Screens.type(signin, R.id.signin_edit_password, "secret1")
        Screens.click(signin, R.id.signin_btn_letgo)
        Screens.started(signin, RiderActivity::class.java)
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
        assertEquals(signin.getString(R.string.error_email), Screens.dialogText())
        Screens.tap()
        Screens.started(signin, SignupActivity::class.java)
    }

    @Test
    fun knownDriverWithGoogleGoesHome() {
        val signin = Screens.signin(customer = false)
        Screens.click(signin, R.id.signin_btn_google)
        Screens.answer(signin, Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, "dan@mail.example"))
        Screens.started(signin, RiderActivity::class.java)
    }

    @Test
    fun newDriverWithFacebookGoesOnToApply() {
        val signin = Screens.signin(customer = false)
        Screens.click(signin, R.id.signin_btn_facebook)
        Screens.answer(signin, Intent().putExtra(LoginManager.EXTRA_USER_ID, "2002")
                .putExtra(LoginManager.EXTRA_PROFILE, "{\"email\":\"eve@mail.example\"}"))
        val apply = Screens.started(signin, ProofRegisterActivity::class.java)
        val user = apply.getParcelableExtra<User>(IntentExtra.USER_PROFILE)!!
        assertEquals(listOf("eve@mail.example", "2002", UserType.USER_RIDER), listOf(user.userEmail, user.facebookId, user.userType))
    }
}
