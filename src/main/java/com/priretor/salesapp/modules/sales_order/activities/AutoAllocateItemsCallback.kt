package com.priretor.salesapp.modules.sales_order.activities

import com.priretor.salesapp.profiles.Price
import com.priretor.salesapp.profiles.StockItem
import com.priretor.salesapp.profiles.UOM
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Handles completion of the auto-allocate request. The result code and body are read from the
 * shared Ref holders, not from the Throwable, which is ignored.
 */
internal class AutoAllocateItemsCallback(
    private val result: Ref.IntRef,
    private val activity: ActivityDocumentSalesOrder,
    private val content: Ref.ObjectRef<String>
) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        // -1 and -3 only show the body as a toast, -2 also logs out, and 1 parses items. Any other
        // code does nothing.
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
                // Parsing runs on the calling thread. Only the toast and the item additions are
                // posted to the UI thread.
                val responseJSON = JSONObject(content.element).getJSONObject("response")
                // Items are collected first and added only after the whole response parses. A
                // missing key throws JSONException and none are added.
                val stockItemList = ArrayList<StockItem>()
                val itemJSONArray = responseJSON.getJSONArray("items")
                for (i in 0 until itemJSONArray.length()) {
                    val stockItemJSON = itemJSONArray.getJSONObject(i)
                    val stockItem =
                        StockItem().apply {
                            id = stockItemJSON.getString("id")
                            scanCode = stockItemJSON.getString("scan_code")
                            code = stockItemJSON.getString("code")
                            name = stockItemJSON.getString("name")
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
                            batch = stockItemJSON.getString("batch")
                            unitPrice = stockItemJSON.getString("price")
                            quantity = stockItemJSON.getString("quantity")
                            discountPercentage = "0.00"
                            discountAmount = "0.00"
                            discountPercentage2 = "0.00"
                            totalDiscountAmount = "0.00"
                            totalTaxAmount = "0.00"
                            beforeTaxAmount = "0.00"
                            // Discounts and tax start at zero, so the total is price × quantity
                            // rounded half-up to 2 places, e.g. 12.345 × 2 = 24.690 → "24.69".
                            totalAmount =
                                BigDecimal(unitPrice).multiply(BigDecimal(quantity))
                                    .setScale(2, RoundingMode.HALF_UP).toPlainString()
                            // Only the exact string "YES" enables batch control; any other value,
                            // including "yes", disables it.
                            batchControl = stockItemJSON.getString("batch_control") == "YES"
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
                    // The selected UOM must be one of the item's UOMs; otherwise this throws
                    stockItem.uom = stockItem.uomList.first {
                        it.code == stockItemJSON.getString("uom")
                    }
                    // Quantity in the selected UOM times its rate, unrounded, e.g. 3 × 12 = "36".
                    stockItem.baseQuantity =
                        BigDecimal(stockItem.quantity).multiply(BigDecimal(stockItem.uom.rate))
                            .toPlainString()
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
                // The server message is shown before the items are added.
                activity.runOnUiThread {
                    activity.handlerAlert.setToast(responseJSON.getString("message"))
                    stockItemList.forEach { stockItem -> activity.addStockItem(stockItem, true) }
                }
            }
        }
    }
}
