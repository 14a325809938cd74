/*
 * Edits one stock line of a sales or return document. The item, document type and optional
 * position and draft flag arrive as intent extras and fill the form. Edits to price, quantity or
 * discounts recompute the displayed totals. The action button writes the form back into the same
 * StockItem and returns it with RESULT_OK. Text watchers are attached only after the fields are
 * filled, so opening the screen shows the item's stored totals until the user changes something.
 */
package com.priretor.salesapp.modules.stock_item.activities

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.TextView
import com.priretor.salesapp.R
import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.profiles.Reason
import com.priretor.salesapp.profiles.StockItem
import com.priretor.salesapp.views.MaterialDropdown
import com.priretor.salesapp.views.MaterialEditText
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import java.math.BigDecimal
import java.math.RoundingMode

class ActivityStockItem : BaseActivity() {

    /**
     * Loaded from the "stockItem" extra and changed in place on save; the same object goes back in
     * the result intent.
     */
    private lateinit var stockItem: StockItem
    /**
     * -1 marks a new line; any other value is echoed back as "position" so the caller knows which
     * existing line to replace.
     */
    private var position: Int = -1
    /**
     * Stays true unless the caller sends "isDraft"; false makes the form read-only and hides the
     * action button.
     */
    private var isDraft: Boolean = true
    /**
     * Chooses which fields are shown and which checks validateInputs runs: SALES_ORDER versus any
     * other type, with RETURN_ORDER adding reason and batch checks.
     */
    lateinit var documentType: DocumentType

