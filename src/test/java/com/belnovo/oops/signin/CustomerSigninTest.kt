/*
 * Robolectric tests drive the customer sign-in screen through email and password, Google and
 * Facebook, and check four things: the dialog text, the current Firebase user, the stored records
 * and which activity is started next. Each test opens the screen in customer mode through Screens
 * and fills or clicks views by id. It then reads the dialog and calls Screens.tap before the next
 * step or the started-activity check. The account from setUp is shared by every test and holds the
 * customer record that the email and Google cases sign in to.
 */
package com.belnovo.oops.signin

import android.content.Intent
import com.belnovo.oops.R
import com.belnovo.oops.TestSupport
import com.belnovo.oops.activities.customer.CustomerActivity
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.User
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignInApi
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 5, jobs 2 and 3: a customer signs in with email and password, Google or Facebook. */
@RunWith(RobolectricTestRunner::class)
class CustomerSigninTest {

    /**
     * JUnit runs this before every test, so each test starts after TestSupport.reset with the same
     * single account, created with the customer user type.
     */
    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.account("ann@mail.example", User().apply { userType = UserType.USER_CUSTOMER })
    }

    @Test
    fun emailAndPasswordLeadHome() {
        val signin = Screens.signin(customer = true)
        Screens.type(signin, R.id.signin_edit_email, "ann@mail.example")
        Screens.type(signin, R.id.signin_edit_password, "secret1")
        Screens.click(signin, R.id.signin_btn_letgo)
        // The success text is compared as a literal, while the refusals in the next test are
        // compared with string resources read from the activity.
        assertEquals("You have successfully logged in", Screens.dialogText())
        Screens.tap()
        Screens.started(signin, CustomerActivity::class.java)
    }

    @Test
    fun wrongPasswordUnknownEmailAndEmptyEmailAreRefused() {
        val signin = Screens.signin(customer = true)
        // Clicking with both fields left empty must show the empty-email error and leave no
        // Firebase user signed in.
        Screens.click(signin, R.id.signin_btn_letgo)
        assertEquals(signin.getString(R.string.error_empty_email), Screens.dialogText())
        assertNull(FirebaseAuth.getInstance().currentUser)
        Screens.tap()

        // The same screen is reused: the known email with another password gets the password
        // error, then an email with no account gets the email error and still no signed-in user.
        Screens.type(signin, R.id.signin_edit_email, "ann@mail.example")
        Screens.type(signin, R.id.signin_edit_password, "wrong12")
        Screens.click(signin, R.id.signin_btn_letgo)
        assertEquals(signin.getString(R.string.error_password), Screens.dialogText())
        Screens.tap()

        Screens.type(signin, R.id.signin_edit_email, "nobody@mail.example")
        Screens.type(signin, R.id.signin_edit_password, "secret1")
        Screens.click(signin, R.id.signin_btn_letgo)
        assertEquals(signin.getString(R.string.error_email), Screens.dialogText())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun driverAccountIsRefusedOnTheCustomerScreen() {
        // This driver account exists alongside the customer one and is given the correct password,
        // so the refusal comes from the user type alone; after the dialog no user may be left
        // signed in.
        TestSupport.account("dan@mail.example", User().apply { userType = UserType.USER_RIDER })
        val signin = Screens.signin(customer = true)
        Screens.type(signin, R.id.signin_edit_email, "dan@mail.example")
        Screens.type(signin, R.id.signin_edit_password, "secret1")
        Screens.click(signin, R.id.signin_btn_letgo)
        assertEquals("User type is incorrect.", Screens.dialogText())
        Screens.tap()
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun knownGoogleAccountGoesHome() {
        val signin = Screens.signin(customer = true)
        Screens.click(signin, R.id.signin_btn_google)
        // The Google answer carries only an email, and the one created in setUp is enough to reach
        // the customer home after the tap.
        Screens.answer(signin, Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, "ann@mail.example"))
        Screens.tap()
        Screens.started(signin, CustomerActivity::class.java)
    }

    @Test
    fun newFacebookAccountGetsItsRecordsAndGoesHome() {
        val signin = Screens.signin(customer = true)
        Screens.click(signin, R.id.signin_btn_facebook)
        // The Facebook answer carries a user id and a JSON profile whose email has no account, so
        // the records checked below must have been written during this sign-in.
        Screens.answer(signin, Intent().putExtra(LoginManager.EXTRA_USER_ID, "1001")
                .putExtra(LoginManager.EXTRA_PROFILE, "{\"email\":\"cy@mail.example\"}"))
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val user = TestSupport.db("users/$uid") as Map<*, *>
        // The new users record must hold the profile's email, the Facebook id from the answer and
        // the customer type chosen by the customer-mode screen.
        assertEquals(listOf("cy@mail.example", "1001", UserType.USER_CUSTOMER), listOf(user["userEmail"], user["facebookId"], user["userType"]))
        assertEquals("cy@mail.example", TestSupport.db("emaillist/$uid/emaillist"))
        Screens.tap()
        Screens.started(signin, CustomerActivity::class.java)
    }
}
