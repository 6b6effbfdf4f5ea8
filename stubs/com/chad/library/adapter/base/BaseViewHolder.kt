/*
 * Stand-in for BaseRecyclerViewAdapterHelper's BaseViewHolder (2.x API), which no registry serves.
 */
package com.chad.library.adapter.base

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun <V : View> getView(id: Int): V = itemView.findViewById(id)

    fun setText(id: Int, text: CharSequence?): BaseViewHolder = apply { getView<TextView>(id).text = text }
}
