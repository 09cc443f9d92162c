/*
 * Tests take a new driver through sign-up to the proof-document screen, either by email or after a
 * Facebook sign-in. They check the users record and the proof image paths, plus the stored account
 * id on the email path. fillProofs answers ten document picks with one small JPEG, types the car
 * model and number, answers the place picker and submits. Both tests then go back from the proof
 * screen, tap and read the records. Because reset leaves no other users, the single key under
 * users is the new driver's uid.
 */
package com.belnovo.oops.signin

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.belnovo.oops.R
import com.belnovo.oops.TestSupport
import com.belnovo.oops.activities.rider.ProofRegisterActivity
import com.belnovo.oops.activities.rider.RiderActivity
import com.belnovo.oops.activities.signin.SignupActivity
import com.belnovo.oops.constants.UserType
import com.facebook.login.LoginManager
import com.google.android.gms.location.places.ui.PlacePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Issue 5, job 7: a driver signs up by email, or applies after a social sign-in, with proof documents. */
@RunWith(RobolectricTestRunner::class)
class DriverSignupTest {

    /**
     * Runs before every test, and no test here adds an account first, so keys.single below can
     * find only the new driver.
     */
    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun emailSignupUploadsProofsAndCreatesTheStripeAccount() {
        val signin = Screens.signin(customer = false)
        Screens.click(signin, R.id.signin_btn_signup)
        val signup = Screens.follow(signin, SignupActivity::class.java)
        Screens.type(signup, R.id.signup_email_edit, "gus@mail.example")
        Screens.click(signup, R.id.signup_email_button_next)
        Screens.type(signup, R.id.signup_password_edit, "Secret12")
        Screens.click(signup, R.id.signup_password_button_next)
        Screens.type(signup, R.id.signup_repassword_edit, "Secret12")
        Screens.click(signup, R.id.signup_repassword_button_next)
        Screens.type(signup, R.id.signup_done_firstname, "Gus")
        Screens.type(signup, R.id.signup_done_lastname, "Ray")
        Screens.click(signup, R.id.signup_done_agree_container)
        Screens.click(signup, R.id.signup_done_button_next)

        // After the email steps, a driver is sent on to ProofRegisterActivity, whereas customer
        // sign-up goes to the card screen.
        val proof = Screens.follow(signup, ProofRegisterActivity::class.java)
        fillProofs(proof)
        Screens.back(proof, signup)
        Screens.tap()
        // Saving is asynchronous, so the looper is idled until the sign-up screen is finishing
        // before any record is read.
        TestSupport.idleUntil { signup.isFinishing }

        // single() throws if the users map holds anything other than exactly one key.
        val uid = (TestSupport.db("users") as Map<*, *>).keys.single()
        // A driver from email sign-up is stored with the rider type and accepted false.
        assertEquals(listOf(UserType.USER_RIDER, false), listOf(TestSupport.db("users/$uid/userType"), TestSupport.db("users/$uid/accepted")))
        // The tenth picked document is stored with index 9 under the key vehicle3, in the storage
        // folder named by the uid.
        assertTrue((TestSupport.db("users/$uid/proofImages/vehicle3") as String).endsWith("spotImages/$uid/image9.jpg"))
        // Only the email path checks the account id, which must start with acct_.
        assertTrue((TestSupport.db("users/$uid/stripeAccountId") as String).startsWith("acct_"))
    }

    @Test
    fun socialSigninAppliesWithProofs() {
        val signin = Screens.signin(customer = false)
        Screens.click(signin, R.id.signin_btn_facebook)
        Screens.answer(signin, Intent().putExtra(LoginManager.EXTRA_USER_ID, "3003")
                .putExtra(LoginManager.EXTRA_PROFILE, "{\"email\":\"hal@mail.example\"}"))
        val proof = Screens.follow(signin, ProofRegisterActivity::class.java)
        fillProofs(proof)
        // Here the test idles until the proof screen finishes after submit, and only then goes
        // back to the sign-in screen.
        TestSupport.idleUntil { proof.isFinishing }
        Screens.back(proof, signin)
        Screens.tap()
        Screens.started(signin, RiderActivity::class.java)

        val uid = (TestSupport.db("users") as Map<*, *>).keys.single()
        assertEquals(listOf("hal@mail.example", false), listOf(TestSupport.db("users/$uid/userEmail"), TestSupport.db("users/$uid/accepted")))
        // The social path must also write the emaillist entry keyed by the uid.
        assertEquals("hal@mail.example", TestSupport.db("emaillist/$uid/emaillist"))
        assertTrue((TestSupport.db("users/$uid/proofImages/license0") as String).endsWith("spotImages/$uid/image0.jpg"))
    }

    /** Ten documents from the gallery, the car, the riding area; then submit. */
    private fun fillProofs(proof: Activity) {
        // Read and camera permissions are granted first so each document click reaches the picker
        // instead of a permission request.
        shadowOf(proof.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val photo = File(proof.cacheDir, "doc.jpg")
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo.outputStream())
        // The order matters: picks 0 to 9 map to image0 to image9, so the licence front becomes
        // image0 and the last vehicle photo image9.
        for (id in listOf(R.id.proofregister_license_front, R.id.proofregister_license_back, R.id.proofregister_vehicle_front,
                R.id.proofregister_vehicle_back, R.id.proofregister_insurance_front, R.id.proofregister_insurance_back,
                R.id.proofregister_vehicle1, R.id.proofregister_vehicle2, R.id.proofregister_vehicle3, R.id.proofregister_vehicle4)) {
            Screens.click(proof, id)
            Screens.answer(proof, Intent().setData(Uri.fromFile(photo)))
        }
        Screens.type(proof, R.id.proofregister_carmodel, "Civic")
        Screens.type(proof, R.id.proofregister_carnumber, "AB 123")
        Screens.click(proof, R.id.proofregister_location)
        // The place answer supplies an address, a place id and coordinates as extras, as the
        // picker's result intent would.
        Screens.answer(proof, Intent().putExtra(PlacePicker.EXTRA_PLACE_ADDRESS, "1 High St").putExtra(PlacePicker.EXTRA_PLACE_ID, "p1")
                .putExtra(PlacePicker.EXTRA_PLACE_LATITUDE, 51.5).putExtra(PlacePicker.EXTRA_PLACE_LONGITUDE, -0.1))
        Screens.click(proof, R.id.proofregister_submit)
    }
}
