/*
 * Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter (2.x API), which no registry serves:
 * one row layout, a data list, a row click listener and convert() to bind each row.
 */
package com.chad.library.adapter.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseQuickAdapter<T, K : BaseViewHolder>(private val layoutResId: Int) :
    RecyclerView.Adapter<K>() {
    var data: MutableList<T> = mutableListOf()
        private set
    private var onItemClickListener: OnItemClickListener? = null

    fun interface OnItemClickListener {
        fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    fun setNewData(newData: List<T>?) {
        // Copies newData, whereas BRVAH 2.x keeps the caller's list itself.
        data = newData?.toMutableList() ?: mutableListOf()
        notifyDataSetChanged()
    }

    fun getItem(position: Int): T? = data.getOrNull(position)

    override fun getItemCount() = data.size

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K {
        // This is always a plain BaseViewHolder cast to K, whereas BRVAH 2.x builds the K subclass
        // by reflection.
        val holder = BaseViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)) as K
        holder.itemView.setOnClickListener { view ->
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) onItemClickListener?.onItemClick(this, view, position)
        }
        return holder
    }

    override fun onBindViewHolder(holder: K, position: Int) = convert(holder, getItem(position))

    protected abstract fun convert(helper: K, item: T?)
}
