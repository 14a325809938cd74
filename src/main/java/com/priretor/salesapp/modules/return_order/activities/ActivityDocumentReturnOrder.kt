/*
 * Drives the screen for creating, viewing and uploading a return-order document, with an
 * information tab and a stock-item tab in a ViewPager2. onCreate builds either an empty Document
 * or one passed in the intent, wires up both tab fragments, and routes results from launched
 * screens into the stock-item fragment. The activity keeps the shared state: the document, the
 * selected customer, warehouse and branch, and the preview and printing flags. The fragments read
 * and write that state, and calculateTotals copies their totals back into the document and the
 * footer. The action button validates the document, asks for confirmation and uploads it as JSON.
 * A successful upload switches the screen to preview, refreshes the menu and can start Bluetooth
 * printing.
 */
package com.priretor.salesapp.modules.return_order.activities

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.priretor.salesapp.R
import com.priretor.salesapp.handlers.HandlerApi
import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.main.activities.ActivityWebView
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.main.adapters.ViewPagerAdapter
import com.priretor.salesapp.main.dialogs.DialogGeneric
import com.priretor.salesapp.main.dialogs.DialogPrinter
import com.priretor.salesapp.main.dialogs.DialogQRCode
import com.priretor.salesapp.main.fragments.FragmentSearch
import com.priretor.salesapp.main.fragments.FragmentSettings
import com.priretor.salesapp.modules.return_order.fragments.FragmentInfoReturnOrder
import com.priretor.salesapp.modules.return_order.fragments.FragmentStockItemsReturnOrder
import com.priretor.salesapp.modules.stock_item.fragments.FragmentStockItemList
import com.priretor.salesapp.profiles.Branch
import com.priretor.salesapp.profiles.Customer
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.StockItem
import com.priretor.salesapp.profiles.User
import com.priretor.salesapp.profiles.Warehouse
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ActivityDocumentReturnOrder: BaseActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var viewPagerAdapter: ViewPagerAdapter
    private lateinit var fragmentInfo: FragmentInfoReturnOrder
    /**
     * Stays null until newDocument creates a list, so every menu check reads it with ?. and a null
     * counts as not visible.
     */
    private var fragmentStockItemList: FragmentStockItemList? = null
    /**
     * Public so other screens' code can launch through it. The result handler expects a
     * "stockItem" extra and treats an extra "position" as an edit of that row.
     */
    lateinit var activityLauncher: ActivityResultLauncher<Intent>

    private lateinit var actionButton: MaterialButton

    private lateinit var totalItemText: TextView
    private lateinit var totalTaxText: TextView
    private lateinit var totalDiscountText: TextView
    private lateinit var totalAmountText: TextView

    /**
     * Set only from the intent in onCreate. It also feeds the toolbar title, the stock item list
     * and the print job.
     */
    lateinit var documentType: DocumentType
    lateinit var document: Document
    /**
     * The customer, warehouse and branch are read with !! when building the stock item list, the
     * upload payload and the print job, so they must be set before those steps run.
     */
    var selectedCustomer: Customer? = null
    var selectedWarehouse: Warehouse? = null
    var selectedBranch: Branch? = null

    private lateinit var fragmentStockItems: FragmentStockItemsReturnOrder
    private lateinit var fragmentCustomerSearch: FragmentSearch<Customer>
    /**
     * Public so the fragments can read it. It becomes true when an existing, non-duplicated
     * document is opened or after a successful upload.
     */
    var isPreview: Boolean = false
    /**
     * Blocks the print menu items from starting a second job while one is running. Each exit path
     * of printDocument clears it.
     */
    private var isPrinting: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)

        toolbar = findViewById(R.id.toolbar) // TOOLBAR
        tabLayout = findViewById(R.id.tab_layout) // TAB LAYOUT
        viewPager = findViewById(R.id.viewpager) // VIEW PAGER

        totalItemText = findViewById(R.id.total_item) // TOTAL ITEM TEXT
        totalTaxText = findViewById(R.id.total_tax) // TOTAL TAX TEXT
        totalDiscountText = findViewById(R.id.total_discount) // TOTAL DISCOUNT TEXT
        totalAmountText = findViewById(R.id.total_amount) // TOTAL AMOUNT TEXT

        actionButton = findViewById(R.id.action_button) // ACTION BUTTON

        // The launching intent must carry a DocumentType under "documentType". Without it the cast
        // throws and the activity fails to start.
        documentType = intent.getSerializableExtra("documentType") as DocumentType
        toolbar.title = documentType.camelCaseValue
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.icon_more)
        setSupportActionBar(toolbar)

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // Starts as a blank document of the requested type and is replaced below when the intent
        // carries one.
        document = Document(documentType = documentType)

        if (intent.hasExtra("document")) {
            document = intent.getSerializableExtra("document") as Document
            // A duplicate keeps the items and fields but gets an empty number and is marked as a
            // draft. Because the menu shows print, QR and comment only for a non-empty number,
            // those stay hidden until the draft has a number.
            if (intent.hasExtra("duplicate")) {
                document.number = ""
                document.isDraft = true
            } else {
                // An opened document that is not a duplicate is shown in preview. The action
                // button is still shown at the end of onCreate if that document is a draft.
                actionButton.text = "Upload"
                isPreview = true
            }
        }

        if (intent.hasExtra("customer")) {
            selectedCustomer = intent.getSerializableExtra("customer") as Customer
        }

        viewPagerAdapter = ViewPagerAdapter(fm, lifecycle)

        // The order of these two calls fixes the positions: info at 0 and stock items at 1. The
        // getFragment casts below and every setCurrentItem(0 or 1) call depend on that order.
        viewPagerAdapter.addFragment(FragmentInfoReturnOrder(selectedCustomer), "Information")
        viewPagerAdapter.addFragment(FragmentStockItemsReturnOrder(), "Stock Item(s)")

        viewPagerAdapter.notifyItemRangeInserted(0, 2)

        viewPager.adapter = viewPagerAdapter
        // With only two pages, this limit keeps both fragments alive once created. The activity
        // calls methods on either tab no matter which one is showing.
        viewPager.offscreenPageLimit = 10

        // Runs for each tab when the mediator fills the TabLayout. It labels the tab with the
        // adapter's title for that position.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = viewPagerAdapter.getPageTitle(position)
            viewPager.setCurrentItem(tab.position, true)
        }.attach()

        // Registered in onCreate, so registration happens before the activity is started, as the
        // Activity Result API requires.
        activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                val data = it.data
                // Pops the top back-stack entry, such as the stock item list overlay, before the
                // returned item is applied.
                fm.popBackStack()
                data?.let { resultIntent ->
                    val stockItem = resultIntent.getSerializableExtra("stockItem") as StockItem
                    // The "position" extra is checked with hasExtra, so the default 0 passed to
                    // getIntExtra is never used. A result without it is added as a new row.
                    if (resultIntent.hasExtra("position")) {
                        val position = resultIntent.getIntExtra("position", 0)
                        editStockItem(stockItem, position)
                    } else {
                        addStockItem(stockItem)
                    }
                }
            }
        }

        // Both casts hold only while the addFragment order above stays the same.
        fragmentInfo = viewPagerAdapter.getFragment(0) as FragmentInfoReturnOrder
        fragmentStockItems = viewPagerAdapter.getFragment(1) as FragmentStockItemsReturnOrder

        // The search fragment calls this with the picked row. onBackPressed first removes the
        // search overlay from the back stack, then the customer is stored and shown on the info
        // tab.
        fragmentCustomerSearch = FragmentSearch(Customer::class.java) {
            onBackPressed()
            selectedCustomer = it as Customer
            fragmentInfo.populateCustomer(it)
        }

        actionButton.setOnClickListener {
            // The button is disabled at once so repeated taps cannot open several dialogs or
            // uploads. Each branch that does not upload enables it again. After "YES",
            // uploadDocumentV2 enables it again when the request completes.
            actionButton.isEnabled = false
            if (fragmentInfo.validateInputs()) {
                if (document.stockItems.isNotEmpty()) {
                    // Called before the confirmation dialog, so the info tab's saveDocument has
                    // already run before uploadDocumentV2 builds its payload.
                    fragmentInfo.saveDocument()
                    DialogGeneric(
                        "Upload Document", "Are you sure you want to upload document?", "YES", { dialog, _ ->
                            loading(true)
                            uploadDocumentV2()
                            dialog.dismiss()

                        }, "NO", { dialog, _ ->
                            dialog.dismiss()
                            actionButton.isEnabled = true
                        }
                    ).show(fm, "Dialog Generic")
                } else {
                    // An empty item list sends the user to the stock-item tab (position 1). Failed
                    // input validation goes to the info tab instead.
                    handlerAlert.setToast("No stock item")
                    viewPager.setCurrentItem(1, true)
                    actionButton.isEnabled = true
                }
            } else {
                viewPager.setCurrentItem(0, true)
                actionButton.isEnabled = true
            }
        }

        // Only drafts can be uploaded, so the button is hidden for a document that is already
        // uploaded.
        if (document.isDraft) {
            actionButton.visibility = View.VISIBLE
        } else {
            actionButton.visibility = View.GONE
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Writes each permission with its grant code to the log. The platform passes both arrays
        // in the same order and at the same length.
        permissions.forEachIndexed { index, permission ->
            Log.d("Permissions", "$permission: ${grantResults[index]}")
        }

        // The dialog appears only if at least one permission was denied and the request came with
        // the settings screen's code. OK calls findBluetooth again, and CANCEL only shows an error
        // toast.
        if (PackageManager.PERMISSION_DENIED in grantResults && requestCode == FragmentSettings.PERMISSION_REQUEST_CODE) {
            DialogGeneric(
                "Permission", "Please allow Bluetooth permission to connect to the printer.", "OK", { dialog, _ ->
                    dialog.dismiss()
                    handlerPrint.findBluetooth()
                }, "CANCEL", { dialog, _ ->
                    dialog.dismiss()
                    handlerAlert.setToast("Bluetooth Error")
                }
            ).show(fm, "Dialog Generic")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // When the customer search or stock item list overlay is visible, the toolbar shows only a
        // white Sync icon. Otherwise the document menu is inflated.
        return if (fragmentCustomerSearch.isVisible || fragmentStockItemList?.isVisible == true) {
            menuInflater.inflate(R.menu.toolbar_menu, menu)
            val menuButton = menu.findItem(R.id.action_button)
            menuButton.icon = ContextCompat.getDrawable(this, R.drawable.icon_sync)
            menuButton.title = "Sync"
            menuButton.icon?.setTint(ContextCompat.getColor(this, R.color.white))
            menuButton.isVisible = true
            true
        } else {
            menuInflater.inflate(R.menu.document_menu, menu)
            // On a MenuBuilder, this call makes icons show inside the overflow menu.
            if (menu is MenuBuilder) menu.setOptionalIconsVisible(true)
            menu.findItem(R.id.edit_button).apply { isVisible = false }
            // Comments are offered only for uploaded documents: the number must be non-empty and
            // isDraft false. Print and QR only need a number.
            menu.findItem(R.id.comment_button).apply { isVisible = (document.number.isNotEmpty() && !document.isDraft) }
            menu.findItem(R.id.print_customer_button).apply { isVisible = document.number.isNotEmpty() }
            menu.findItem(R.id.print_button).apply { isVisible = document.number.isNotEmpty() }
            menu.findItem(R.id.qr_code).apply { isVisible = document.number.isNotEmpty() }
            menu.findItem(R.id.use_draft_button).apply { isVisible = false }
            true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_button -> {
                if (fragmentCustomerSearch.isVisible) {
                    fragmentCustomerSearch.loading(true)
                    // Sync needs a network. On success the search list is filled again from the
                    // refreshed data, and the spinner is cleared on both paths.
                    if (handlerApi.isNetworkConnected()) {
                        retrieveCustomerList { ->
                            fragmentCustomerSearch.populate()
                            fragmentCustomerSearch.loading(false)
                            handlerAlert.setToast("Synced")
                        }
                    } else {
                        fragmentCustomerSearch.loading(false)
                        handlerAlert.setToast("No network detected")
                    }
                } else if (fragmentStockItemList?.isVisible == true) {
                    // The stock item list runs its own sync, and this activity shows no spinner or
                    // toast for it.
                    fragmentStockItemList?.sync()
                }
            }

            R.id.comment_button -> {
                val user = handlerFiles.readFile("user", User::class.java)

                val urlStringBuilder = StringBuilder()
                urlStringBuilder.append(getString(R.string.server_url))
                urlStringBuilder.append(getString(R.string.server_api))

                // Builds a query string for the comments web page. The values are appended as they
                // are: company, user id, session token, document number and the enum name of the
                // document type.
                urlStringBuilder.append("comments/?")
                urlStringBuilder.append("company_name=${user.company}")
                urlStringBuilder.append("&user_id=${user.id}")
                urlStringBuilder.append("&session_token=${getFromPreference(getString(R.string.session_token))}")
                urlStringBuilder.append("&document_no=${document.number}")
                urlStringBuilder.append("&document_type=${document.documentType.name}")

                startActivity(Intent(this, ActivityWebView::class.java).putExtra("url", urlStringBuilder.toString()))
            }

            // Both print actions share the same validation and in-progress guard. Only the company
            // copy passes isCompany = true.
            R.id.print_button -> if (validatePrint() && !isPrinting) printDocument(isCompany = true)

            R.id.print_customer_button -> if (validatePrint() && !isPrinting) printDocument()

            R.id.printer_setting_button -> {
                // The printer dialog gets the device's Bluetooth adapter from the system
                // BluetoothManager.
                val manager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
                val adapter = manager.adapter
                DialogPrinter(adapter).show(fm, "Dialog Printer")
            }

            R.id.qr_code -> {
                DialogQRCode(document.number).show(fm, "Dialog QR Code")
            }
        }
        // Every item is also passed to the super call, and its result is returned for all items.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Both wrappers send results from activityLauncher to the stock-item tab, which owns the list.
     */
    private fun addStockItem(stockItem: StockItem) {
        fragmentStockItems.addStockItem(stockItem)
    }

    private fun editStockItem(stockItem: StockItem, position: Int) {
        fragmentStockItems.editStockItem(stockItem, position)
    }

    /**
     * Opens the stock item list as a sliding overlay, but only after the info tab's inputs pass
     * validation. Otherwise it sends the user to that tab.
     */
    fun newDocument() {
        if (fragmentInfo.validateInputs()) {
            // The !! means the customer and warehouse must already be chosen on the info tab. A
            // null throws here.
            fragmentStockItemList = FragmentStockItemList(documentType, selectedCustomer!!, selectedWarehouse!!)
            // The four animations cover enter, exit, pop-enter and pop-exit. addToBackStack lets
            // back, or the popBackStack in the launcher result, remove the overlay.
            fm.beginTransaction().setCustomAnimations(
                R.anim.slide_up,
                R.anim.slide_down,
                R.anim.slide_up,
                R.anim.slide_down
            ).replace(R.id.fragment_container, fragmentStockItemList as Fragment).addToBackStack("Stock Item List")
                .commit()
        } else {
            viewPager.setCurrentItem(0, true)
        }
    }

    /**
     * Shows the same fragmentCustomerSearch instance each time, so its selection callback set in
     * onCreate stays in place.
     */
    fun searchCustomer() {
        fm.beginTransaction().setCustomAnimations(
            R.anim.slide_up,
            R.anim.slide_down,
            R.anim.slide_up,
            R.anim.slide_down
        ).replace(R.id.fragment_container, fragmentCustomerSearch).addToBackStack("Search").commit()
    }

    fun calculateTotals() {
        // Posted to the activity's handler, so the totals are computed after the current message
        // has finished rather than during the caller's own update.
        handler.post {
            // The totals are strings from the stock-item tab. They are stored in the document
            // first, and the same values then fill the footer, so both always match.
            document.totalDiscount = fragmentStockItems.calculateTotalDiscount()
            document.totalAmount = fragmentStockItems.calculateTotalAmount()
            document.totalTaxAmount = fragmentStockItems.calculateTotalTaxAmount()
            document.totalItem = fragmentStockItems.calculateTotalItem()

            totalItemText.text = document.totalItem
            totalTaxText.text = document.totalTaxAmount
            totalDiscountText.text = document.totalDiscount
            totalAmountText.text = document.totalAmount
        }
    }

    /**
     * Stores the document in local SQLite under the return_order tables and then shows the screen
     * in its draft-with-number state. isManualSave chooses between the plain saved toast and the
     * no-network toasts.
     */
    private fun saveDocument(isManualSave: Boolean) {
        actionButton.isEnabled = false

        val args = hashMapOf(
            "customer_code" to selectedCustomer!!.code,
            "table_name" to "return_order",
            "item_table_name" to "return_order_item"
        )

        // A row with the same document number decides between update and create. The args give the
        // customer code and the header and item table names.
        if (handlerSQLite.getData("number = '${document.number}'", "return_order").isNotEmpty()) {
            document.updateSQLite(handlerSQLite, args = args)
            if (!isManualSave) handlerAlert.setToast("No Network Detected\nFail to upload draft")
        } else {
            document.createSQLite(handlerSQLite, args = args)
            if (!isManualSave) handlerAlert.setToast("No Network Detected\nDocument saved as draft")
        }

        if (isManualSave) handlerAlert.setToast("Document saved as draft")

        // Afterward, the number is shown again, the button reads Upload, the menu is rebuilt so
        // number-based items can appear, and the view returns to the info tab.
        fragmentInfo.updateDocumentNumber()
        actionButton.text = "Upload"
        actionButton.visibility = View.VISIBLE
        setSupportActionBar(toolbar)
        invalidateOptionsMenu()
        toolbar.setNavigationOnClickListener { onBackPressed() }
        viewPager.setCurrentItem(0, true)
        actionButton.isEnabled = true
    }

    /**
     * Sends the document and its items as JSON to the return-order upload endpoint, then updates
     * the screen from the server's status. On success it does not read any document number from
     * the reply.
     */
    private fun uploadDocument() {
        actionButton.isEnabled = false

        loading(true)
        val user = handlerFiles.readFile("user", User::class.java)

        val postData = JSONObject()
        postData.put("company", user.company)
        postData.put("user_id", user.id)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))

        val documentContent = JSONObject()
        documentContent.put("document_no", document.number)
        documentContent.put("document_date", document.date)
        documentContent.put("delivery_date", document.deliveryDate)
        documentContent.put("po_no", document.purchaseOrderNumber)
        documentContent.put("remark", document.remark)
        documentContent.put("internal_remark", document.internalRemark)

        documentContent.put("warehouse_id", selectedWarehouse!!.id)
        documentContent.put("warehouse_name", selectedWarehouse!!.name)
        documentContent.put("branch_id", selectedBranch!!.id)
        documentContent.put("branch_name", selectedBranch!!.name)

        documentContent.put("customer_id", selectedCustomer!!.id)
        documentContent.put("customer_code", selectedCustomer!!.code)
        documentContent.put("customer_name", selectedCustomer!!.nameDeliveryTo)
        documentContent.put("customer_address", selectedCustomer!!.addressDeliveryTo)
        documentContent.put("customer_name_bill_to", selectedCustomer!!.nameBillTo)
        documentContent.put("customer_address_bill_to", selectedCustomer!!.addressBillTo)
        documentContent.put("customer_contact", selectedCustomer!!.telephone)

        documentContent.put("site_id", document.site.id)
        documentContent.put("site_code", document.site.code)
        documentContent.put("site_name", document.site.name)
        documentContent.put("site_address", document.site.address)

        documentContent.put("total_discount", document.totalDiscount)
        documentContent.put("total_quantity", document.totalItem)
        documentContent.put("total_tax_amount", document.totalTaxAmount)
        documentContent.put("total_amount", document.totalAmount)

        val itemContent = JSONArray()
        document.stockItems.forEach { stockItem ->
            val itemJSON = JSONObject()
            itemJSON.put("stock_id", stockItem.id)
            itemJSON.put("stock_code", stockItem.code)
            itemJSON.put("stock_name", stockItem.name)
            itemJSON.put("scan_code", stockItem.scanCode)
            itemJSON.put("vendor_code", stockItem.vendorCode)
            itemJSON.put("vendor_name", stockItem.vendorName)
            itemJSON.put("brand_code", stockItem.brandCode)
            itemJSON.put("brand_name", stockItem.brandName)
            itemJSON.put("category_code", stockItem.categoryCode)
            itemJSON.put("category_name", stockItem.categoryName)
            itemJSON.put("batch", stockItem.batch)
            itemJSON.put("expiry_date", stockItem.expiryDate)
            itemJSON.put("reason", stockItem.reason)
            itemJSON.put("uom", stockItem.uom.code)
            itemJSON.put("base_uom", stockItem.baseUOM)
            itemJSON.put("uom_conversion", stockItem.uom.rate)
            itemJSON.put("quantity", stockItem.quantity)
            itemJSON.put("base_quantity", stockItem.baseQuantity)
            itemJSON.put("tax_code", stockItem.taxCode)
            itemJSON.put("unit_price", stockItem.unitPrice)
            itemJSON.put("discount_percentage", stockItem.discountPercentage)
            itemJSON.put("discount_amount", stockItem.discountAmount)
            itemJSON.put("discount_percentage_2", stockItem.discountPercentage2)
            itemJSON.put("total_discount", stockItem.totalDiscountAmount)
            itemJSON.put("tax_percentage", stockItem.taxPercentage)
            itemJSON.put("tax_amount", stockItem.totalTaxAmount)
            itemJSON.put("before_tax_amount", stockItem.beforeTaxAmount)
            itemJSON.put("total_amount", stockItem.totalAmount)

            itemContent.put(itemJSON)
        }

        documentContent.put("items", itemContent)
        postData.put("document_content", documentContent)

        // result and content are written on the IO dispatcher and read in the completion handler.
        // If httpPost throws, they keep -1 and an empty string.
        var result = -1
        var content = ""
        lifecycleScope.launch(Dispatchers.IO) {
            val resultData = handlerApi.httpPost("sales/upload_ro.php", postData)
            result = resultData.first
            content = resultData.second
        }.invokeOnCompletion {
            runOnUiThread {
                when (result) {

                    HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> {
                        handlerAlert.setToast(content)
                    }

                    HandlerApi.RESULT_SUCCESS -> {
                        // A successful HTTP result must hold an "upload" object with "status" and
                        // "message". Anything else makes the JSON calls throw on the UI thread.
                        val jsonObject = JSONObject(content).getJSONObject("upload")
                        val messageStatus = jsonObject.getString("status")
                        val message = jsonObject.getString("message")

                        if (messageStatus == "YES") {
                            document.isDraft = false
                            fragmentInfo.updateDocumentNumber()
                            actionButton.visibility = View.GONE
                            isPreview = true
                            fragmentInfo.setPreview()
                            fragmentStockItems.setPreview()
                            setSupportActionBar(toolbar)
                            invalidateOptionsMenu()
                            toolbar.setNavigationOnClickListener { onBackPressed() }
                        }

                        viewPager.setCurrentItem(0, true)
                        handlerAlert.setToast(message)
                        // Printing starts only if the return_document_printing preference is "YES"
                        // and the upload was accepted. In that case printDocument, not this
                        // branch, clears the spinner later.
                        if ((getFromPreference("return_document_printing") == "YES") && messageStatus == "YES") {
                            printDocument()
                        } else loading(false)
                    }

                    HandlerApi.RESULT_EXPIRED -> { // LOG OUT
                        handlerAlert.setToast(content)
                        logout(true)
                    }
                }

                // Clears the spinner for the error, no-network and expired branches and for any
                // other code. The success branch handles its own spinner above.
                if (result != HandlerApi.RESULT_SUCCESS) loading(false)

                actionButton.isEnabled = true
            }
        }
    }

    /**
     * Called from the upload confirmation dialog. It posts the same JSON shape to the same
     * endpoint and, on success, also takes the server's document_no and sets RESULT_OK.
     */
    private fun uploadDocumentV2() {
        // Called again here even though the click handler already disabled the button. It is
        // enabled again at the end of the UI-thread block whatever the result.
        actionButton.isEnabled = false

        loading(true)
        val user = handlerFiles.readFile("user", User::class.java)

        val postData = JSONObject()
        postData.put("company", user.company)
        postData.put("user_id", user.id)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))

        val documentContent = JSONObject()
        documentContent.put("document_no", document.number)
        documentContent.put("document_date", document.date)
        documentContent.put("delivery_date", document.deliveryDate)
        documentContent.put("po_no", document.purchaseOrderNumber)
        documentContent.put("remark", document.remark)
        documentContent.put("internal_remark", document.internalRemark)

        // The warehouse, branch and customer are read with !!, so a document missing any of them
        // throws here before the request is sent.
        documentContent.put("warehouse_id", selectedWarehouse!!.id)
        documentContent.put("warehouse_name", selectedWarehouse!!.name)
        documentContent.put("branch_id", selectedBranch!!.id)
        documentContent.put("branch_name", selectedBranch!!.name)

        documentContent.put("customer_id", selectedCustomer!!.id)
        documentContent.put("customer_code", selectedCustomer!!.code)
        documentContent.put("customer_name", selectedCustomer!!.nameDeliveryTo)
        documentContent.put("customer_address", selectedCustomer!!.addressDeliveryTo)
        documentContent.put("customer_name_bill_to", selectedCustomer!!.nameBillTo)
        documentContent.put("customer_address_bill_to", selectedCustomer!!.addressBillTo)
        documentContent.put("customer_contact", selectedCustomer!!.telephone)

        documentContent.put("site_id", document.site.id)
        documentContent.put("site_code", document.site.code)
        documentContent.put("site_name", document.site.name)
        documentContent.put("site_address", document.site.address)

        documentContent.put("total_discount", document.totalDiscount)
        documentContent.put("total_quantity", document.totalItem)
        documentContent.put("total_tax_amount", document.totalTaxAmount)
        documentContent.put("total_amount", document.totalAmount)

        val itemContent = JSONArray()
        // Each item becomes one JSON object. UOM code and rate come from stockItem.uom, and
        // tax_amount is sent from the item's totalTaxAmount.
        document.stockItems.forEach { stockItem ->
            val itemJSON = JSONObject()
            itemJSON.put("stock_id", stockItem.id)
            itemJSON.put("stock_code", stockItem.code)
            itemJSON.put("stock_name", stockItem.name)
            itemJSON.put("scan_code", stockItem.scanCode)
            itemJSON.put("vendor_code", stockItem.vendorCode)
            itemJSON.put("vendor_name", stockItem.vendorName)
            itemJSON.put("brand_code", stockItem.brandCode)
            itemJSON.put("brand_name", stockItem.brandName)
            itemJSON.put("category_code", stockItem.categoryCode)
            itemJSON.put("category_name", stockItem.categoryName)
            itemJSON.put("batch", stockItem.batch)
            itemJSON.put("expiry_date", stockItem.expiryDate)
            itemJSON.put("reason", stockItem.reason)
            itemJSON.put("uom", stockItem.uom.code)
            itemJSON.put("base_uom", stockItem.baseUOM)
            itemJSON.put("uom_conversion", stockItem.uom.rate)
            itemJSON.put("quantity", stockItem.quantity)
            itemJSON.put("base_quantity", stockItem.baseQuantity)
            itemJSON.put("tax_code", stockItem.taxCode)
            itemJSON.put("unit_price", stockItem.unitPrice)
            itemJSON.put("discount_percentage", stockItem.discountPercentage)
            itemJSON.put("discount_amount", stockItem.discountAmount)
            itemJSON.put("discount_percentage_2", stockItem.discountPercentage2)
            itemJSON.put("total_discount", stockItem.totalDiscountAmount)
            itemJSON.put("tax_percentage", stockItem.taxPercentage)
            itemJSON.put("tax_amount", stockItem.totalTaxAmount)
            itemJSON.put("before_tax_amount", stockItem.beforeTaxAmount)
            itemJSON.put("total_amount", stockItem.totalAmount)

            itemContent.put(itemJSON)
        }

        documentContent.put("items", itemContent)
        postData.put("document_content", documentContent)

        // Same pattern as above: the IO block fills these and the completion handler reads them,
        // with -1 and an empty string left if httpPost throws.
        var result = -1
        var content = ""
        lifecycleScope.launch(Dispatchers.IO) {
            val resultData = handlerApi.httpPost("sales/upload_ro.php", postData)
            result = resultData.first
            content = resultData.second
        }.invokeOnCompletion {
            runOnUiThread {
                when (result) {

                    HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> {
                        handlerAlert.setToast(content)
                    }

                    HandlerApi.RESULT_SUCCESS -> {
                        val jsonObject = JSONObject(content).getJSONObject("upload")
                        val messageStatus = jsonObject.getString("status")
                        val message = jsonObject.getString("message")

                        if (messageStatus == "YES") {
                            document.isDraft = false
                            // The number from the server replaces the local one before
                            // updateDocumentNumber shows it, so comment, print and QR use the
                            // server's number.
                            document.number = jsonObject.getString("document_no")
                            // RESULT_OK lets the launching customer screen reload its lists.
                            setResult(Activity.RESULT_OK)
                            fragmentInfo.updateDocumentNumber()
                            actionButton.visibility = View.GONE
                            isPreview = true
                            // Both tabs switch to preview and the menu is rebuilt. With isDraft
                            // false and a number present, onCreateOptionsMenu now shows the
                            // comment item.
                            fragmentInfo.setPreview()
                            fragmentStockItems.setPreview()
                            setSupportActionBar(toolbar)
                            invalidateOptionsMenu()
                            toolbar.setNavigationOnClickListener { onBackPressed() }
                        }

                        viewPager.setCurrentItem(0, true)
                        handlerAlert.setToast(message)
                        // Auto-print after an accepted upload uses the customer copy, because
                        // isCompany keeps its false default.
                        if ((getFromPreference("return_document_printing") == "YES") && messageStatus == "YES") {
                            printDocument()
                        } else loading(false)
                    }

                    HandlerApi.RESULT_EXPIRED -> { // LOG OUT
                        handlerAlert.setToast(content)
                        logout(true)
                    }
                }

                // Every result except success clears the spinner here. Success either clears it in
                // the else above or leaves it to printDocument.
                if (result != HandlerApi.RESULT_SUCCESS) loading(false)

                actionButton.isEnabled = true
            }
        }
    }

    /**
     * Adds one to a decimal counter string, for example "3" becomes "4". A non-numeric string
     * throws NumberFormatException.
     */
    private fun increment(s: String): String {
        return (s.toInt() + 1).toString()
    }

    /**
     * Marks a print as running, shows the spinner, and sends the document to the Bluetooth printer
     * on an IO coroutine. isCompany chooses between the company copy and the customer copy.
     */
    private fun printDocument(isCompany: Boolean = false) {
        isPrinting = true
        loading(true)
        fragmentInfo.saveDocument()

        // The totals are taken from the footer text, so the printout shows exactly what the screen
        // shows, even if calculateTotals has not run since.
        document.totalAmount = totalAmountText.text.toString()
        document.totalItem = totalItemText.text.toString()
        document.totalDiscount = totalDiscountText.text.toString()
        document.totalTaxAmount = totalTaxText.text.toString()

        try {
            handlerPrint.findBluetooth()
            // The print job runs off the main thread. On both success and failure it clears
            // isPrinting and then clears the spinner on the UI thread.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    handlerPrint.initPrintDocument(
                        document,
                        documentType,
                        selectedCustomer!!,
                        handlerFiles.readFile("user", User::class.java),
                        isCompany
                    )
                    isPrinting = false
                    runOnUiThread {
                        loading(false)
                    }
                } catch (e: Exception) {
                    isPrinting = false
                    e.printStackTrace()
                    runOnUiThread {
                        handlerAlert.setToast("Printing Error - ${e.message}")
                        loading(false)
                    }
                }
            }
        } catch (e: Exception) {
            isPrinting = false
            e.printStackTrace()
            handlerAlert.setToast("Printing Error - ${e.message}")
            loading(false)
        }
    }

    /**
     * Checks in the same order as the upload button: info inputs first, then a non-empty item
     * list, with a toast only for the empty list.
     */
    private fun validatePrint(): Boolean {
        var validated = fragmentInfo.validateInputs()
        if (validated && document.stockItems.isEmpty()) {
            validated = false
            handlerAlert.setToast("No stock item")
        }

        return validated
    }

    /**
     * Builds a number of the form userCode-customerCode-date-N from a per-customer running_number
     * row. N restarts at 1 on a new date.
     */
    private fun generateDocumentNumber() {
        val user = handlerFiles.readFile("user", User::class.java)
        // Looks up the counter row for this customer. The date uses the device locale in
        // yyyy-MM-dd form.
        val result = handlerSQLite.getData("customer_code = '${selectedCustomer!!.code}'", "running_number")
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().time)

        // A customer with no row gets one with return_order "1" and sales_order "0", and the
        // document takes suffix 1.
        if (result.isEmpty()) {
            val dataValue = hashMapOf("customer_code" to selectedCustomer!!.code, "sales_order" to "0", "return_order" to "1", "date" to date)
            handlerSQLite.insertData(dataValue, "running_number")
            document.number = user.code + "-" + selectedCustomer!!.code + "-" + date + "-1"
        } else {
            val dataValue = result.first()
            var runningNumber = "1"
            // Example: if the stored date equals today and return_order is "3", the suffix becomes
            // 4. If the stored date is older, the suffix resets to 1. Either way, the row is
            // written back with the new counter and today's date.
            if (dataValue["date"] == date) {
                runningNumber = increment(dataValue["return_order"]!!)
            }
            document.number = user.code + "-" + selectedCustomer!!.code + "-" + date + "-" + runningNumber
            dataValue["return_order"] = runningNumber
            dataValue["date"] = date
            handlerSQLite.updateData(dataValue, "running_number", "customer_code = ?", arrayOf(selectedCustomer!!.code))
        }
    }
}
