/*
 * Wraps a caller-owned list and pairs each change to it with the matching RecyclerView
 * notification; subclasses supply row binding and the filter that filterItem passes its text to.
 * Positions assume that itemCount reports the size of this same list.
 */
package com.priretor.salesapp.main.adapters

import android.view.View
import android.widget.Filterable

import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerViewAdapter<T>(private val dataset: ArrayList<T>) :
    RecyclerView.Adapter<BaseRecyclerViewAdapter.ViewHolder>(), Filterable {

    open fun clearList() {
        // Read before clearing, because afterwards the size is zero and the removed range would be
        // empty.
        val size = dataset.size
        dataset.clear()
        notifyItemRangeRemoved(0, size)
    }

    fun addItem(item: T) {
        dataset.add(item)
        notifyItemInserted(itemCount - 1)
    }

    fun addItems(items: ArrayList<T>) {
        val currentItemCount = itemCount
        dataset.addAll(items)
        notifyItemRangeInserted(currentItemCount, items.size)
    }

    fun editItem(item: T, position: Int) {
        dataset[position] = item
        notifyItemChanged(position)
    }

    fun deleteItem(position: Int) {
        dataset.removeAt(position)
        notifyItemRemoved(position)
        // Rebinds every remaining row, since those after the removed one have each moved up a
        // position.
        notifyItemRangeChanged(0, itemCount)
    }

    fun filterItem(text: String) {
        filter.filter(text)
    }

    open class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
