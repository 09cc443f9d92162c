/*
 * Drives the admin dashboard from start to finish. setUp seeds an admin account; dashboard signs
 * that admin in and builds the screen Welcome routes to. Each test clicks through to a section and
 * checks both the rows listed and the users/<uid> fields written to the database. The private
 * helpers chain screens by reading the intent each screen started and building its activity from
 * that intent. They read list rows only after forcing a full-screen layout. Customer and rider
 * bans, applicant decisions, reports, password change and log-out are covered.
 */
package com.belnovo.oops.admin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.belnovo.oops.R
import com.belnovo.oops.TestSupport
import com.belnovo.oops.TestSupport.db
import com.belnovo.oops.TestSupport.idle
import com.belnovo.oops.activities.ImageFullscreenActivity
import com.belnovo.oops.activities.ReportActivity
import com.belnovo.oops.activities.admin.AdminActivity
import com.belnovo.oops.activities.admin.ApplicantListActivity
import com.belnovo.oops.activities.admin.CustomerListActivity
import com.belnovo.oops.activities.admin.DriverViewActivity
import com.belnovo.oops.activities.admin.ReportedListActivity
import com.belnovo.oops.activities.admin.RiderListActivity
import com.belnovo.oops.activities.admin.SettingsActivity
import com.belnovo.oops.activities.admin.UserViewActivity
import com.belnovo.oops.activities.customer.CDetailProfileActivity
import com.belnovo.oops.activities.signin.CSigninActivity
import com.belnovo.oops.activities.signin.WelcomeActivity
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.User
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The admin's jobs (issue 10), signed in as an admin whom Welcome routes to the dashboard. */
@RunWith(RobolectricTestRunner::class)
class AdminJobsTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        // Every test starts with this admin account seeded and signed out. dashboard later signs
        // it in with the default password.
        TestSupport.account("admin@oops.test", user("Ada", "Admin", UserType.USER_ADMIN))
    }

    @Test
    fun dashboardOpensEachSection() {
        val admin = dashboard()
        mapOf(R.id.admin_customers to CustomerListActivity::class.java, R.id.admin_riders to RiderListActivity::class.java,
                R.id.admin_applicants to ApplicantListActivity::class.java, R.id.admin_report to ReportedListActivity::class.java,
                R.id.admin_settings to SettingsActivity::class.java).forEach { (id, screen) ->
            admin.findViewById<View>(id).performClick()
            // Each click only records an intent, and nextStartedActivity pops it, so every
            // iteration reads the intent of its own click.
            assertEquals(screen.name, shadowOf(admin).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun customerIsBannedThenRefusedAtSignInAndUnbanned() {
        val cat = TestSupport.account("cat@oops.test", user("Cat", "Ray", UserType.USER_CUSTOMER))
        // The second customer is stored already banned, so the two tabs can be told apart. The
        // default tab must list only the unbanned customer.
        TestSupport.account("dan@oops.test", user("Dan", "Fox", UserType.USER_CUSTOMER).apply { banned = true })
        val list = click(dashboard(), R.id.admin_customers)
        // names keeps adapter order, so the comparison is exact.
        assertEquals(listOf("Cat Ray"), names(list, R.id.admincustomers_recyclerview))

        val view = open(list, R.id.admincustomers_recyclerview, "Cat Ray")
        assertEquals("Ban this Customer", view.findViewById<TextView>(R.id.userview_operation).text)
        // Done on a customer who is not banned writes banned=true. The same button later reads
        // Unban and writes false.
        view.findViewById<View>(R.id.userview_done).performClick()
        assertEquals(true, db("users/$cat/banned"))
        // The list screen is not rebuilt, yet its default tab now shows nobody, so the list reacts
        // to the database change.
        assertEquals(emptyList<String>(), names(list, R.id.admincustomers_recyclerview))
        // Tab index 1 lists banned customers: the one just banned and the one seeded as banned.
        list.findViewById<TabLayout>(R.id.admincustomers_tablayout).getTabAt(1)!!.select()
        assertEquals(listOf("Cat Ray", "Dan Fox"), names(list, R.id.admincustomers_recyclerview))

        FirebaseAuth.getInstance().signOut()
        val signin = Robolectric.buildActivity(CSigninActivity::class.java).setup().get()
        signin.findViewById<EditText>(R.id.signin_edit_email).setText("cat@oops.test")
        signin.findViewById<EditText>(R.id.signin_edit_password).setText("secret1")
        // Even with the right password, sign-in is refused. The ban alert shows, no screen is
        // started and the auth session is dropped.
        signin.findViewById<View>(R.id.signin_btn_letgo).performClick()
        idle()
        assertEquals("You are banned by admin user. Please contact support team", alertMessage())
        assertNull(shadowOf(signin).nextStartedActivity)
        assertNull(FirebaseAuth.getInstance().currentUser)

        // The same list screen is reused. open clicks the row again and builds a new user view
        // from the intent that click started.
        val again = open(list, R.id.admincustomers_recyclerview, "Cat Ray")
        assertEquals("Unban this Customer", again.findViewById<TextView>(R.id.userview_operation).text)
        again.findViewById<View>(R.id.userview_done).performClick()
        assertEquals(false, db("users/$cat/banned"))
    }

    @Test
    fun driverShowsProofsFullScreenAndIsBannedAndUnbanned() {
        // An accepted rider with only license0 set. The front image opens full screen, and the
        // back, left empty, raises the empty-image alert.
        val rob = TestSupport.account("rob@oops.test", user("Rob", "Lee", UserType.USER_RIDER).apply {
            accepted = true
            proofImages.license0 = "file:///proofs/license0.png"
        })
        // A rider who is not accepted counts as an applicant, so this one is not listed among
        // riders.
        TestSupport.account("amy@oops.test", user("Amy", "Poe", UserType.USER_RIDER))
        val list = click(dashboard(), R.id.admin_riders)
        assertEquals(listOf("Rob Lee"), names(list, R.id.adminriders_recyclerview))

        val view = open(list, R.id.adminriders_recyclerview, "Rob Lee")
        val full = click(view, R.id.driverview_license_front)
        assertTrue(full is ImageFullscreenActivity)
        // The proof path is passed through unchanged in the image_path extra.
        assertEquals("file:///proofs/license0.png", full.intent.getStringExtra("image_path"))
        view.findViewById<View>(R.id.driverview_license_back).performClick()
        assertEquals("Empty Image", alertMessage())

        view.findViewById<View>(R.id.driverview_done).performClick()
        assertEquals(true, db("users/$rob/banned"))
        // Once banned, the rider moves to tab index 1, where it is opened again.
        list.findViewById<TabLayout>(R.id.adminriders_tablayout).getTabAt(1)!!.select()
        val again = open(list, R.id.adminriders_recyclerview, "Rob Lee")
        // The driver view shows its Ban or Unban text under the same userview_operation id as the
        // user view.
        assertEquals("Unban this Rider", again.findViewById<TextView>(R.id.userview_operation).text)
        again.findViewById<View>(R.id.driverview_done).performClick()
        assertEquals(false, db("users/$rob/banned"))
    }

    @Test
    fun applicantIsApprovedOrDeclinedWithAPush() {
        val ann = TestSupport.account("ann@oops.test", user("Ann", "Ito", UserType.USER_RIDER))
        // Only this applicant has a device token, taken from the instance id, so declining it
        // sends the push checked below.
        val bo = TestSupport.account("bo@oops.test", user("Bo", "Kim", UserType.USER_RIDER).apply { deviceToken = FirebaseInstanceId.getInstance().token })
        // Declined and accepted riders are not applicants, so only the first two riders are
        // expected in the list.
        TestSupport.account("cy@oops.test", user("Cy", "Orr", UserType.USER_RIDER).apply { declined = true })
        TestSupport.account("di@oops.test", user("Di", "Ash", UserType.USER_RIDER).apply { accepted = true })
        val admin = dashboard()
        admin.findViewById<View>(R.id.admin_applicants).performClick()
        // The controller is kept so the list screen can be paused and resumed later, which is when
        // it shows the changed applicants.
        val screen = Robolectric.buildActivity(ApplicantListActivity::class.java, shadowOf(admin).nextStartedActivity).setup()
        val list = screen.get()
        assertEquals(listOf("Ann Ito", "Bo Kim"), names(list, R.id.adminapplicants_recyclerview))

        val approve = open(list, R.id.adminapplicants_recyclerview, "Ann Ito")
        approve.findViewById<View>(R.id.applicantview_done).performClick()
        assertEquals(true, db("users/$ann/accepted"))
        assertTrue(approve.isFinishing)
        // A pause and resume cycle stands for returning to the list after the applicant screen
        // finishes.
        screen.pause().resume()
        assertEquals(listOf("Bo Kim"), names(list, R.id.adminapplicants_recyclerview))

        val decline = open(list, R.id.adminapplicants_recyclerview, "Bo Kim")
        decline.findViewById<View>(R.id.applicantview_cancel).performClick()
        // The decline push completes asynchronously, so the looper is idled until the success
        // toast shows, for at most ten seconds.
        TestSupport.idleUntil { ShadowToast.getTextOfLatestToast() == "Succeed to send notification" }
        assertTrue(decline.isFinishing)
        assertEquals(true, db("users/$bo/declined"))
        // The push arrives as a started service whose intent carries the title, and a decline is
        // titled Decline.
        assertEquals("Decline", shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.getStringExtra("gcm.notification.title"))
        screen.pause().resume()
        assertEquals(emptyList<String>(), names(list, R.id.adminapplicants_recyclerview))
    }

    @Test
    fun doneOnAnotherUserTypeOnlyCloses() {
        val eve = user("Eve", "Ng", UserType.USER_ADMIN)
        val id = TestSupport.account("eve@oops.test", eve)
        // An admin user opened in either view shows Done. Its button writes no ban and only
        // finishes the screen.
        mapOf(UserViewActivity::class.java to R.id.userview_done, DriverViewActivity::class.java to R.id.driverview_done).forEach { (screen, done) ->
            val view = Robolectric.buildActivity(screen, Intent().putExtras(Bundle().apply { putParcelable(IntentExtra.USER_PROFILE, eve) })).setup().get()
            assertEquals("Done", view.findViewById<TextView>(R.id.userview_operation).text)
            view.findViewById<View>(done).performClick()
            assertEquals(false, db("users/$id/banned"))
            assertTrue(view.isFinishing)
        }
    }

    @Test
    fun reportIsListedThenTheUserBannedAndTheReportDeleted() {
        val robUser = user("Rob", "Lee", UserType.USER_RIDER).apply { accepted = true }
        val rob = TestSupport.account("rob@oops.test", robUser)
        TestSupport.account("cat@oops.test", user("Cat", "Ray", UserType.USER_CUSTOMER))
        // The customer signs in and stays signed in, so the report sent below is filed by that
        // customer.
        welcome("cat@oops.test")
        // The profile receives the rider's User directly. Its userId was set by account, so the
        // report is stored under reports/<rider uid>.
        val profile = Robolectric.buildActivity(CDetailProfileActivity::class.java,
                Intent().putExtras(Bundle().apply { putParcelable(IntentExtra.USER_PROFILE, robUser) })).setup().get()
        val report = click(profile, R.id.cdetailprofile_report) as ReportActivity
        report.findViewById<EditText>(R.id.report_content).setText("Rude driver")
        report.findViewById<View>(R.id.report_send).performClick()
        // Signing out first lets welcome sign the admin in to reach the dashboard.
        FirebaseAuth.getInstance().signOut()

        val list = click(dashboard(), R.id.admin_report)
        assertEquals(listOf("Rob Lee"), names(list, R.id.adminreport_recyclerview))
        val view = open(list, R.id.adminreport_recyclerview, "Rob Lee")
        // The report's reason and reporter are loaded after the view opens, so the looper is idled
        // before they are read.
        idle()
        assertEquals("Rude driver", view.findViewById<TextView>(R.id.reportview_reason).text)
        assertEquals("Cat Ray", view.findViewById<TextView>(R.id.reportview_name).text)
        view.findViewById<View>(R.id.reportview_ban).performClick()
        assertEquals(true, db("users/$rob/banned"))

        open(list, R.id.adminreport_recyclerview, "Rob Lee").findViewById<View>(R.id.reportview_delete).performClick()
        // Delete removes the whole reports/<uid> node, so db reads null and the list empties.
        assertNull(db("reports/$rob"))
        assertEquals(emptyList<String>(), names(list, R.id.adminreport_recyclerview))
    }

    @Test
    fun passwordChangeReauthenticatesAndAWrongOldPasswordIsRefused() {
        // Goes from the dashboard to settings, then to the profile edit screen.
        val edit = click(click(dashboard(), R.id.admin_settings), R.id.adminsettings_profile)
        val save = edit.findViewById<View>(R.id.adminedit_button)
        edit.findViewById<EditText>(R.id.adminedit_edit_newpassword).setText("Newpass1")
        edit.findViewById<EditText>(R.id.adminedit_edit_confirmpassword).setText("Newpass1")
        edit.findViewById<EditText>(R.id.adminedit_edit_oldpassword).setText("wrong1")
        // With matching new passwords, save is enabled even though the old password is wrong. The
        // enable rule does not check the old password.
        assertTrue("old password typed last", save.isEnabled)
        edit.findViewById<EditText>(R.id.adminedit_edit_newpassword).setText("newpass1")
        edit.findViewById<EditText>(R.id.adminedit_edit_confirmpassword).setText("newpass1")
        // An all-lowercase new password disables save, so an uppercase letter is required.
        assertTrue("no uppercase letter", !save.isEnabled)
        edit.findViewById<EditText>(R.id.adminedit_edit_newpassword).setText("Newpass1")
        edit.findViewById<EditText>(R.id.adminedit_edit_confirmpassword).setText("Newpass1")
        confirm(save)
        // After the confirm dialog, the wrong old password is refused with its toast, and the
        // screen stays open.
        assertEquals(edit.getString(R.string.error_oldpassword), ShadowToast.getTextOfLatestToast())

        edit.findViewById<EditText>(R.id.adminedit_edit_oldpassword).setText("secret1")
        confirm(save)
        assertEquals(edit.getString(R.string.notification_new_password_success), ShadowToast.getTextOfLatestToast())
        assertTrue(edit.isFinishing)
        // Signing in with the new password succeeds, which shows the auth account itself was
        // changed.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("admin@oops.test", "Newpass1").isSuccessful)
    }

    @Test
    fun logOutSignsOutAndReturnsToWelcome() {
        val admin = dashboard()
        admin.findViewById<View>(R.id.admin_logout).performClick()
        // Log-out asks first. Yes in the alert dialog signs out, starts Welcome and finishes the
        // dashboard.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_alert_yes).performClick()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(WelcomeActivity::class.java.name, shadowOf(admin).nextStartedActivity.component!!.className)
        assertTrue(admin.isFinishing)
    }

    /**
     * Builds a User with only its name and type; account fills in the id and email.
     */
    private fun user(first: String, last: String, type: String) = User().apply { firstName = first; lastName = last; userType = type }

    /** Signs in and lets Welcome route by the users/<uid> record; returns the intent it started. */
    private fun welcome(email: String): Intent {
        // The sign-in task is not awaited. The idle below runs its callbacks before Welcome reads
        // the current user.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1")
        idle()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        idle()
        // Welcome is taken through teardown after routing, and its started intent can still be
        // read from its shadow.
        welcome.pause().stop().destroy()
        return shadowOf(welcome.get()).nextStartedActivity
    }

    /**
     * The admin's record routes Welcome to the dashboard, and that intent is used to build
     * AdminActivity.
     */
    private fun dashboard() = Robolectric.buildActivity(AdminActivity::class.java, welcome("admin@oops.test")).setup().get()

    /**
     * Reads the message text of the last dialog shown. It fails if no dialog has been shown yet.
     */
    private fun alertMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /** The screen [from] started, created and shown. */
    @Suppress("UNCHECKED_CAST")
    private fun next(from: Activity): Activity {
        // Idling first lets a click's posted work start its activity before the intent is read.
        idle()
        val intent = shadowOf(from).nextStartedActivity
        // The activity class is looked up from the intent's class name, so any screen can follow
        // any other.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    private fun click(screen: Activity, id: Int): Activity {
        screen.findViewById<View>(id).performClick()
        return next(screen)
    }

    private fun confirm(save: View) {
        save.performClick()
        // Save asks for confirmation. Yes is clicked, and idling then delivers the auth result and
        // its toast.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_alert_yes).performClick()
        idle()
    }

    /** A list's rows, once it is laid out. */
    private fun rows(screen: Activity, id: Int): List<View> {
        val list = screen.findViewById<RecyclerView>(id)
        val rows = TestSupport.rows(list)
        // A list that is not VISIBLE yields no rows, whatever its adapter holds, so a hidden list
        // reads as empty.
        return if (list.visibility != View.VISIBLE) emptyList() else rows
    }

    /**
     * Each row's text is the user's first and last name joined by a space.
     */
    private fun names(screen: Activity, id: Int) = rows(screen, id).map { it.findViewById<TextView>(R.id.user_listitem_name).text.toString() }

    private fun open(screen: Activity, id: Int, name: String): Activity {
        // first throws NoSuchElementException if no row carries this name. The click goes to the
        // row's content view.
        rows(screen, id).first { it.findViewById<TextView>(R.id.user_listitem_name).text == name }.findViewById<View>(R.id.content).performClick()
        return next(screen)
    }
}
