/*
 * Shows a title-less waiting dialog with a message, a cancel button and a 120-second countdown
 * drawn on a CircleProgressBar and a seconds label. onCreate builds the views and schedules a
 * Handler runnable that advances both every half second. When time runs out, when the cancel
 * button is tapped, or when closeWait is called, the WaitAlertClickListener's onWaitCancel is
 * told. The dialog does not dismiss itself on these paths when a listener exists, and
 * onDetachedFromWindow stops the ticking.
 */
package com.belnovo.oops.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.belnovo.oops.R;

public class WaitDialog extends Dialog implements View.OnClickListener {

    public static final String TAG = "WaitDialog";

    private Activity mParent;

    private String mMessage;

    public WaitAlertClickListener mListener;

    public CircleProgressBar circleProgressBar;

    public TextView tvTime;

    private float timer;

    private Handler mHandler;
    private Runnable mRunnable;


    public WaitDialog(Activity parent, String message, WaitAlertClickListener listener) {
        super(parent);
        mParent = parent;
        // A null or empty message falls back to "waiting...".
        if (TextUtils.isEmpty(message)) {
            mMessage = "waiting...";
        } else {
            mMessage = message;
        }
        mListener = listener;
        timer = 0;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setContentView(R.layout.dialog_wait);

        TextView btnCancel = (TextView) findViewById(R.id.dialog_wait_cancel);
        btnCancel.setOnClickListener(this);

        TextView tvMessage = (TextView) findViewById(R.id.dialog_wait_message);
        tvMessage.setText(mMessage);

        tvTime = (TextView) findViewById(R.id.dialog_wait_time);

        circleProgressBar = (CircleProgressBar) findViewById(R.id.dialog_wait_timeprogress);
        // A max of 120 matches the 120-second limit, since each half-second tick adds 0.5 to the
        // progress.
        circleProgressBar.setMax(120);
        circleProgressBar.setMin(0);

        circleProgressBar.setColor(getContext().getResources().getColor(R.color.colorBackground));
        circleProgressBar.setProgress(0);

        tvTime.setText("0s");

        // Ticks every half second until 120 seconds have passed, then cancels the wait
        mRunnable = new Runnable() {
            @Override
            public void run() {
                timer += 0.5d;
                // The first tick runs 100 ms after onCreate with timer at 0.5. Ticks with timer
                // 0.5 through 120.0 draw, so the bar reaches 120 and the label reads "120.0s". The
                // next tick, at 120.5, fails this test and reports the timeout instead of
                // rescheduling.
                if (timer < 120.1d) {
                    mParent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            float p = circleProgressBar.getProgress();
                            p += 0.5f;
                            circleProgressBar.setProgress(p);
                            tvTime.setText(String.valueOf(timer) + "s");
                        }
                    });
                    // mHandler is null after detach, so a tick already running at that point does
                    // not schedule another.
                    if (mHandler != null) {
                        mHandler.postDelayed(this, 500);
                    }
                } else {
                    if (mListener != null) {
                        mListener.onWaitCancel(WaitDialog.this);
                    }
                }
            }
        };
        mHandler = new Handler();
        mHandler.postDelayed(mRunnable, 100);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_wait_cancel:
                if (mListener != null) {
                    mListener.onWaitCancel(this);
                }
                break;
        }
    }


    @Override
    public void onDetachedFromWindow() {
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        mHandler = null;
        super.onDetachedFromWindow();
    }

    /**
     * Left empty so the back key does not close the wait; it ends only through cancel, timeout or
     * closeWait.
     */
    public void onBackPressed() {
    }

    /**
     * Lets callers end the wait through the same listener path as the cancel button; without a
     * listener the dialog dismisses itself.
     */
    public void closeWait() {
        if (mListener != null) {
            mListener.onWaitCancel(this);
        } else {
            dismiss();
        }
    }
}
