/*
 * Shows a list of user ids in a title-less, full-width dialog with a vertical RecyclerView and a
 * close button. The constructor copies the given ids, and onCreate builds the views and the
 * adapter. The dialog registers itself as the adapter's item listener and forwards accept and
 * reject taps, with the row position, user id and ride, to the CustomerAlertClickListener.
 * addData, updateData and clear change the held list afterwards and use the adapter, so they need
 * onCreate to have run first.
 */
package com.belnovo.oops.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.belnovo.oops.R;
import com.belnovo.oops.adapters.CustomersRecyclerAdapter;
import com.belnovo.oops.models.Ride;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class CustomersDialog extends Dialog implements View.OnClickListener, CustomersRecyclerAdapter.OnSelectItemListener {

    public static final String TAG = "WaitDialog";

    private Activity mParent;

    public CustomerAlertClickListener mListener;

    private ArrayList<String> users;

    private RecyclerView recyclerView;

    private CustomersRecyclerAdapter customersRecyclerAdapter;

    /**
     * Copies the ids into a fresh list, so later changes to the caller's list do not reach the
     * dialog.
     */
    public CustomersDialog(Activity parent, ArrayList<String> users, CustomerAlertClickListener listener) {
        super(parent);
        mParent = parent;
        mListener = listener;

        this.users = new ArrayList<>();
        this.users.addAll(users);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added; the transparent background lets the layout draw its own shape.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setContentView(R.layout.dialog_customers);

        TextView btnCancel = (TextView) findViewById(R.id.dialog_customer_close);
        btnCancel.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.dialog_customer_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mParent, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        customersRecyclerAdapter = new CustomersRecyclerAdapter(mParent, users);
        recyclerView.setAdapter(customersRecyclerAdapter);
        customersRecyclerAdapter.setOnSelectItemListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_customer_close:
                dismiss();
                break;

        }
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void onAcceptItem(int position, @NotNull String userId, @NotNull Ride ride) {
        if (mListener != null) {
            mListener.onAccept(this, position, userId, ride);
        }
    }

    @Override
    public void onSelectAvatarItem(int position, @NotNull String userId) {

    }

    @Override
    public void onRejectItem(int position, @NotNull String userId,@NotNull  Ride ride) {
        if (mListener != null) {
            mListener.onReject(this, position, userId, ride);
        }
    }

    /**
     * Null or empty input leaves the list unchanged. Otherwise the list becomes exactly the
     * incoming ids, so any id not in the input is removed: with [a, b] shown and [c, b] given, the
     * result is [b, c].
     */
    public void addData(ArrayList<String> users) {
        if (users == null || users.size() == 0) {
            return;
        }

        // Ids already shown come first, new ones after them
        ArrayList<String> shownIds = new ArrayList<>();
        ArrayList<String> newIds = new ArrayList<>();
        for (int i = 0 ; i < users.size() ; i++) {
            String userId = users.get(i);
            if (this.users.contains(userId)) {
                shownIds.add(userId);
            } else {
                newIds.add(userId);
            }
        }


        this.users.clear();
        this.users.addAll(shownIds);
        this.users.addAll(newIds);

        customersRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the list with the given ids in their given order, with no reordering into shown and
     * new.
     */
    public void updateData(ArrayList<String> users) {
        this.users.clear();
        this.users.addAll(users);

        customersRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Empties both the adapter and the dialog's own list; it uses the adapter built in onCreate.
     */
    public void clear() {
        customersRecyclerAdapter.clear();
        users.clear();
    }
}
