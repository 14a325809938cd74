/*
 * Shows one stock item passed in the intent: its code, scan code and name, its balances in a list,
 * and their summed quantity. onCreate binds the views, attaches the adapter and fills everything
 * once; nothing reloads it afterwards. A null balance list and an empty one both show the no-item
 * text. Only a non-null list sets the total.
 */
package com.priretor.salesapp.modules.view_balance.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priretor.salesapp.R
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.modules.view_balance.adapters.StockBalanceBatchItemRecyclerViewAdapter
import com.priretor.salesapp.profiles.StockItem
import com.google.android.material.appbar.MaterialToolbar

class ActivityStockItemBalance : BaseActivity() {
    private lateinit var stockItem : StockItem

    private lateinit var toolbar : MaterialToolbar
    private lateinit var stockCodeText: TextView
    private lateinit var qrText: TextView
    private lateinit var stockNameText: TextView
    private lateinit var totalQuantityText: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var noItemText: TextView

    private lateinit var recyclerViewAdapter: StockBalanceBatchItemRecyclerViewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_item_balance)

        toolbar = findViewById(R.id.toolbar)
        stockCodeText = findViewById(R.id.stock_code)
        qrText = findViewById(R.id.qr_code)
        stockNameText = findViewById(R.id.stock_name)
        totalQuantityText = findViewById(R.id.total_quantity)
        recyclerView = findViewById(R.id.recycler_view)
        noItemText = findViewById(R.id.no_item_text)

        // The cast throws if the "stockItem" extra is missing or is not a StockItem.
        stockItem = intent.getSerializableExtra("stockItem") as StockItem

        recyclerViewAdapter = StockBalanceBatchItemRecyclerViewAdapter()
        recyclerView.apply {
            layoutManager = LinearLayoutManager(this@ActivityStockItemBalance)
            adapter = recyclerViewAdapter
        }

        toolbar.setNavigationOnClickListener {
            // Delegates to the normal back behaviour, so the toolbar arrow closes this screen.
            onBackPressed()
        }

        stockCodeText.text = stockItem.code
        qrText.text = stockItem.scanCode
        stockNameText.text = stockItem.name

        if (stockItem.stockBalanceList != null) {
            var totalQuantity = 0
            stockItem.stockBalanceList!!.forEach {
                // Each quantity is converted with toInt before it is added; for example, balances
                // of 2 and 3 show "5 EA".
                totalQuantity += it.quantity.toInt()
            }
            totalQuantityText.text = "$totalQuantity EA"
            recyclerViewAdapter.addItems(stockItem.stockBalanceList!!)
            noItemText.visibility = if (stockItem.stockBalanceList!!.isEmpty()) View.VISIBLE else View.GONE
        } else {
            // With no list, the total text keeps its layout value and the recycler view stays
            // empty.
            noItemText.visibility = View.VISIBLE
        }
    }
}
