/*
 * Builds and shows AlertDialogs from companion functions, so callers need no instance. The
 * three-argument showAlert shows a stock title, message and OK dialog behind one shared gate:
 * isShowed plus a weak reference to the context that showed it, which the dismiss listener
 * reopens. The other two inflate R.layout.dialog_alert and pick a one-button or two-button row by
 * whether cancelString is empty. They make the dialog non-cancelable and send each button press,
 * with the dialog, to an AlertFactoryClickListener.
 */
package com.belnovo.oops.views

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.belnovo.oops.R
import java.lang.ref.WeakReference

class AlertFactory {

    companion object {
        /**
         * Set when the simple alert is shown and cleared by its dismiss listener; the layout-based
         * dialogs neither read nor write it.
         */
        var isShowed = false
        /** The context of the simple alert on screen, held weakly. */
        private var shownIn: WeakReference<Context>? = null

        fun showAlert(context: Context, title: String, message: String) {
            // While a simple alert is up, later calls are dropped, not queued. An alert whose
            // activity finished or was destroyed is gone without its dismiss listener firing, so
            // it no longer holds the gate.
            val owner = shownIn?.get() as? Activity
            // Example: a stored context that is not an Activity casts to null, so the gate opens
            // and a new alert shows even while isShowed is true.
            if (!isShowed || owner == null || owner.isFinishing || owner.isDestroyed) {
                val builder = AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                            // Nothing runs on OK; the dialog closes on the button press, and
                            // onDismiss then clears the gate.
                            override fun onClick(dialog: DialogInterface, which: Int) {
                            }
                        })
                        .setOnDismissListener(object : DialogInterface.OnDismissListener {
                            override fun onDismiss(dialogInterface: DialogInterface) {
                                isShowed = false
                            }

                        })
                builder.show()
                // The gate and its owner are recorded only after show() returns; the owner is held
                // weakly so it does not keep the activity from being collected.
                isShowed = true
                shownIn = WeakReference(context)
            }
        }

        fun showAlert(context: Activity, title: String, message: String,
                      doneString: String, cancelString: String,
                      listener: AlertFactoryClickListener) {
            val builder = AlertDialog.Builder(context)
            val convertView = context.layoutInflater.inflate(R.layout.dialog_alert, null)

            val tvTitle = convertView.findViewById<TextView>(R.id.dialog_alert_title)
            val tvMessage = convertView.findViewById<TextView>(R.id.dialog_alert_message)

            // INVISIBLE rather than GONE, so an empty title still takes up its space in the
            // layout.
            if (TextUtils.isEmpty(title))
                tvTitle.visibility = View.INVISIBLE
            tvTitle.text = title

            tvMessage.text = message
            val btnYes = convertView.findViewById<Button>(R.id.dialog_alert_yes)
            val btnNo = convertView.findViewById<Button>(R.id.dialog_alert_no)
            val btnDone = convertView.findViewById<Button>(R.id.dialog_alert_done)
            val vYesNo = convertView.findViewById<View>(R.id.dialog_alert_yesno)
            val vOk = convertView.findViewById<View>(R.id.dialog_alert_ok)

            // An empty or null cancelString selects the single Done row; otherwise doneString
            // labels Yes and cancelString labels No.
            if (TextUtils.isEmpty(cancelString)) {
                vYesNo.visibility = View.GONE
                vOk.visibility = View.VISIBLE
                btnDone.text = doneString
            } else {
                vYesNo.visibility = View.VISIBLE
                vOk.visibility = View.GONE
                btnYes.text = doneString
                btnNo.text = cancelString
            }

            builder.setView(convertView)
            // With cancel off, back presses and outside taps do not close the dialog, so closing
            // it is left to code that holds the dialog, such as the listener.
            builder.setCancelable(false)

            val dialog = builder.show()

            // Listeners are attached after show() because they need the AlertDialog it returns;
            // all three buttons get one, though only the visible row can be tapped.
            btnYes.setOnClickListener { listener.onClickYes(dialog) }
            btnNo.setOnClickListener { listener.onClickNo(dialog) }
            btnDone.setOnClickListener { listener.onClickDone(dialog) }
        }

        fun showAlertDone(context: Activity, title: String, message: String,
                          doneString: String, cancelString: String,
                          listener: AlertFactoryClickListener) {
            val builder = AlertDialog.Builder(context)
            val convertView = context.layoutInflater.inflate(R.layout.dialog_alert, null)

            val tvTitle = convertView.findViewById<TextView>(R.id.dialog_alert_title)
            val tvMessage = convertView.findViewById<TextView>(R.id.dialog_alert_message)
            // Same flow as the listener-taking showAlert, except that the title and all three
            // buttons are tinted holo_blue_dark.
            tvTitle.setTextColor(context.resources.getColor(android.R.color.holo_blue_dark))

            if (TextUtils.isEmpty(title))
                tvTitle.visibility = View.INVISIBLE
            tvTitle.text = title

            tvMessage.text = message
            val btnYes = convertView.findViewById<Button>(R.id.dialog_alert_yes)
            val btnNo = convertView.findViewById<Button>(R.id.dialog_alert_no)
            val btnDone = convertView.findViewById<Button>(R.id.dialog_alert_done)

            btnYes.setTextColor(context.resources.getColor(android.R.color.holo_blue_dark))
            btnNo.setTextColor(context.resources.getColor(android.R.color.holo_blue_dark))
            btnDone.setTextColor(context.resources.getColor(android.R.color.holo_blue_dark))

            val vYesNo = convertView.findViewById<View>(R.id.dialog_alert_yesno)
            val vOk = convertView.findViewById<View>(R.id.dialog_alert_ok)

            if (TextUtils.isEmpty(cancelString)) {
                vYesNo.visibility = View.GONE
                vOk.visibility = View.VISIBLE
                btnDone.text = doneString
            } else {
                vYesNo.visibility = View.VISIBLE
                vOk.visibility = View.GONE
                btnYes.text = doneString
                btnNo.text = cancelString
            }

            builder.setView(convertView)
            builder.setCancelable(false)

            val dialog = builder.show()

            btnYes.setOnClickListener { listener.onClickYes(dialog) }
            btnNo.setOnClickListener { listener.onClickNo(dialog) }
            btnDone.setOnClickListener { listener.onClickDone(dialog) }
        }

    }

}
