/*
 * Robolectric tests for the screens that customer and driver homes share: changing the password
 * from edit profile, the ride history detail, the settings tab and log out. Every test starts from
 * ChatFixture.setUp and signs a user in with ChatFixture.signIn. It then moves through screens by
 * clicking ids looked up by name with a role prefix, and picks up each started activity with
 * follow. Actions behind a confirm dialog go through confirm, which presses yes and then idles.
 * Only after that are toasts, finishing state and Firebase records checked.
 */
package com.belnovo.oops.chat

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.belnovo.oops.R
import com.belnovo.oops.TestSupport
import com.belnovo.oops.TestSupport.db
import com.belnovo.oops.activities.ChangePasswordActivity
import com.belnovo.oops.activities.RideHistoryActivity
import com.belnovo.oops.activities.customer.CEditProfileActivity
import com.belnovo.oops.activities.rider.REditProfileActivity
import com.belnovo.oops.activities.settings.AboutActivity
import com.belnovo.oops.activities.settings.PrivacyActivity
import com.belnovo.oops.activities.settings.TermsActivity
import com.belnovo.oops.activities.signin.WelcomeActivity
import com.belnovo.oops.chat.ChatFixture.click
import com.belnovo.oops.chat.ChatFixture.follow
import com.belnovo.oops.chat.ChatFixture.text
import com.belnovo.oops.models.BookHistory
import com.belnovo.oops.models.GooglePlace
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.PrefUtils
import com.facebook.AccessToken
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SharedScreensTest {

    @Before
    fun setUp() = ChatFixture.setUp()

    /**
     * Builds each id from the role. With "customer" the clicks are "customer_bottom_profile" and
     * then "cprofile_edit". Any other role uses the "r" prefix.
     */
    private fun passwordScreen(home: Activity, role: String, editType: Class<out Activity>): ChangePasswordActivity {
        click(home, id(home, "${role}_bottom_profile"))
        click(home, id(home, (if (role == "customer") "c" else "r") + "profile_edit"))
        val edit = follow(home, editType)
        // The change-password id comes from the first five letters of the edit screen's class
        // name, lowercased. For example, CEditProfileActivity gives "cedit" +
        // "profile_changepassword" = "ceditprofile_changepassword". The class name must have at
        // least five characters.
        click(edit, id(edit, editType.simpleName.substring(0, 5).lowercase() + "profile_changepassword"))
        return follow(edit, ChangePasswordActivity::class.java)
    }

    /**
     * Fills all three fields on every call, so a second call replaces the values from the first.
     */
    private fun fill(screen: Activity, old: String, new: String, repeat: String) {
        screen.findViewById<EditText>(R.id.changepassword_edit_oldpassword).setText(old)
        screen.findViewById<EditText>(R.id.changepassword_edit_newpassword).setText(new)
        screen.findViewById<EditText>(R.id.changepassword_edit_confirmpassword).setText(repeat)
    }

    /**
     * Presses yes on the most recent dialog, then idles so the work that the yes starts has run
     * before any assertion.
     */
    private fun confirm() {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_alert_yes).performClick()
        TestSupport.idle()
    }

    /**
     * Resolves a view id by its resource name at run time. getIdentifier returns 0 when no id has
     * that name.
     */
    private fun id(screen: Activity, name: String) = screen.resources.getIdentifier(name, "id", screen.packageName)

    @Test
    fun customerChangesPasswordFromEditProfile() {
        val screen = passwordScreen(ChatFixture.signIn(ChatFixture.customer), "customer", CEditProfileActivity::class.java)
        fill(screen, "secret1", "Newpass1", "Newpass1")
        click(screen, R.id.changepassword_button)
        confirm()
        assertEquals("The password has been changed.", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        // Signing in with the new password shows that the change reached auth and not just the
        // toast.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("cat@mail.example", "Newpass1").isSuccessful)
    }

    @Test
    fun driverMismatchAndWrongOldPasswordAreRefused() {
        val screen = passwordScreen(ChatFixture.signIn(ChatFixture.driver), "rider", REditProfileActivity::class.java)
        fill(screen, "wrong12", "Newpass1", "Newpass2")
        // While the new and repeated passwords differ, the button stays disabled, so nothing can
        // be submitted.
        assertFalse(screen.findViewById<Button>(R.id.changepassword_button).isEnabled)
        fill(screen, "wrong12", "Newpass1", "Newpass1")
        click(screen, R.id.changepassword_button)
        confirm()
        assertEquals("The old password is incorrect.", ShadowToast.getTextOfLatestToast())
        // A wrong old password keeps the screen open, and the old password still signs in.
        assertFalse(screen.isFinishing)
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("dan@mail.example", "secret1").isSuccessful)
    }

    @Test
    fun rideHistoryItemOpensItsDetail() {
        // The history is seeded under the driver's id before sign-in, so the profile list shows
        // exactly this entry.
        FirebaseDatabase.getInstance().getReference("bookhistories/${ChatFixture.driver.userId}/b1").setValue(BookHistory().apply {
            customerId = ChatFixture.customer.userId; driverId = ChatFixture.driver.userId; cost = 12.5; time = 1700000000000
            pickup = GooglePlace().apply { name = "Pick St" }; delivery = GooglePlace().apply { name = "Drop Rd" }; instructions = "Gate 2"
        })
        val home = ChatFixture.signIn(ChatFixture.driver)
        click(home, R.id.rider_bottom_profile)
        // single() also checks that the list holds exactly one row.
        ChatFixture.rows(home.findViewById(R.id.rprofile_recyclerview)).single().findViewById<View>(R.id.book_listitem_container).performClick()
        val detail = follow(home, RideHistoryActivity::class.java)
        TestSupport.idle()
        // The cost 12.5 is shown as "$12.50". The name is the customer's, found through
        // customerId, not taken from the history record.
        assertEquals(listOf("$12.50", "Pick St", "Drop Rd", "Gate 2", "Cat Customer"), listOf(R.id.ridehistory_cost,
                R.id.ridehistory_pick_text, R.id.ridehistory_delivery_text, R.id.ridehistory_instructions, R.id.ridehistory_name).map { text(detail, it) })
    }

    @Test
    fun settingsTabRatesReportsAndOpensInfoScreens() {
        // Runs the same checks for both roles. Each role expects its own address in the report
        // mail.
        for ((user, role, address) in listOf(Triple(ChatFixture.customer, "customer", "report@mail.example"),
                Triple(ChatFixture.driver, "rider", "support@app.example"))) {
            val home = ChatFixture.signIn(user)
            click(home, id(home, "${role}_bottom_settings"))
            click(home, id(home, "${role}_settings_rate"))
            assertEquals("Rate this app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
            click(home, id(home, "${role}_settings_report"))
            // nextStartedActivity takes the intent that the report button started, which should be
            // a mail to send.
            val mail = shadowOf(home).nextStartedActivity
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            // The data string is passed as the failure message, so a wrong mailto shows in the
            // report.
            assertTrue(mail.dataString, mail.dataString!!.startsWith("mailto:$address?subject="))
            for ((name, type) in listOf("about" to AboutActivity::class.java, "privacy" to PrivacyActivity::class.java, "terms" to TermsActivity::class.java)) {
                click(home, id(home, "${role}_settings_$name"))
                val info = follow(home, type)
                // Each info screen must show exactly the string resource named
                // settings_<name>_text.
                assertEquals(info.getString(info.resources.getIdentifier("settings_${name}_text", "string", info.packageName)), text(info, R.id.settings_text))
            }
        }
    }

    /**
     * Before logout, the user's deviceToken must be non-empty. After logout it must be the empty
     * string, no one is signed in, and the home finishes into Welcome.
     */
    private fun logOut(home: Activity, role: String, uid: String) {
        assertTrue(db("users/$uid/deviceToken").toString().isNotEmpty())
        click(home, id(home, "${role}_bottom_settings"))
        click(home, id(home, "${role}_settings_logout"))
        confirm()
        assertEquals("", db("users/$uid/deviceToken"))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(home.isFinishing)
        follow(home, WelcomeActivity::class.java)
    }

    @Test
    fun customerByEmailAndDriverByFacebookLogOut() {
        logOut(ChatFixture.signIn(ChatFixture.customer), "customer", ChatFixture.customer.userId)

        // Signs a second user in with a Facebook credential and gives them a rider record marked
        // as logged in by Facebook.
        val uid = FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("fb-77")).result!!.user.uid
        FirebaseDatabase.getInstance().getReference("users/$uid").setValue(User().apply {
            userId = uid; firstName = "Fay"; userType = "rider"; accepted = true; logType = PrefUtils.STATUS_LOGGED_IN_FACEBOOK
        })
        // Sets a current Facebook access token so the check after logout can see that it was
        // cleared.
        AccessToken.setCurrentAccessToken(AccessToken("fb-77", JSONObject()))
        logOut(ChatFixture.home(), "rider", uid)
        assertNull(AccessToken.getCurrentAccessToken())
    }
}
