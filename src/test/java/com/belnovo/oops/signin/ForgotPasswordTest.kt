/*
 * Walks a customer from Welcome to the sign-in screen and into forgot password through Screens,
 * then checks the dialog shown for an email without an account and then for one with an account.
 */
package com.belnovo.oops.signin

import com.belnovo.oops.R
import com.belnovo.oops.TestSupport
import com.belnovo.oops.activities.signin.ForgotpasswordActivity
import com.belnovo.oops.models.User
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 5, job 8: forgot password, from the customer's sign-in screen. */
@RunWith(RobolectricTestRunner::class)
class ForgotPasswordTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun knownEmailGetsTheResetAndUnknownOneTheFailure() {
        // Only this email gets an account, so the first attempt, with an address never registered,
        // must fail.
        TestSupport.account("ann@mail.example", User())
        val signin = Screens.signin(customer = true)
        Screens.click(signin, R.id.signin_btn_forgot)
        val forgot = Screens.follow(signin, ForgotpasswordActivity::class.java)

        Screens.type(forgot, R.id.forgotpwd_edit_email, "nobody@mail.example")
        Screens.click(forgot, R.id.forgotpwd_button)
        assertEquals(forgot.getString(R.string.error_email), Screens.dialogText())

        // The same screen is reused without dismissing the failure dialog; dialogText reads the
        // latest dialog, so this check sees the new one.
        Screens.type(forgot, R.id.forgotpwd_edit_email, "ann@mail.example")
        Screens.click(forgot, R.id.forgotpwd_button)
        assertEquals(forgot.getString(R.string.reset_password_sucess), Screens.dialogText())
    }
}
