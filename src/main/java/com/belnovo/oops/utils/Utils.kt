/*
 * Collects static helpers for the app's screens: text validation, runtime permission requests,
 * date and "time ago" labels, Firebase lookups that fill a name or avatar view, bitmap scaling,
 * distance maths, device info and notifications. Everything lives in the companion object, so
 * callers use Utils.x without an instance. The companion also holds shared mutable state: the
 * server clock offset, the two typefaces filled by initFont, and cached screen dimensions. Time
 * labels read ServerOffset, so it has to be set before they can match the server clock, and the
 * typefaces stay null until initFont runs.
 */
package com.belnovo.oops.utils

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.location.Location
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NotificationCompat
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.Patterns
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.belnovo.oops.R
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.models.User
import com.belnovo.oops.views.AlertFactory
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage

import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Random
import java.util.concurrent.TimeUnit

class Utils {
    companion object {
        /**
         * Milliseconds added to the device clock to estimate server time. getServerLongTime,
         * serverTime and the converteTimestamp functions all add it, so with the default 0.0 they
         * use plain device time.
         */
        var ServerOffset: Double = 0.0;

        // typeface
        var typefaceBC: Typeface? = null
        /**
         * Both typefaces stay null until initFont is called with a Context, so views that use them
         * before that get no custom font.
         */
        var typefaceBU: Typeface? = null

        // permission
        val PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 9009
        /**
         * The request codes differ so that the Activity's onRequestPermissionsResult can tell
         * which of the three requests a result belongs to.
         */
        val PERMISSIONS_REQUEST_PHOTO = 9008
        val PERMISSIONS_REQUEST_LOCATION = 9007
        /**
         * The pattern getDate uses: two-digit month, day and year, then a 12-hour clock with
         * AM/PM, for example "03/07/24 02:05 PM".
         */
        val DATE_FORMAT = "MM/dd/yy hh:mm a"
        var MAX_PRICE: Double = 1000.0

        /**
         * Adds the offset in Double arithmetic and then truncates toward zero, so a fractional
         * offset loses its fraction.
         */
        fun getServerLongTime(): Long {
            var estimatedServerTimeMs = System.currentTimeMillis() + ServerOffset
            return estimatedServerTimeMs.toLong()
        }

        /**
         * Every read rebuilds the Date from the current device time plus ServerOffset and ignores
         * the backing field. A value assigned through the setter is stored but never returned by a
         * read.
         */
        var serverTime: Date? = Date()
            get() {

                var estimatedServerTimeMs = System.currentTimeMillis() + ServerOffset
                return Date(estimatedServerTimeMs.toLong())
            }
            set(value) {
                field = value
            }

        // valid email check
        fun isValidEmail(target: String): Boolean {
            // An empty string returns false before the regex runs. Otherwise the whole string must
            // match Android's Patterns.EMAIL_ADDRESS.
            if (TextUtils.isEmpty(target))
                return false
            else
                return Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }

        // valid email check
        fun isValidEmail(target: CharSequence): Boolean {
            // Same test for any CharSequence, such as an EditText's text. A String argument
            // resolves to the String overload above.
            if (TextUtils.isEmpty(target))
                return false
            else
                return Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }

        /**
         * True when at least one ASCII letter A–Z or a–z appears anywhere. For example, "1234a"
         * gives true and "1234é" gives false.
         */
        fun containsCharacter(string: String): Boolean {
            return Regex(".*[a-zA-Z].*").matches(string)
        }

        /**
         * True when any digit appears. The regex must match the whole string, which is why the
         * pattern has ".*" on both sides.
         */
        fun containsNumber(string: String): Boolean {
            return Regex(".*\\d.*").matches(string)
        }

        // create the alert dialog.
        fun createDialog(context: Context, title: String, message: String): Dialog {
            // theme 3 is the holo light dialog theme
            return AlertDialog.Builder(context, android.app.AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
        }

        /**
         * On Marshmallow and above this only starts the system dialog for storage and camera and
         * returns false. The user's answer reaches onRequestPermissionsResult with
         * PERMISSIONS_REQUEST_PHOTO. Below Marshmallow, permissions were granted at install, so it
         * returns true.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        fun checkPermission(context: Activity): Boolean {
            var result: Boolean = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(context,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                    PERMISSIONS_REQUEST_PHOTO)
            } else {
                result = true
            }
            return result
        }

        /**
         * Follows the same pattern as checkPermission but asks for WRITE_EXTERNAL_STORAGE under
         * PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE. A false return means "answer pending", not
         * "denied".
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        fun checkStoragePermission(context: Activity): Boolean {
            var result: Boolean = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(context,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
            } else {
                result = true
            }
            return result
        }


        /*
           To check whether the particular app is installed on the device or not.
       */
        fun isAppInstalled(context: Context, packageName: String): Boolean {
            // getPackageInfo throws NameNotFoundException for an unknown package, and that
            // exception is what produces the false result.
            val pm = context.packageManager
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                return true
            } catch (e: PackageManager.NameNotFoundException) {
                return false
            }

        }

        /**
         * Loads both fonts from the assets folder into the shared fields. It must run once, before
         * any screen applies typefaceBU or typefaceBC. Loading twice just replaces the objects.
         */
        fun initFont(context: Context) {
            //set font
            // Typeface.createFromAsset has to be used with TextView setTypeFace
            typefaceBU = Typeface.createFromAsset(context.getAssets(), "fonts/Insanibu.ttf")
            typefaceBC = Typeface.createFromAsset(context.getAssets(), "fonts/Insanibc.ttf")
        }

        // get date
        fun getDate(timeStamp: Long): String {
            try {
                // SimpleDateFormat uses the default locale and time zone, so the same timestamp
                // can print differently on different devices. Any failure returns the placeholder
                // "xx".
                val sdf = SimpleDateFormat(DATE_FORMAT)
                val netDate = java.util.Date(timeStamp)
                return sdf.format(netDate)
            } catch (e: Exception) {
                return "xx"
            }

        }

        /*
         To check whether the network connected or not.
        */
        fun isNetworkAvailable(context: Context): Boolean {
            // activeNetworkInfo is null when no network is active. The && then short-circuits to
            // false, so isConnected is never read on null.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }

        /**
         * Does the same check as isNetworkAvailable and also shows a warning alert when offline.
         * Callers can use the return value to stop their action.
         */
        fun checkConnection(context: Context): Boolean {
            val networkStatus = isNetworkAvailable(context)
            if (!networkStatus)
                AlertFactory.showAlert(context, "Warning", "Oops! Please connect to the internet and try again.")
            return networkStatus
        }


        /**
         * The Context must be an Activity. Any other Context makes the cast throw
         * ClassCastException on Marshmallow and above. The result arrives later under
         * PERMISSIONS_REQUEST_LOCATION.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        fun checkLocationPermission(context: Context): Boolean {
            var result: Boolean = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(context as Activity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    PERMISSIONS_REQUEST_LOCATION)
            } else {
                result = true
            }
            return result
        }


        // Calculate days
        fun calculateDays(before: Date, after: Date): Long {
            // Positive when after is later than before. For example, 150,000 ms apart gives
            // 150,000.
            val period = after.time - before.time;

            // The result is whole minutes, truncated, not days: 150,000 ms converts to 2. A
            // negative period, meaning before lies in the future, is clamped to 0.
            return if (period >= 0) {
                TimeUnit.MINUTES.convert(period, TimeUnit.MILLISECONDS)
            } else {
                0;
            }
        }

        /**
         * Returns the minutes from before until the estimated server time, never negative. The
         * serverTime getter builds a new Date on every read.
         */
        fun timeFromNow(context: Context, before: Date, type: Int): Long {
            if (serverTime == null) {
                serverTime = Date()
            }
            return calculateDays(before, serverTime!!);
        }

        // load name
        fun loadName(context: Context?, name:TextView, userId: String, displayName : String) {
            // An empty userId skips the lookup entirely, so the TextView keeps whatever it showed
            // before.
            if (!TextUtils.isEmpty(userId)) {
                val database = FirebaseDatabase.getInstance().reference
                val query = database.child("/" + DBInfo.TBL_USER + "/" + userId)
                // A single-value listener reads the user node once and then detaches, so later
                // edits to that user do not update the view.
                query.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot?) {
                        val userInfo: User? = dataSnapshot?.getValue(User::class.java)

                        if (userInfo != null) {
                            // Shows "first last" from the User model. When the node is missing or
                            // cannot be mapped, userInfo is null and displayName is shown instead.
                            name.setText("${userInfo.firstName} ${userInfo.lastName}")
                        } else {
                            name.setText(displayName)
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError?) {
                        name.setText(displayName)
                    }
                })
            }
        }

