/*
 * Shows the stock items chosen for a draft order as cards in a RecyclerView, with a name filter
 * that changes which cards appear. The list passed in stays the filter's source, while datasetCopy
 * holds the visible items, and both the item count and binding read from it. The context and host
 * activity are captured when a view holder is created, so they exist before any bind, and binding
 * treats that activity as ActivityDocumentDraftOrder. Tapping a card opens the stock item screen
 * through the activity's launcher, and a long press asks for confirmation before the fragment
 * deletes the item.
 */
package com.priretor.salesapp.modules.draft_order.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView

import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView

import com.priretor.salesapp.R
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.main.adapters.BaseRecyclerViewAdapter
import com.priretor.salesapp.main.dialogs.DialogGeneric
import com.priretor.salesapp.modules.draft_order.activities.ActivityDocumentDraftOrder
import com.priretor.salesapp.modules.draft_order.fragments.FragmentStockItemsDraftOrder
import com.priretor.salesapp.modules.stock_item.activities.ActivityStockItem
import com.priretor.salesapp.profiles.StockItem
import com.google.android.material.card.MaterialCardView

import java.util.Locale

class SelectedStockItemRecyclerViewAdapterDraftOrder(private val fragment: FragmentStockItemsDraftOrder, private val dataset: ArrayList<StockItem>) : BaseRecyclerViewAdapter<StockItem>(dataset) {
    /**
     * This starts as the same list object as dataset, not a copy. Filtering later points it either
     * back at dataset or at a newly built list.
     */
    private var datasetCopy = dataset
    /**
     * Set in onCreateViewHolder. dpToPx and the click listeners read it, so they depend on a
     * holder having been created first.
     */
    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity

    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val codeText: TextView = view.findViewById(R.id.code)
        val batchText: TextView = view.findViewById(R.id.batch)
        val nameText: TextView = view.findViewById(R.id.name)
        val unitPriceText: TextView = view.findViewById(R.id.unit_price)
        val quantityText: TextView = view.findViewById(R.id.quantity)
        val totalAmountText: TextView = view.findViewById(R.id.total_amount)
    }

    companion object {
        private val VIEW_ID = R.layout.list_selected_stock_item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        ctx = parent.context
        activity = ctx as BaseActivity
        val view = LayoutInflater.from(ctx).inflate(VIEW_ID, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        bindViewHolder(holder as ViewHolder, position)
    }

    /**
     * The count follows the filtered list, so the last-card margin check in bindViewHolder uses
     * the filtered size.
     */
    override fun getItemCount() = datasetCopy.size

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val charString: String = constraint.toString()
                // An empty constraint hands back the full list, which restores every item.
                val filtered = if (charString.isEmpty()) {
                    dataset
                } else {
                    val resultList = ArrayList<StockItem>()
                    dataset.forEach {
                        // The match is a case-insensitive substring test on the name only, so
                        // "asp" matches "Aspirin 500" but never matches a code or batch.
                        if (it.name.lowercase(Locale.ROOT).contains(charString.lowercase(Locale.ROOT))) {
                            resultList.add(it)
                        }
                    }
                    resultList
                }

                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // After the visible list is replaced, the fragment is told whether it is empty so
                // it can show its no-item state. Then every card is rebound.
                datasetCopy = results?.values as ArrayList<StockItem>
                fragment.setNoItem(itemCount == 0)
                notifyDataSetChanged()
            }

        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        val stockItem = datasetCopy[position]
        val isDraft = (activity as ActivityDocumentDraftOrder).document.isDraft

        // Extra top space for the first card while drafting, extra bottom space for the last card
        holder.cardView.updateLayoutParams<RecyclerView.LayoutParams> {
            // For example, the first card of a draft gets 100dp above it and any other card gets
            // 10dp. The last card gets 20dp below it, so a lone card in a draft gets 100dp on top
            // and 20dp underneath.
            setMargins(
                20.dpToPx(),
                if (position == 0 && isDraft) 100.dpToPx() else 10.dpToPx(),
                20.dpToPx(),
                if (position == itemCount - 1) 20.dpToPx() else 10.dpToPx()
            )
        }

        holder.codeText.text = stockItem.code
        holder.nameText.text = stockItem.name
        holder.batchText.text = stockItem.batch
        holder.unitPriceText.text = "${stockItem.unitPrice}/${stockItem.uom.code}"
        holder.quantityText.text = stockItem.quantity
        holder.totalAmountText.text = stockItem.totalAmount

        // The position sent with the intent is the card's index in the filtered list at bind time.
        // The result comes back through the activity's launcher.
        holder.cardView.setOnClickListener {
            val intent = Intent(ctx, ActivityStockItem::class.java)
            intent.putExtra("stockItem", stockItem)
            intent.putExtra("documentType", (activity as ActivityDocumentDraftOrder).documentType)
            intent.putExtra("position", position)
            intent.putExtra("isDraft", (activity as ActivityDocumentDraftOrder).document.isDraft)
            (activity as ActivityDocumentDraftOrder).activityLauncher.launch(intent)
        }

        // YES passes the bound position to the fragment's delete and then closes the dialog.
        // Returning true consumes the long press.
        holder.cardView.setOnLongClickListener {
            DialogGeneric(
                "Warning",
                "${stockItem.code}\nAre you sure you want to delete this stock item?",
                "YES",
                { d, _ ->
                    fragment.deleteStockItem(position)
                    d.dismiss()
                },
                "NO"
            ).show(fragment.fm, "Dialog Generic")

            true
        }
    }

    /**
     * Scales by the display density and truncates the result, so 20dp at density 2.0 gives 40px.
     */
    private fun Int.dpToPx(): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), ctx.resources.displayMetrics
        ).toInt()
    }

    /**
     * Rebinds only the first card, which is the only one whose top margin depends on the
     * document's draft state.
     */
    fun setPreview() {
        notifyItemChanged(0)
    }

}
