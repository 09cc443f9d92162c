/*
 * Tests walk the customer's email sign-up through its steps: email, password, repeated password,
 * names, an optional photo and the agreement. They then check the new Firebase user and its users
 * and emaillist records. The private signUp helper drives every step from the customer sign-in
 * screen and returns the sign-up activity; its flags add the photo or hold back the final click.
 * pickPhoto answers the avatar sheet's photo library and the crop screen with JPEG files written
 * to the cache directory, so the stored photoUrl can be read back as a file.
 */
package com.belnovo.oops.signin

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.GridView
import com.belnovo.oops.R
import com.belnovo.oops.TestSupport
import com.belnovo.oops.activities.signin.SignupActivity
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.User
import com.belnovo.oops.payment.CardAddActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Issue 5, job 4: a customer signs up by email, step by step; mismatched passwords and a used email are refused. */
@RunWith(RobolectricTestRunner::class)
class CustomerSignupTest {

    /**
     * Runs before every test, and reset is the only setup, so any account a test needs it creates
     * itself.
     */
    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun signupStepsCreateTheAccountAndItsRecords() {
        val signup = signUp(photo = true)

        // The records and the next screen come asynchronously, so the test idles until some
        // activity has been started before asserting on it.
        TestSupport.idleUntil { shadowOf(signup).peekNextStartedActivity() != null }
        Screens.started(signup, CardAddActivity::class.java)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val user = TestSupport.db("users/$uid") as Map<*, *>
        assertEquals(listOf("fay@mail.example", "Fay", "Lee", UserType.USER_CUSTOMER, true),
                listOf(user["userEmail"], user["firstName"], user["lastName"], user["userType"], user["accepted"]))
        // photoUrl is parsed as a URI whose path must name a file of non-zero length, proving the
        // cropped photo was stored.
        assertTrue(File(Uri.parse(user["photoUrl"] as String).path!!).length() > 0)
        assertEquals("fay@mail.example", TestSupport.db("emaillist/$uid/emaillist"))
    }

    @Test
    fun appLeftWhileThePhotoUploadsStillGetsTheRecord() {
        // With next = false the helper stops before the final click, so this test can click itself
        // and step the looper by hand.
        val signup = signUp(photo = true, next = false)
        signup.findViewById<android.view.View>(R.id.signup_done_button_next).performClick()
        // the main looper runs task by task until the photo's upload has started
        val uploads = File(signup.cacheDir, "firebase-storage/" + DBInfo.TBL_STORAGE_USER)
        // Running one main-looper task at a time stops as soon as the storage cache folder for
        // user uploads holds a file, so the screen is left while the upload is under way.
        while (uploads.list().isNullOrEmpty()) shadowOf(Looper.getMainLooper()).runOneTask()
        Screens.leave(signup)
        // After leaving, idling lets the remaining work finish, and the firstName must still reach
        // the users record.
        TestSupport.idle()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals("Fay", TestSupport.db("users/$uid/firstName"))
    }

    @Test
    fun emailInUseIsRefused() {
        // An account with the same email already exists, so sign-up must show the in-use message
        // and leave no one signed in.
        TestSupport.account("fay@mail.example", User())
        signUp(photo = false)
        assertEquals("Email address is already in use by another account", Screens.dialogText())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    /** Sign-up from the customer's sign-in screen, step by step, as Fay Lee. */
    private fun signUp(photo: Boolean, next: Boolean = true): Activity {
        val signin = Screens.signin(customer = true)
        Screens.click(signin, R.id.signin_btn_signup)
        val signup = Screens.follow(signin, SignupActivity::class.java)

        Screens.type(signup, R.id.signup_email_edit, "fay@mail.example")
        Screens.click(signup, R.id.signup_email_button_next)
        Screens.type(signup, R.id.signup_password_edit, "Secret12")
        Screens.click(signup, R.id.signup_password_button_next)
        // A retyped password that differs by one character must keep the next button disabled;
        // only the matching retype below lets the step go on.
        Screens.type(signup, R.id.signup_repassword_edit, "Secret13")
        assertFalse(signup.findViewById<android.view.View>(R.id.signup_repassword_button_next).isEnabled)
        Screens.type(signup, R.id.signup_repassword_edit, "Secret12")
        Screens.click(signup, R.id.signup_repassword_button_next)

        Screens.type(signup, R.id.signup_done_firstname, "Fay")
        Screens.type(signup, R.id.signup_done_lastname, "Lee")
        if (photo) pickPhoto(signup)
        // The agreement is clicked before the final next, and the first test expects accepted to
        // be true in the stored record.
        Screens.click(signup, R.id.signup_done_agree_container)
        if (next) Screens.click(signup, R.id.signup_done_button_next)
        return signup
    }

    /** The avatar's sheet, its photo library, then the crop screen's square. */
    private fun pickPhoto(signup: Activity) {
        // Write permission is granted first so the avatar click reaches the bottom sheet rather
        // than a permission request.
        shadowOf(signup.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Screens.click(signup, R.id.signup_done_avatar)
        val sheet = ShadowDialog.getLatestDialog().findViewById<GridView>(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview)
        // Item position 1 of the sheet's grid is clicked as the photo library choice named in the
        // helper's comment.
        sheet.performItemClick(null, 1, sheet.adapter.getItemId(1))
        TestSupport.idle()
        val photo = File(signup.cacheDir, "photo.jpg")
        // A 40 by 40 bitmap compressed as JPEG at quality 90 gives a small real image file to
        // return as the picked photo.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo.outputStream())
        Screens.answer(signup, Intent().setData(Uri.fromFile(photo)))
        val cropped = File(signup.cacheDir, "cropped")
        // The crop result is a copy of the picked photo, returned through the EXTRA_OUTPUT URI
        // rather than as data.
        photo.copyTo(cropped, overwrite = true)
        Screens.answer(signup, Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropped)))
    }
}