        // load avatar
        fun loadAvatar(context: Context?, avatar: ImageView, userId: String) {
            // The default avatar is decoded up front so every failure branch below can reuse it.
            // With a null context, decodeResource gets null resources.
            val bm = BitmapFactory.decodeResource(context?.getResources(), R.drawable.img_user)


            // As in loadName, an empty userId leaves the ImageView untouched.
            if (!TextUtils.isEmpty(userId)) {
                val database = FirebaseDatabase.getInstance().reference
                val query = database.child("/" + DBInfo.TBL_USER + "/" + userId + "/" + DBInfo.USER_PHOTO)
                query.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot?) {

                        if (dataSnapshot == null) {
                            avatar.setImageBitmap(bm)
                        } else {
                            // getValue() returns Any?, and Kotlin's toString on null gives "null".
                            // So a missing photo field gives a non-empty path that goes on to
                            // Glide, where the error drawable applies.
                            val path = dataSnapshot.getValue().toString()
                            if (TextUtils.isEmpty(path)) {
                                avatar.setImageBitmap(bm)
                            } else {
                                if (path.contains("gs://")) {
                                    val storageReference = FirebaseStorage.getInstance().getReferenceFromUrl(path)
                                    storageReference.downloadUrl
                                        .addOnCompleteListener(object : OnCompleteListener<Uri> {
                                            override fun onComplete(task: Task<Uri>) {

                                                // If the download URL fails, for example because the
                                                // object is missing or access is denied, the default
                                                // bitmap is shown.
                                                if (!task.isSuccessful) {
                                                    avatar.setImageBitmap(bm)
                                                } else {
                                                    Glide.with(context)
                                                        .load(task.getResult())
                                                        .error(R.drawable.img_user)
                                                        .fallback(R.drawable.img_user)
                                                        .into(avatar)
                                                }
                                            }
                                        })
                                } else {
                                    // Any other path is treated as a URL Glide can load directly.
                                    // error covers a failed load and fallback covers a null model.
                                    Glide.with(context)
                                        .load(path)
                                        .error(R.drawable.img_user)
                                        .fallback(R.drawable.img_user)
                                        .into(avatar)
                                }
                            }
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError?) {
                        avatar.setImageBitmap(bm)
                    }
                })
            }
        }

        // scale the bitmap
        fun scaleBitmap(bm: Bitmap?, size: Int): Bitmap? {
            // A null bitmap is passed straight back as null, so callers must still null-check the
            // result.
            if (bm == null)
                return null

            // Get the dimensions of the bitmap
            var photoW = bm.width;
            var photoH = bm.height;
            val targetH = size




            val targetW = size

            // Fits the longer side to size and keeps the aspect ratio. For example, 800×400 at
            // size 200 gives ratio 4.0 and a 200×100 result. A square becomes size×size. Smaller
            // images are scaled up the same way.
            if (photoW > photoH) {
                val ratio = photoW.toFloat() / targetW

                photoW = targetW
                photoH = (photoH / ratio).toInt()
            } else if (photoH > photoW) {
                val ratio = photoH.toFloat() / targetH

                photoH = targetH
                photoW = (photoW / ratio).toInt()
            } else {
                photoW = targetW
                photoH = targetH
            }

            // The true argument turns on bilinear filtering while scaling.
            return Bitmap.createScaledBitmap(bm, photoW, photoH, true)
        }

        // get opening time
        fun opencloseTime(openHour: Int, openMin: Int, closeHour: Int, closeMin: Int): String {
            var time = ""

            // An openHour of -1 means no hours are set, and an empty string is returned.
            if (openHour != -1) {
                var dateFormat = SimpleDateFormat("hh:mm aa")
                val openDate = Date()
                // The hour and minute are set on today's Date only so they can be formatted. For
                // example, 9,0,17,30 gives "09:00 AM - 05:30 PM".
                openDate.hours = openHour
                openDate.minutes = openMin

                val closeDate = Date()
                closeDate.hours = closeHour
                closeDate.minutes = closeMin

                time = "${dateFormat.format(openDate)} - ${dateFormat.format(closeDate)}"
            }

            return time;
        }


        // Converte timestamp
        fun converteTimestamp(mileSegundos: String, type: Boolean): String {
            // Refreshes the serverTime field, although the serverTime getter recomputes the value
            // anyway when it is read on the line that computes mins.
            var estimatedServerTimeMs = System.currentTimeMillis() + ServerOffset
            serverTime = Date(estimatedServerTimeMs.toLong())

            // An empty string falls back to the current device time, not server time. Text that is
            // not a number makes toLong throw NumberFormatException.
            var time = Date().time
            if (!TextUtils.isEmpty(mileSegundos)) {
                time = mileSegundos.toLong()
            }

            val simpleDateFormat = SimpleDateFormat("HH:mm")
            val smsTime = Calendar.getInstance()
            smsTime.setTimeInMillis(time)

            val now = Calendar.getInstance()

            // Whole minutes elapsed, truncated. For example, 89 minutes 59 seconds counts as 89.
            var mins = TimeUnit.MINUTES.convert(serverTime!!.time - time, TimeUnit.MILLISECONDS)
            val timeStamp: String

            // The thresholds run in order. 0 gives "0 min ago", 45 gives "45 mins ago", 60 gives
            // "1 hour ago" and 90 gives "1 hour 30 mins ago". 300 gives "5 hours ago" by integer
            // division. From 720 minutes, which is 12 hours, on, a day-based label is used
            // instead.
            if (mins == 0L) {
                timeStamp = "0 min ago";
            } else if (mins < 60) {
                timeStamp = mins.toString() + " mins ago";
            } else if (mins == 60L) {
                timeStamp = "1 hour ago";
            } else if (mins < 120) {
                // Only minutes 61 to 119 reach this case, so the remainder is always 1 to 59.
                timeStamp = "1 hour ${mins - 60} mins ago";
            } else if (mins < 720) {
                timeStamp = (mins / 60).toString() + " hours ago";
            } else {
                // The day is compared within its year, so a date in another month or year shows
                // that date.
                if (now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR)
                        && now.get(Calendar.DAY_OF_YEAR) == smsTime.get(Calendar.DAY_OF_YEAR)) {
                    timeStamp = "Today " + simpleDateFormat.format(Date(time))
                } else if (now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR)
                        && now.get(Calendar.DAY_OF_YEAR) - smsTime.get(Calendar.DAY_OF_YEAR) == 1) {
                    timeStamp = "Yesterday " + simpleDateFormat.format(Date(time))
                } else {
                    // Older dates use the full month name, for example "March 07, 2024", while the
                    // Long overload abbreviates it.
                    val sdf = SimpleDateFormat("MMMM dd, yyyy")
                    timeStamp = sdf.format(Date(time))
                }
            }
            return timeStamp
        }

        // Converte timestamp
        fun converteTimestamp(mileSegundos: Long, type: Boolean): String {

            // Same label rules as the String overload, but the timestamp is already in
            // milliseconds, and older dates use a short month such as "Mar 07, 2024".
            var estimatedServerTimeMs = System.currentTimeMillis() + ServerOffset
            serverTime = Date(estimatedServerTimeMs.toLong())

            // A timestamp in the future gives a negative minute count, which falls into the mins <
            // 60 case.
            var mins = TimeUnit.MINUTES.convert(serverTime!!.time - mileSegundos, TimeUnit.MILLISECONDS)
            val timeStamp: String

            val simpleDateFormat = SimpleDateFormat("HH:mm")
            val smsTime = Calendar.getInstance()
            smsTime.setTimeInMillis(mileSegundos)

            val now = Calendar.getInstance()

            if (mins == 0L) {
                timeStamp = "0 min ago";
            } else if (mins < 60) {
                timeStamp = mins.toString() + " mins ago";
            } else if (mins == 60L) {
                timeStamp = "1 hour ago";
            } else if (mins < 120) {
                timeStamp = "1 hour ${mins - 60} mins ago";
            } else if (mins < 720) {
                timeStamp = (mins / 60).toString() + " hours ago";
            } else {
                if (now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR)
                        && now.get(Calendar.DAY_OF_YEAR) == smsTime.get(Calendar.DAY_OF_YEAR)) {
                    timeStamp = "Today " + simpleDateFormat.format(Date(mileSegundos))
                } else if (now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR)
                        && now.get(Calendar.DAY_OF_YEAR) - smsTime.get(Calendar.DAY_OF_YEAR) == 1) {
                    timeStamp = "Yesterday " + simpleDateFormat.format(Date(mileSegundos))
                } else {
                    val sdf = SimpleDateFormat("MMM dd, yyyy")
                    timeStamp = sdf.format(Date(mileSegundos))
                }
            }
            return timeStamp
        }

        // Converte timestamp
        fun converteTimestampRate(mileSegundos: Long, type: Boolean): String {

            // ServerOffset is applied here for consistency, but mins is not used in this function.
            // The label depends only on the calendar day.
            var estimatedServerTimeMs = System.currentTimeMillis() + ServerOffset
            serverTime = Date(estimatedServerTimeMs.toLong())

            var mins = TimeUnit.MINUTES.convert(serverTime!!.time - mileSegundos, TimeUnit.MILLISECONDS)
            val timeStamp: String

            val simpleDateFormat = SimpleDateFormat("HH:mm")
            val smsTime = Calendar.getInstance()
            smsTime.setTimeInMillis(mileSegundos)

            val now = Calendar.getInstance()

            // Always a day-based label: no relative minutes or hours. The day is compared within its
            // year.
            if (now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR)
                    && now.get(Calendar.DAY_OF_YEAR) == smsTime.get(Calendar.DAY_OF_YEAR)) {
                timeStamp = "Today " + simpleDateFormat.format(Date(mileSegundos))
            } else if (now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR)
                    && now.get(Calendar.DAY_OF_YEAR) - smsTime.get(Calendar.DAY_OF_YEAR) == 1) {
                timeStamp = "Yesterday " + simpleDateFormat.format(Date(mileSegundos))
            } else {
                val sdf = SimpleDateFormat("MMM dd, yyyy")
                timeStamp = sdf.format(Date(mileSegundos))
            }
            return timeStamp
        }


        // combine chat channel
        fun combineForChatChannel(userid1: String, userid2: String): String {
            // The two IDs are lowercased only to decide their order. The channel ID itself keeps
            // each ID's original casing.
            val user1 = userid1.toLowerCase()
            val user2 = userid2.toLowerCase()

            var chatChannelId = "${userid1}_${userid2}";
            val order = user1.compareTo(user2)

            // Both participants get the same channel whichever of them calls. For example, ("bob",
            // "Alice") and ("Alice", "bob") both compare "alice" before "bob" and give
            // "Alice_bob". IDs that are equal ignoring case keep the argument order.
            if (order < 0) {
                chatChannelId = "${userid1}_${userid2}";
            } else if (order > 0) {
                chatChannelId = "${userid2}_${userid1}";
            } else {
                chatChannelId = "${userid1}_${userid2}";
            }
            return chatChannelId
        }

        /**
         * Caches the display height. Zero means it has not been measured yet.
         */
        private var screenHeight: Int = 0

        fun getScreenHeight(c: Context): Int {
            // The height is measured once and reused for the whole process. A later rotation or
            // window change does not update it.
            if (screenHeight == 0) {
                val wm = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = wm.getDefaultDisplay()
                val size = Point()
                display.getSize(size)
                screenHeight = size.y
            }
            return screenHeight
        }

        /**
         * Caches the display width in the same way, with zero meaning not measured.
         */
        private var screenWidth: Int = 0

        fun getScreenWidth(c: Context): Int {
            if (screenWidth == 0) {
                val wm = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = wm.getDefaultDisplay()
                val size = Point()
                display.getSize(size)
                screenWidth = size.x
            }
            return screenWidth
        }

        /**
         * Joins the two parts with one space. An empty first name leaves a leading space.
         */
        fun name(first: String, last: String) = "$first $last"

        /**
         * Returns meters, because Location.distanceTo measures in meters.
         */
        fun distanceTwo(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double): Double {
            val locationA = Location("")
            locationA.latitude = fromLat
            locationA.longitude = fromLon

            val locationB = Location("")
            locationB.latitude = toLat
            locationB.longitude = toLon

            // A destination of exactly (0.0, 0.0) is treated as no location and gives -1.0. The
            // Location objects above are built before this check.
            if (toLat == 0.0 && toLon == 0.0) {
                return -1.0
            }
            return locationA.distanceTo(locationB).toDouble()
        }

        // calculate the distance
        fun calculationByDistance(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double): Double {
            // Haversine formula on a sphere with the Earth's mean radius in kilometres. The -1.0
            // sentinel for (0,0) matches distanceTwo.
            val R = 6371 // km
            if (toLat == 0.0 && toLon == 0.0) {
                return -1.0
            }
            var dLat = Math.toRadians(fromLat - toLat)
            var dLon = Math.toRadians(fromLon - toLon)
            var a =
                Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.cos(Math.toRadians(fromLat)) * Math.cos(Math.toRadians(toLat)) * Math.sin(dLon / 2) * Math.sin(
                    dLon / 2
                )
            // Multiplying the angle by 1000 makes R × c come out in meters. For example, points
            // one degree of latitude apart give about 111,195 m.
            var c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 1000 // convert to meters
            return R * c
        }


        fun format(price: Double?): String {
            // Rounds to two decimals using the default locale, so 3.456 becomes "3.46", or "3,46"
            // under a comma locale.
            return String.format("%.2f", price)
        }

        /**
         * Walks the interfaces and returns the first non-loopback address of the requested family.
         * It returns "" when none is found or the enumeration throws.
         */
        fun getIPAddress(useIPv4: Boolean): String {
            try {
                val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (intf in interfaces) {
                    val addrs = intf.getInetAddresses().toList()
                    for (addr in addrs) {
                        if (!addr.isLoopbackAddress) {
                            val sAddr = addr.hostAddress;
                            // An IPv6 text address always contains ':' and IPv4 never does, so
                            // this one character decides the family.
                            val isIPv4 = sAddr.indexOf(':') < 0

                            if (useIPv4) {
                                if (isIPv4)
                                    return sAddr;
                            } else {
                                if (!isIPv4) {
                                    // For example, "fe80::1%wlan0" becomes "FE80::1", uppercased
                                    // with the zone suffix removed.
                                    val delim = sAddr.indexOf('%') // drop IPv6 zone suffix
                                    return if (delim < 0) sAddr.toUpperCase() else sAddr.substring(
                                        0,
                                        delim
                                    ).toUpperCase()
                                }
                            }
                        }
                    }
                }
            } catch (e : Exception) {
            } // for now eat exceptions

            // Also reached when an exception was swallowed, so "" cannot tell an error apart from
            // having no address.
            return ""
        }

        fun showNotification(
            applicationContext: Context,
            title: String,
            body: String
        ) {

            // nextInt(99998) + 1 gives an ID from 1 to 99998, so each notification usually gets
            // its own slot instead of replacing the last one. Two equal draws would still replace.
            val notifyId = Random().nextInt(99999 - 1) + 1
            val notificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val icon =
                BitmapFactory.decodeResource(
                    applicationContext.resources,
                    R.drawable.ic_stat_ic_notification
                )

            // This Builder constructor takes no channel. On Oreo and above the channel ID is added
            // below, because a notification without one is not shown there.
            val mBuilder = NotificationCompat.Builder(
                applicationContext
            )
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(body)

            // A notification channel only exists on Oreo and above. Its importance, lights and
            // vibration take effect when the channel is first created.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val adminChannelName = "Oops Provider"
                val adminChannelDescription = "Proceed notification"
                val channelId = "Oops_Notification"
                val adminChannel = NotificationChannel(
                    channelId,
                    adminChannelName, NotificationManager.IMPORTANCE_HIGH
                )
                adminChannel.description = adminChannelDescription
                adminChannel.enableLights(true)
                adminChannel.lightColor = Color.BLUE
                adminChannel.enableVibration(true)
                // Creating a channel whose ID already exists does not reset it, so calling this on
                // every notification is harmless.
                notificationManager.createNotificationChannel(adminChannel)
                mBuilder.setChannelId(channelId)
            }

            val notification = mBuilder.build()
            // FLAG_AUTO_CANCEL removes the notification when the user taps it.
            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
            notificationManager.notify(notifyId, notification)

        }


    }
}
