/*
 * Checks where Welcome sends a user whose sign-in is still current, with TestSupport creating each
 * account and its users record. Each user type must start its own home screen and store its type
 * in preferences; a banned record shows the banned message and signs out; and an account whose
 * record was removed is signed out with no screen started. Sign-in happens before Welcome opens,
 * so Welcome finds the user already signed in.
 */
package com.belnovo.oops.signin

import android.content.Context
import com.belnovo.oops.TestSupport
import com.belnovo.oops.activities.admin.AdminActivity
import com.belnovo.oops.activities.customer.CustomerActivity
import com.belnovo.oops.activities.rider.RiderActivity
import com.belnovo.oops.activities.signin.WelcomeActivity
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.PrefUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issue 5, job 1: Welcome routes a user who is still signed in by the users/<uid> record. */
@RunWith(RobolectricTestRunner::class)
class WelcomeRoutingTest {

    @Before
    fun setUp() = TestSupport.reset()

    private fun signedIn(email: String, user: User): WelcomeActivity {
        // account returns the uid; after idling, the helper requires user.userId to equal it.
        val uid = TestSupport.account(email, user)
        // The sign-in task is not awaited; the idle after Welcome opens runs the pending work
        // before any check.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1")
        return Screens.open(WelcomeActivity::class.java).also { TestSupport.idle(); assertEquals(uid, user.userId) }
    }

    @Test
    fun eachUserTypeLandsOnItsHome() {
        // One preferences object serves all three rounds, so each check reads the type that
        // round's Welcome wrote.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("oops", Context.MODE_PRIVATE)
        for ((type, home) in listOf(UserType.USER_CUSTOMER to CustomerActivity::class.java,
                UserType.USER_RIDER to RiderActivity::class.java, UserType.USER_ADMIN to AdminActivity::class.java)) {
            // Each round signs in its own email, the type's value followed by @mail.example, so
            // the three accounts never collide.
            Screens.started(signedIn("$type@mail.example", User().apply { userType = type }), home)
            assertEquals(type, prefs.getString(PrefUtils.PREF_USER_TYPE, null))
        }
    }

    @Test
    fun bannedUserIsToldAndSignedOut() {
        val welcome = signedIn("ban@mail.example", User().apply { userType = UserType.USER_CUSTOMER; banned = true })
        // A literal rather than a resource, so any change to the app's wording fails this test.
        assertEquals("You are banned by admin user. Please contact support team", Screens.dialogText())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(shadowOf(welcome).nextStartedActivity)
    }

    @Test
    fun accountWithoutRecordIsSignedOut() {
        val user = User().apply { userType = UserType.USER_CUSTOMER }
        val uid = TestSupport.account("gone@mail.example", user)
        // Removes the record that account just wrote, leaving a signed-in account without a users
        // entry.
        FirebaseDatabase.getInstance().getReference(DBInfo.TBL_USER + "/" + uid).removeValue()
        FirebaseAuth.getInstance().signInWithEmailAndPassword("gone@mail.example", "secret1")
        val welcome = Screens.open(WelcomeActivity::class.java)
        // Idles after opening so Welcome's record lookup and the sign-out have finished before the
        // checks.
        TestSupport.idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(shadowOf(welcome).nextStartedActivity)
    }
}
