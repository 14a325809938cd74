package com.priretor.salesapp.modules.sales_order.activities

import com.priretor.salesapp.profiles.Price
import com.priretor.salesapp.profiles.StockItem
import com.priretor.salesapp.profiles.UOM
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Same result-code handling as auto-allocate. On code 1 the parsed inventory goes to the supplied
 * callback instead of being added to the order.
 */
internal class RetrieveInventoryCallback(
    private val result: Ref.IntRef,
    private val activity: ActivityDocumentSalesOrder,
    private val content: Ref.ObjectRef<String>,
    private val callback: (ArrayList<StockItem>) -> Unit
) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        when (result.element) {
            -1, -3 ->
                activity.runOnUiThread {
                    activity.handlerAlert.setToast(content.element)
                }
            -2 -> {
                activity.runOnUiThread {
                    activity.handlerAlert.setToast(content.element)
                    activity.logout(true)
                }
            }
            1 -> {
                // Expects a top-level "inventory" array. An empty array still invokes the
                // callback, with an empty list.
                val responseJSONArray = JSONObject(content.element).getJSONArray("inventory")
                val stockItemList = ArrayList<StockItem>()
                // Any missing key throws JSONException before the callback runs, so it never
                // receives a partial list.
                for (i in 0 until responseJSONArray.length()) {
                    val stockItemJSON = responseJSONArray.getJSONObject(i)
                    val stockItem =
                        StockItem().apply {
                            id = stockItemJSON.getString("id")
                            code = stockItemJSON.getString("code")
                            name = stockItemJSON.getString("name")
                            scanCode = stockItemJSON.getString("scan_code")
                            categoryCode = stockItemJSON.getString("category_code")
                            categoryName = stockItemJSON.getString("category_name")
                            vendorCode = stockItemJSON.getString("vendor_code")
                            vendorName = stockItemJSON.getString("vendor_name")
                            brandCode = stockItemJSON.getString("brand_code")
                            brandName = stockItemJSON.getString("brand_name")
                            costingMode = stockItemJSON.getString("costing_mode")
                            baseUOM = stockItemJSON.getString("base_uom")
                            cost = stockItemJSON.getString("cost")
                            taxCode = stockItemJSON.getString("tax_code")
                            taxPercentage = stockItemJSON.getString("tax_perc")
                        }
                    val uomJSONArray = stockItemJSON.getJSONArray("uoms")
                    for (j in 0 until uomJSONArray.length()) {
                        val stockItemUOMJSON = uomJSONArray.getJSONObject(j)
                        stockItem.uomList.add(
                            UOM().apply {
                                code = stockItemUOMJSON.getString("code")
                                rate = stockItemUOMJSON.getString("rate")
                            }
                        )
                    }
                    val priceJSONArray = stockItemJSON.getJSONArray("prices")
                    for (j in 0 until priceJSONArray.length()) {
                        val priceJSON = priceJSONArray.getJSONObject(j)
                        val price =
                            Price().apply {
                                groupCode = priceJSON.getString("group_code")
                                unitPrice = priceJSON.getString("unit_price")
                            }
                        stockItem.priceList.add(price)
                    }
                    stockItemList.add(stockItem)
                }
                activity.runOnUiThread {
                    // The callback always runs on the UI thread, so it may touch views directly.
                    callback.invoke(stockItemList)
                }
            }
        }
    }
}