    private lateinit var toolbar: MaterialToolbar
    private lateinit var stockCodeText: MaterialEditText
    private lateinit var stockNameText: MaterialEditText
    private lateinit var batchText: MaterialEditText
    private lateinit var expiryDateText: MaterialEditText
    private lateinit var uomText: MaterialDropdown
    private lateinit var unitPriceText: MaterialEditText
    private lateinit var reasonCodeText: MaterialDropdown
    private lateinit var quantityText: MaterialEditText
    private lateinit var discount1Text: MaterialEditText
    private lateinit var discountAmountText: MaterialEditText
    private lateinit var discount2Text: MaterialEditText
    private lateinit var taxCodeText: MaterialEditText
    private lateinit var taxPercentageText: MaterialEditText
    private lateinit var totalDiscountText: TextView
    private lateinit var beforeTaxAmountText: TextView
    private lateinit var taxAmountText: TextView
    private lateinit var totalAmountText: TextView
    private lateinit var actionButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_item)

        toolbar = findViewById(R.id.toolbar)

        stockCodeText = findViewById(R.id.stock_code)
        stockNameText = findViewById(R.id.stock_name)
        batchText = findViewById(R.id.batch)
        expiryDateText = findViewById(R.id.expiry_date)
        uomText = findViewById(R.id.unit_of_measurement)
        unitPriceText = findViewById(R.id.unit_price)
        reasonCodeText = findViewById(R.id.reason_code)
        quantityText = findViewById(R.id.quantity)
        discount1Text = findViewById(R.id.discount_1)
        discountAmountText = findViewById(R.id.discount_amount)
        discount2Text = findViewById(R.id.discount_2)
        taxCodeText = findViewById(R.id.tax_code)
        taxPercentageText = findViewById(R.id.tax_percentage)
        totalDiscountText = findViewById(R.id.total_disc_amt)
        beforeTaxAmountText = findViewById(R.id.before_tax_amt)
        taxAmountText = findViewById(R.id.tax_amt)
        totalAmountText = findViewById(R.id.total_amt)
        actionButton = findViewById(R.id.action_button)

        // An absent or mistyped extra makes these casts throw, so callers must always send both
        // "stockItem" and "documentType".
        stockItem = intent.getSerializableExtra("stockItem") as StockItem
        documentType = intent.getSerializableExtra("documentType") as DocumentType

        if (intent.hasExtra("position")) {
            position = intent.getIntExtra("position", -1)
            actionButton.text = "Edit"
        }

        if (intent.hasExtra("isDraft")) {
            isDraft = intent.getBooleanExtra("isDraft", true)
        }

        stockCodeText.setText(stockItem.code)
        stockNameText.setText(stockItem.name)

        batchText.setText(stockItem.batch)
        expiryDateText.setText(stockItem.expiryDate)

        reasonCodeText.setText(stockItem.reason)

        // Shows the unit as "CODE [rate]", with trailing zeros removed from the rate; for example,
        // code "BOX" with rate "12.000" shows "BOX [12]". An empty code is shown as-is, with no
        // brackets.
        uomText.setText(
            if (stockItem.uom.code != "")
                "${stockItem.uom.code} [${BigDecimal(stockItem.uom.rate).stripTrailingZeros().toPlainString()}]"
            else stockItem.uom.code
        )

        unitPriceText.setText(stockItem.unitPrice)
        quantityText.setText(stockItem.quantity)

        // A stored "0.00" is shown blank so the hint is visible; on save a blank field is turned
        // back into "0.00".
        discount1Text.setText(if (stockItem.discountPercentage == "0.00") "" else stockItem.discountPercentage)
        discountAmountText.setText(if (stockItem.discountAmount == "0.00") "" else stockItem.discountAmount)
        discount2Text.setText(if (stockItem.discountPercentage2 == "0.00") "" else stockItem.discountPercentage2)

        taxCodeText.setText(stockItem.taxCode)
        // Empty stored values are shown as "0.00" instead of a blank total.
        taxPercentageText.setText(stockItem.taxPercentage.ifEmpty { "0.00" })
        totalDiscountText.text = stockItem.totalDiscountAmount.ifEmpty { "0.00" }
        beforeTaxAmountText.text = stockItem.beforeTaxAmount.ifEmpty { "0.00" }
        taxAmountText.text = stockItem.totalTaxAmount.ifEmpty { "0.00" }
        totalAmountText.text = stockItem.totalAmount.ifEmpty { "0.00" }

        // Load the reason list
        val reasonList = handlerFiles.readFileList("reason", Reason::class.java)
        // The dropdown lists reason names only, and the chosen name itself is what gets saved into
        // stockItem.reason.
        reasonCodeText.setDropdownList(reasonList.map { reason -> reason.name } as ArrayList<String>)

        // Populate the dropdown with UOM options
        val uomList = stockItem.uomList.map { uom ->
            "${uom.code}${if (uom.code != "") " [${BigDecimal(uom.rate).stripTrailingZeros().toPlainString()}]" else ""}"
        }
        // These labels use the same "CODE [rate]" format as the field text, which the lookups
        // below rely on to recover the code.
        uomText.setDropdownList(uomList as ArrayList<String>)

        // The chosen unit is found by code: text ending in ']' is cut at the first space ("BOX
        // [12]" gives "BOX"), otherwise the whole text is used. The first call throws if no unit
        // matches. The price then becomes baseUnitPrice × rate at two decimals; for example, 2.50
        // × 12 gives "30.00".
        uomText.setOnItemClickListener { parent, view, position, id ->
            val selectedUom = stockItem.uomList.first { uom ->
                uom.code == if (uomText.text.endsWith(']')) {
                    uomText.text.split(' ').first()
                } else {
                    uomText.text
                }
            }

            // Update the displayed unit price
            unitPriceText.setText(
                String.format(
                    "%.2f",
                    stockItem.baseUnitPrice.toDouble() * selectedUom.rate.toDouble()
                )
            )

            calculateTotals() // Recalculate totals based on new UOM
        }

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // Registered only after every field has been filled, so the setText calls above never
        // trigger a recalculation.
        initOnTextChanges()

        actionButton.setOnClickListener {

            // Nothing is copied or returned unless validation passes; the screen stays open with
            // its field errors shown.
            if (validateInputs()) {
                stockItem.code = stockCodeText.text
                stockItem.name = stockNameText.text

                stockItem.batch = batchText.text
                stockItem.expiryDate = expiryDateText.text

                stockItem.reason = reasonCodeText.text

                // Resolves the unit from the field text in the same way as the dropdown listener,
                // so the saved uom always comes from uomList.
                stockItem.uom = stockItem.uomList.first { uom ->
                    uom.code == if (uomText.text.endsWith(']')) {
                        uomText.text.split(' ').first()
                    } else {
                        uomText.text
                    }
                }

                stockItem.unitPrice = unitPriceText.text
                // baseQuantity is quantity × unit rate, kept unrounded; for example, quantity 3 at
                // rate 12 gives "36".
                stockItem.quantity = quantityText.text.checkLeadingZero()
                stockItem.baseQuantity =
                    BigDecimal(stockItem.quantity).multiply(BigDecimal(stockItem.uom.rate))
                        .toPlainString()
                // Blank discounts are saved as "0.00", and a lone "." becomes "0.".
                stockItem.discountPercentage = discount1Text.text.ifEmpty { "0.00" }
                    .checkLeadingZero()
                stockItem.discountAmount = discountAmountText.text.ifEmpty { "0.00" }
                    .checkLeadingZero()
                stockItem.discountPercentage2 = discount2Text.text.ifEmpty { "0.00" }
                    .checkLeadingZero()

                stockItem.taxCode = taxCodeText.text
                stockItem.taxPercentage = taxPercentageText.text
                // Totals are saved as the displayed text. That is the last calculateTotals output,
                // or the values loaded at start if nothing was edited.
                stockItem.totalDiscountAmount = totalDiscountText.text.toString()
                stockItem.beforeTaxAmount = beforeTaxAmountText.text.toString()
                stockItem.totalTaxAmount = taxAmountText.text.toString()
                stockItem.totalAmount = totalAmountText.text.toString()

                val resultIntent = Intent().apply {
                    putExtra("stockItem", stockItem)
                    if (position != -1) putExtra("position", position)
                }

                // Sets the result before leaving, so the caller receives the updated item when
                // this screen closes.
                setResult(RESULT_OK, resultIntent)
                onBackPressed()
            }

        }

        // For non-drafts, every editable input is turned off and the button is hidden, so the item
        // can only be viewed.
        batchText.setEnable(isDraft)
        expiryDateText.setEnable(isDraft)
        reasonCodeText.setEnable(isDraft)
        uomText.setEnable(isDraft)
        unitPriceText.setEnable(isDraft)
        quantityText.setEnable(isDraft)
        discount1Text.setEnable(isDraft)
        discountAmountText.setEnable(isDraft)
        discount2Text.setEnable(isDraft)

        actionButton.visibility = if (isDraft) View.VISIBLE else View.GONE

        // The second discount starts hidden when it is empty; calculateTotals later shows it only
        // while the first discount is non-zero.
        discount2Text.visibility =
            if (discount2Text.text.isEmpty()) View.GONE else View.VISIBLE

        // Sales orders lock batch, hide reason and expiry, and give the price no input type. Other
        // types make batch editable only for batch-controlled items, which overrides the isDraft
        // setting above, hide discount 1 and the flat discount, and allow signed decimal prices.
        if (documentType == DocumentType.SALES_ORDER) {
            batchText.setEnable(false)
            reasonCodeText.visibility = View.GONE
            expiryDateText.visibility = View.GONE
            unitPriceText.setInputType(InputType.TYPE_NULL)
        } else {
            batchText.setEnable(stockItem.batchControl)
            discount1Text.visibility = View.GONE
            discountAmountText.visibility = View.GONE
            unitPriceText.setInputType(
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED)
        }
    }

    /**
     * Any change to these five fields reruns the whole calculation; tax code and tax percentage
     * are not watched.
     */
    private fun initOnTextChanges() {
        unitPriceText.doOnTextChange { text, start, before, count ->
            calculateTotals()
        }
        quantityText.doOnTextChange { text, start, before, count ->
            calculateTotals()
        }

        discount1Text.doOnTextChange { text, start, before, count ->
            calculateTotals()
        }

        discountAmountText.doOnTextChange { text, start, before, count ->
            calculateTotals()
        }

        discount2Text.doOnTextChange { text, start, before, count ->
            calculateTotals()
        }
    }

    /**
     * Rebuilds every total from the current field text and writes it to the four total views. Each
     * step's inputs and results are logged under the "Calculation" tag.
     */
    private fun calculateTotals() {
        // An empty field or a lone "." counts as zero, so a half-typed number does not fail to
        // parse.
        var quantity = quantityText.text.run {
            when (this) {
                "." -> {
                    "0"
                }

                else -> {
                    this.ifEmpty { "0" }
                }
            }
        }.toBigDecimal()

        // Percent fields are turned into fractions; for example, 10 becomes 0.1. Dividing by 100
        // always ends, so no rounding mode is needed.
        var discount1 = discount1Text.text.run {
            when (this) {
                "." -> {
                    "0"
                }

                else -> {
                    this.ifEmpty { "0" }
                }
            }
        }.toBigDecimal().divide(BigDecimal("100"))

        var discountAmount = discountAmountText.text.run {
            when (this) {
                "." -> {
                    "0"
                }

                else -> {
                    this.ifEmpty { "0" }
                }
            }
        }.toBigDecimal()

        var discount2 = discount2Text.text.run {
            when (this) {
                "." -> {
                    "0"
                }

                else -> {
                    this.ifEmpty { "0" }
                }
            }
        }.toBigDecimal().divide(BigDecimal("100"))

        // Unit price text that cannot be parsed counts as zero.
        val unitPrice = unitPriceText.text.toBigDecimalOrNull() ?: BigDecimal.ZERO

        val taxPercentage = taxPercentageText.text.ifEmpty { "0" }.toBigDecimal()
            .divide(BigDecimal("100"))

        var totalDiscountAmount = BigDecimal.ZERO
        var totalAmount = BigDecimal.ZERO
        var discountAmount1 = BigDecimal.ZERO
        var discountAmount2 = BigDecimal.ZERO

        Log.d("Calculation", "````````````````````````````````````````````")

        Log.d("Calculation", "Quantity: ${quantity.toPlainString()}")
        Log.d("Calculation", "Discount 1: ${discount1.toPlainString()}")
        Log.d("Calculation", "Discount Amount: ${discountAmount.toPlainString()}")
        Log.d("Calculation", "Discount 2: ${discount2.toPlainString()}")
        Log.d("Calculation", "Unit Price: ${unitPrice.toPlainString()}")
        Log.d("Calculation", "Tax Percentage: ${taxPercentage.toPlainString()}")
        Log.d("Calculation", "Total Discount Amount: ${totalDiscountAmount.toPlainString()}")
        Log.d("Calculation", "Total Amount: ${totalAmount.toPlainString()}")

        // Gross amount is price × quantity, rounded half-up to cents; for example, 10.125 × 1
        // gives 10.13. It stays zero when quantity is zero.
        if (quantity != BigDecimal.ZERO) {
            totalAmount = unitPrice.multiply(quantity).setScale(2, RoundingMode.HALF_UP)
            Log.d("Calculation", "Pre Stage ==================================")
            Log.d(
                "Calculation",
                "Total Amount Rounded Off: ${unitPrice.toPlainString()} * ${quantity.toPlainString()} = ${totalAmount.toPlainString()}"
            )
        }

        // The second discount only stacks on the first one. When discount 1 is zero, discount 2 is
        // forced to zero, hidden and cleared.
        if (discount1.signum() != 0) {
            discountAmount1 = discount1.multiply(totalAmount)
            discount2Text.visibility = View.VISIBLE
            Log.d("Calculation", "Stage 1 ====================================")
            Log.d(
                "Calculation",
                "Discount Amount 1: ${discount1.toPlainString()} * ${totalAmount.toPlainString()} = ${discountAmount1.toPlainString()}"
            )
        } else {
            discount2 = BigDecimal.ZERO
            discount2Text.visibility = View.GONE

            if (discount2Text.text.isNotEmpty()) {
                discount2Text.setText("")
            }
        }
        // Discount 2 applies to what is left after discount 1 and the flat amount. For example,
        // price 50 × quantity 2 gives 100.00; 10% leaves 90, and a flat 5 leaves 85. A further 10%
        // gives 8.5, for a total discount of 23.50.
        var discountedAmount = totalAmount.subtract(discountAmount1).subtract(discountAmount)

        Log.d("Calculation", "Stage 2 ====================================")
        Log.d("Calculation", "Discounted Amount: ${discountedAmount.toPlainString()}")

        if (discount2 != BigDecimal.ZERO) {
            discountAmount2 = discount2.multiply(discountedAmount)
            Log.d("Calculation", "Stage 3 ====================================")
            Log.d(
                "Calculation",
                "Discount Amount 2: ${discount2.toPlainString()} * ${discountedAmount.toPlainString()} = ${discountAmount2.toPlainString()}"
            )
        }
        // The three discounts are added unrounded and rounded to cents once here.
        totalDiscountAmount =
            discountAmount1.add(discountAmount).add(discountAmount2)
                .setScale(2, RoundingMode.HALF_UP)
        totalDiscountText.text = totalDiscountAmount.toPlainString()
        Log.d(
            "Calculation",
            "Total Discount Amount Rounded Off: ${discountAmount1.toPlainString()} + ${discountAmount.toPlainString()} + ${discountAmount2.toPlainString()} = ${totalDiscountAmount}"
        )

        // Calculate Total Amount after Discount == No Tax Amount
        val beforeTaxAmount =
            totalAmount.subtract(totalDiscountAmount).setScale(2, RoundingMode.HALF_UP)
        // Continuing the example, 100.00 − 23.50 gives 76.50 before tax.
        beforeTaxAmountText.text = beforeTaxAmount.toPlainString()
        Log.d(
            "Calculation",
            "Before Tax Amount Rounded Off: ${totalAmount.toPlainString()} - ${totalDiscountAmount.toPlainString()} = ${beforeTaxAmount}"
        )

        // Calculate Total Tax Amount
        val totalTaxAmount =
            beforeTaxAmount.multiply(taxPercentage).setScale(2, RoundingMode.HALF_UP)
        // Tax is charged on the discounted amount; at 6%, 76.50 gives 4.59.
        taxAmountText.text = totalTaxAmount.toPlainString()
        Log.d(
            "Calculation",
            "Total Tax Amount Rounded Off: ${beforeTaxAmount.toPlainString()} * ${taxPercentage.toPlainString()} = ${totalTaxAmount}"
        )

        // Calculate Total Amount after Tax == Final Amount
        val finalAmount =
            beforeTaxAmount.add(totalTaxAmount).setScale(2, RoundingMode.HALF_UP)
        // The final amount is net plus tax; in the example, 76.50 + 4.59 gives 81.09.
        totalAmountText.text = finalAmount.toPlainString()
        Log.d(
            "Calculation",
            "Total Amount Rounded Off: ${beforeTaxAmount.toPlainString()} + ${totalTaxAmount.toPlainString()} = ${finalAmount}"
        )
        Log.d("Calculation", "````````````````````````````````````````````")
    }

    /**
     * Runs every check, so several fields can show errors at once, and returns false if any check
     * failed.
     */
    private fun validateInputs(): Boolean {
        var isValid = true

        // Only return orders need a reason and, for batch-controlled items, a batch.
        if (documentType == DocumentType.RETURN_ORDER) {
            if (reasonCodeText.text.isEmpty()) {
                reasonCodeText.setError("Please select a reason")
                isValid = false
            }

            if (stockItem.batchControl) {
                if (batchText.text.isEmpty()) {
                    batchText.setError("Please select a batch date")
                    isValid = false
                }
            }
        }

        if (quantityText.text.isEmpty()) {
            quantityText.setError("Please enter quantity")
            isValid = false
        }

        if (quantityText.text.isNotEmpty()) {
            // A lone "." is turned into "0." before parsing, so it is treated as zero and
            // rejected.
            if (BigDecimal(quantityText.text.checkLeadingZero()).signum() == 0) {
                quantityText.setError("Please enter quantity greater than 0")
                isValid = false
            }
        }

        return isValid
    }

    // Turns a lone "." into "0." so it can be parsed as a number
    private fun String.checkLeadingZero(): String {
        // Any other text, including an empty string or ".5", is returned unchanged.
        var mString = this
        if (mString.length == 1) {
            if (mString == ".") {
                mString = mString.padStart(mString.length + 1, '0')
            }
        }

        return mString
    }
}
