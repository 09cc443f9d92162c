/*
 * Shows a list of bank accounts, one row per StripeService.BankResponse with its bank name and
 * last four digits, and forwards row taps to an optional listener. Each bind attaches click
 * handlers: the delete view calls onRemoveBank and the row container calls onSelectBank with that
 * row's item. When no listener is set, clicks do nothing.
 */
package com.belnovo.oops.payment

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belnovo.oops.R
import com.belnovo.oops.stripe.StripeService
import java.util.ArrayList

class BankRecyclerAdapter(private val mContext: Context, banks: ArrayList<StripeService.BankResponse>) :
        RecyclerView.Adapter<BankRecyclerAdapter.ViewHolder>() {

    var mListener: OnSelectItemListener? = null
    /**
     * Holds the list passed to the constructor; if the list is changed or replaced, the adapter
     * must be notified before the rows refresh.
     */
    var mData: ArrayList<StripeService.BankResponse> = banks

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemLayoutView = LayoutInflater.from(mContext).inflate(R.layout.list_item_bank, parent, false)
        return ViewHolder(itemLayoutView)
    }

    /**
     * Click listeners are created again on every bind and capture the item at this position, so a
     * recycled holder reports the item it currently shows.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bankItem = mData[position]
        holder.tvname.text = bankItem.bankName
        holder.tvlast4.text = bankItem.last4
        holder.tvDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(mListener != null) mListener?.onRemoveBank(bankItem)
            }
        })
        holder.vContainer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(mListener != null) mListener?.onSelectBank(bankItem)
            }
        })
    }

    fun setOnSelectItemListener(listener: OnSelectItemListener) {
        this.mListener = listener
    }

    interface OnSelectItemListener {
        fun onRemoveBank(bankItem : StripeService.BankResponse)
        fun onSelectBank(bankItem : StripeService.BankResponse)
    }

    /**
     * Looks up the row views once per inflated layout, so each later bind reuses them without
     * searching again.
     */
    class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        var vContainer: View
        var tvname: TextView
        var tvlast4: TextView
        var tvDelete: TextView

        init {
            vContainer = convertView.findViewById(R.id.bank_info_container)
            tvname = convertView.findViewById<TextView>(R.id.bank_name)
            tvlast4 = convertView.findViewById<TextView>(R.id.bank_last4)
            tvDelete = convertView.findViewById<TextView>(R.id.bank_delete)
        }
    }
}
