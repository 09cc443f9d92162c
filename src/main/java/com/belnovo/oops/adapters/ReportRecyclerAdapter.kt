/*
 * Lists Report entries as user rows inflated from list_item_user, each showing the reported user's
 * name and avatar. onBindViewHolder takes the Report at the position and loads the name and avatar
 * by reporteeID. It also sets a row click that passes both the reportee id and the whole Report to
 * the listener. Contents can be replaced with setData, appended one at a time with addReport, or
 * emptied with clear, and all of these act on the same mData list.
 */
package com.belnovo.oops.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.belnovo.oops.R
import com.belnovo.oops.models.Report
import com.belnovo.oops.utils.Utils

class ReportRecyclerAdapter(context: Context) : RecyclerView.Adapter<ReportRecyclerAdapter.ViewHolder>() {
    private val mContext: Context = context
    var mListener: OnSelectItemListener? = null
    var mData: ArrayList<Report> = ArrayList()

    override fun getItemViewType(position: Int): Int {
        return USER_ITEM

    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportRecyclerAdapter.ViewHolder {
        var holder : ViewHolder
        // getItemViewType only returns USER_ITEM, so the first branch is taken, and both branches
        // build the same row anyway.
        if (viewType == USER_ITEM) {
            // inflate the normal layout
            val inflatedView = LayoutInflater.from(mContext).inflate(R.layout.list_item_user, parent, false)
            holder = ViewHolder(inflatedView)
        } else {
            val itemLayoutView = LayoutInflater.from(mContext).inflate(R.layout.list_item_user, parent, false)
            holder = ViewHolder(itemLayoutView)
        }

        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tempItem = mData[position]
        // Unlike the other two adapters, this passes the report's own reporteeName as the fourth
        // argument, along with the id.
        Utils.loadName(mContext, holder.name, tempItem.reporteeID, tempItem.reporteeName)
        Utils.loadAvatar(mContext, holder.avatar, tempItem.reporteeID)

        // The listener is read when the row is tapped, so with no listener set the tap simply does
        // nothing.
        holder.parentContainer.setOnClickListener{ if(mListener != null) mListener!!.onSelectItem(tempItem.reporteeID, tempItem) }
    }

    fun setData(data : ArrayList<Report>){
        this.mData.clear()
        this.mData.addAll(data)
    }

    /**
     * Appends to the end of the list without checking for an existing entry, so duplicate reports
     * are kept as separate rows.
     */
    fun addReport(report: Report){
        this.mData.add(report)
    }

    fun clear(){
        this.mData.clear()
    }

    fun setOnSelectItemListener(listener : OnSelectItemListener){
        this.mListener = listener
    }

    interface OnSelectItemListener{
        fun onSelectItem(userId: String, report: Report)
    }

    class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView){
        var parentContainer: View = convertView.findViewById(R.id.content)
        var name: TextView = convertView.findViewById(R.id.user_listitem_name)
        var avatar: ImageView = convertView.findViewById(R.id.user_listitem_avatar)
    }

    companion object {
        private val USER_ITEM = 0
    }
}
