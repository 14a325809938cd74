/*
 * Runs the sales order screen. A two-page pager holds an information fragment and a stock item
 * fragment, and a footer shows totals that this activity gets from the stock item fragment. The
 * action button checks the inputs and then either saves a draft on the server or uploads the final
 * order through uploadDocumentV2. The server's reply sets the document's id and number, and a
 * final upload switches both pages to preview. Repricing, auto allocation, uploading and printing
 * each do their network or printer work on an IO coroutine and then apply the result on the UI
 * thread. The customer search and stock item list overlays hand their choices back through a
 * callback, the result launcher or autoAllocateItems.
 */
package com.priretor.salesapp.modules.sales_order.activities

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.DialogInterface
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
import com.priretor.salesapp.main.dialogs.DialogSaveDocument
import com.priretor.salesapp.main.fragments.FragmentSearch
import com.priretor.salesapp.main.fragments.FragmentSettings
import com.priretor.salesapp.modules.draft_order.activities.ActivityDocumentDraftOrder
import com.priretor.salesapp.modules.sales_order.fragments.FragmentInfoSalesOrder
import com.priretor.salesapp.modules.sales_order.fragments.FragmentStockItemsSalesOrder
import com.priretor.salesapp.modules.sales_order.modal.ModalDraft
import com.priretor.salesapp.modules.stock_item.fragments.FragmentStockItemList
import com.priretor.salesapp.profiles.Branch
import com.priretor.salesapp.profiles.Customer
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.Price
import com.priretor.salesapp.profiles.StockItem
import com.priretor.salesapp.profiles.UOM
import com.priretor.salesapp.profiles.User
import com.priretor.salesapp.profiles.Warehouse
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Edits or views one sales order. Its state is split between document, the three selection fields
 * and the two pager fragments. The upload, print, numbering and item-list paths force-unwrap the
 * selections, so those must be set first.
 */
class ActivityDocumentSalesOrder : BaseActivity() {

    private lateinit var toolbar: MaterialToolbar
    internal lateinit var actionButton: MaterialButton
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var viewPagerAdapter: ViewPagerAdapter
    private lateinit var totalItemText: TextView
    private lateinit var totalTaxText: TextView
    private lateinit var totalDiscountText: TextView
    private lateinit var totalAmountText: TextView
    /**
     * True while a print job runs. Both print menu actions skip printDocument while it is set, and
     * printDocument clears it on success and in both of its catch blocks.
     */
    private var isPrinting = false
    /**
     * The working document for this screen. It is replaced whole by the intent extra in onCreate
     * or by a draft picked in ModalDraft. After a successful upload, its id and number are
     * overwritten from the server reply.
     */
    lateinit var document: Document
    /**
     * Set when an existing document is opened without the duplicate extra, and again after a final
     * upload succeeds.
     */
    var isPreview = false
    lateinit var documentType: DocumentType

    /**
     * Current customer, branch and warehouse. They come from the intent, the customer search
     * callback or populateFields, and they are force-unwrapped when uploading, printing, numbering
     * and opening the stock item list.
     */
    var selectedCustomer: Customer? = null
    var selectedBranch: Branch? = null
    var selectedWarehouse: Warehouse? = null

    private lateinit var fragmentInfo: FragmentInfoSalesOrder
    private lateinit var fragmentStockItems: FragmentStockItemsSalesOrder
    private lateinit var fragmentCustomerSearch: FragmentSearch<Customer>
    /**
     * Built anew on each newDocument call and null until the first one, which is why the menu and
     * sync code check it for null.
     */
    private var fragmentStockItemList: FragmentStockItemList? = null
    /**
     * Set when the document arrives with the duplicate extra. It makes populateFields reprice the
     * copied lines from current inventory.
     */
    private var isDuplicate: Boolean = false

    /**
     * Registered in onCreate, because the activity result API needs registration before the
     * activity is started. Its callback takes a stockItem extra from an OK result and applies it
     * to the stock item page.
     */
    lateinit var activityLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)

        toolbar = findViewById(R.id.toolbar)
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.viewpager)
        totalItemText = findViewById(R.id.total_item)
        totalTaxText = findViewById(R.id.total_tax)
        totalDiscountText = findViewById(R.id.total_discount)
        totalAmountText = findViewById(R.id.total_amount)
        actionButton = findViewById(R.id.action_button)

        // The documentType extra is required; if it is missing or of another type, this cast
        // throws before the screen is built.
        documentType = intent.getSerializableExtra("documentType") as DocumentType
        toolbar.title = documentType.camelCaseValue
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.icon_more)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Starts from a blank document of this type; it is replaced below when a document extra is
        // present.
        document = Document(documentType = documentType)

        if (intent.hasExtra("document")) {
            document = intent.getSerializableExtra("document") as Document
            // A duplicate keeps the copied contents but clears the number and marks the document
            // as a draft, so it is stored as a new document. Without the duplicate flag, the
            // passed document opens in preview and the button is relabelled Upload.
            if (intent.hasExtra("duplicate")) {
                document.number = ""
                document.isDraft = true
                isDuplicate = true
            } else {
                actionButton.text = "Upload"
                isPreview = true
            }
        }

        if (intent.hasExtra("customer")) {
            selectedCustomer = intent.getSerializableExtra("customer") as Customer
        }
        // The page order is fixed: index 0 is the information fragment, seeded with any customer
        // from the intent, and index 1 is the stock item fragment. The getFragment casts below
        // depend on these indexes.
        viewPagerAdapter = ViewPagerAdapter(fm, lifecycle)
        viewPagerAdapter.addFragment(FragmentInfoSalesOrder(selectedCustomer), "Information")
        viewPagerAdapter.addFragment(FragmentStockItemsSalesOrder(), "Stock Item(s)")
        viewPagerAdapter.notifyItemRangeInserted(0, 2)

        viewPager.adapter = viewPagerAdapter
        // A limit above the page count keeps both pages retained while the other one is shown, so
        // this activity's calls into either fragment reach one that has been created.
        viewPager.offscreenPageLimit = 10

        // Each tab's text is the adapter's page title for that position.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = viewPagerAdapter.getPageTitle(position)
            viewPager.setCurrentItem(tab.position, true)
        }.attach()


        activityLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {

                    val intent = result.data
                    // fm.popBackStack() runs before the returned item is applied. A position extra
                    // marks an edit of the line at that index; without it the item is appended as
                    // a new line.
                    fm.popBackStack()
                    if (intent != null) {
                        val stockItem = intent.getSerializableExtra("stockItem") as StockItem
                        if (intent.hasExtra("position")) {
                            val position = intent.getIntExtra("position", 0)
                            editStockItem(stockItem, position)
                        } else {
                            addStockItem(stockItem)
                        }
                    }
                }
            }

        // Both casts rely on the fixed page order set up above.
        fragmentInfo = viewPagerAdapter.getFragment(0) as FragmentInfoSalesOrder
        fragmentStockItems = viewPagerAdapter.getFragment(1) as FragmentStockItemsSalesOrder
        // Built once and reused by searchCustomer. Picking a customer first calls onBackPressed,
        // then records the selection and fills the information page. A null customer throws at the
        // force-unwrap.
        fragmentCustomerSearch =
            FragmentSearch(Customer::class.java) { customer ->
                onBackPressed()
                selectedCustomer = customer
                fragmentInfo.populateCustomer(customer!!)
            }

        actionButton.setOnClickListener {

            // Disabled at once so repeated taps cannot open several dialogs. Failed checks and the
            // dialog's cancel action turn it back on, and uploadDocumentV2 re-enables it when its
            // request completes.
            actionButton.isEnabled = false
            if (fragmentInfo.validateInputs()) {

                if (document.stockItems.isNotEmpty()) {
                    // The information page's saveDocument runs before the dialog opens, so it has
                    // already run when either choice builds the upload payload from document.
                    fragmentInfo.saveDocument()

                    // The save choice calls uploadDocumentV2 with saveAsDraft set. That numbers
                    // the document locally and sends it to the server as a draft instead of a
                    // sales order.
                    val saveDialogListener =
                        DialogInterface.OnClickListener { dialog, _ ->
                            loading(true)
                            uploadDocumentV2(true)
                            dialog.dismiss()
                        }
                    // The upload choice checks the customer's creditBlocked flag. A blocked
                    // customer is reported through handlerAlert and no request is sent.
                    val uploadDialogListener =
                        DialogInterface.OnClickListener { dialog, _ ->
                            loading(true)
                            if (selectedCustomer!!.creditBlocked) {
                                loading(false)
                                handlerAlert.setToast("This customer is credit blocked")
                            } else {
                                uploadDocumentV2()
                            }
                            dialog.dismiss()
                        }
                    val cancelDialogListener = {
                        actionButton.isEnabled = true
                    }
                    DialogSaveDocument(saveDialogListener, uploadDialogListener, cancelDialogListener).show(
                        fm,
                        "Dialog Save Document"
                    )
                } else {
                    // An order with no lines cannot be saved; the pager moves to the stock item
                    // page instead.
                    handlerAlert.setToast("No stock item")
                    viewPager.setCurrentItem(1, true)
                    actionButton.isEnabled = true
                }
            } else {
                // If input validation fails, the pager moves back to the information page.
                viewPager.setCurrentItem(0, true)
                actionButton.isEnabled = true
            }
        }

        // The action button shows only while the document is a draft. A successful final upload
        // later sets it to GONE.
        if (document.isDraft) {
            actionButton.visibility = View.VISIBLE
        } else {
            actionButton.visibility = View.GONE
        }

        // Only a document passed in with an id is loaded into the pages; a new document starts
        // empty. Posted through the pager, so it runs after its first layout has created both pages.
        if (document.id.isNotEmpty()) {
            viewPager.post { populateFields() }
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Logs each requested permission with its grant result at debug level.
        permissions.forEachIndexed { index, permission ->
            Log.d("Permissions", "$permission: ${grantResults[index]}")
        }

        // Only a denial that carries the settings screen's request code opens this prompt. OK
        // dismisses it and tries handlerPrint.findBluetooth again, and CANCEL dismisses it and
        // reports a Bluetooth error.
        if (grantResults.contains(PackageManager.PERMISSION_DENIED) && requestCode == FragmentSettings.PERMISSION_REQUEST_CODE) {
            DialogGeneric(
                "Permission",
                "Please allow Bluetooth permission to connect to the printer.",
                "OK",
                { dialog, i ->
                    dialog.dismiss()
                    handlerPrint.findBluetooth()
                },
                "CANCEL",
                { dialog, i ->
                    dialog.dismiss()
                    handlerAlert.setToast("Bluetooth Error")
                }
            ).show(fm, "Dialog Generic")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // While the customer search or the stock item list is visible, the toolbar shows a single
        // white Sync action. Otherwise the document menu is inflated.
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
            // setOptionalIconsVisible exists only on the support MenuBuilder, hence the type check
            // before icons are shown in the overflow.
            if (menu is MenuBuilder) {
                menu.setOptionalIconsVisible(true)
            }

            val editButton = menu.findItem(R.id.edit_button)
            editButton.isVisible = false

            val commentButton = menu.findItem(R.id.comment_button)
            // Visibility follows the document's state. Comments need a number and a non-draft
            // document, printing and the QR code need a number, and use draft is offered only
            // while the number is empty. Example: a freshly duplicated document has an empty
            // number, so of these only use draft shows. Edit is always hidden.
            // invalidateOptionsMenu after an upload reruns this with the new state.
            commentButton.isVisible = document.number.isNotEmpty() && !document.isDraft

            val printCustomerButton = menu.findItem(R.id.print_customer_button)
            printCustomerButton.isVisible = document.number.isNotEmpty()

            val printButton = menu.findItem(R.id.print_button)
            printButton.isVisible = document.number.isNotEmpty()

            val qrCodeButton = menu.findItem(R.id.qr_code)
            qrCodeButton.isVisible = document.number.isNotEmpty()

            val useDraftButton = menu.findItem(R.id.use_draft_button)
            useDraftButton.isVisible = document.number.isEmpty()

            true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            // Sync refreshes whichever overlay is showing. The customer search reloads through
            // retrieveCustomerList when handlerApi reports a network, with its loading flag on
            // until the callback runs; the stock item list runs its own sync.
            R.id.action_button -> {
                if (fragmentCustomerSearch.isVisible) {
                    fragmentCustomerSearch.loading(true)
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
                } else if (fragmentStockItemList != null && fragmentStockItemList!!.isVisible) {
                    fragmentStockItemList!!.sync()
                }
            }

            R.id.qr_code -> {
                DialogQRCode(document.number).show(fm, "Dialog QR Code")
            }

            R.id.comment_button -> {
                // Builds the comments address from the server base and API strings, adding
                // company, user id, session token, document number and document type enum name as
                // query parameters. The address is passed to ActivityWebView as the url extra.
                val user = handlerFiles.readFile("user", User::class.java)
                val urlStringBuilder = StringBuilder()
                urlStringBuilder.append(getString(R.string.server_url))
                urlStringBuilder.append(getString(R.string.server_api))
                urlStringBuilder.append("comments/?")
                urlStringBuilder.append("company_name=" + user.company)
                urlStringBuilder.append("&user_id=" + user.id)
                urlStringBuilder.append("&session_token=" + getFromPreference(getString(R.string.session_token)))
                urlStringBuilder.append("&document_no=" + document.number)
                urlStringBuilder.append("&document_type=" + document.documentType.name)
                val intent = Intent(this, ActivityWebView::class.java)
                intent.putExtra("url", urlStringBuilder.toString())
                startActivity(intent)
            }

            // Both print actions validate first and do nothing while a print is running. This one
            // calls printDocument with isCompany false, and print_button passes true.
            R.id.print_customer_button -> {
                if (validatePrint() && !isPrinting) {
                    printDocument()
                }
            }

            R.id.print_button -> {
                if (validatePrint() && !isPrinting) {
                    printDocument(true)
                }
            }

            // Printer setup hands the adapter of the system BluetoothManager to DialogPrinter.
            R.id.printer_setting_button -> {
                val bluetoothManager =
                    getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
                DialogPrinter(bluetoothManager.adapter).show(fm, "Dialog Printer")
            }

            // A chosen draft replaces the whole working document and is marked as a draft.
            // populateFields(true) then reprices its lines from current inventory before the pages
            // are filled.
            R.id.use_draft_button -> {
                val modalDraft = ModalDraft {
                    document = it
                    document.isDraft = true
                    populateFields(true)
                }
                modalDraft.show(fm, "Modal Draft")
            }
        }
        // Each handled item still falls through to the superclass, and that call's return value is
        // the result.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Copies the document's customer, branch and warehouse into the selection fields and fills
     * both pages and the footer totals. A duplicate, or a draft picked from the modal, is first
     * repriced from live inventory; otherwise the stored values are shown as they are. loading
     * stays on until the pages are filled or until retrieveInventory reports a failure.
     */
    private fun populateFields(fromModal: Boolean = false) {
        loading(true)

        Log.d("Test", document.toString())

        selectedCustomer = document.customer
        selectedBranch = document.branch
        selectedWarehouse = document.warehouse

        if (isDuplicate || fromModal) {
            // Get stock item price from inventory and its total
            retrieveInventory { stockItemList: ArrayList<StockItem> ->
                for (documentStockItem in document.stockItems) {
                    // Lines are matched to inventory by code. A document line with no match keeps
                    // its stored prices and totals.
                    val latestStockItem =
                        stockItemList.firstOrNull { it.code == documentStockItem.code }
                    if (latestStockItem != null) {
                        documentStockItem.uomList = latestStockItem.uomList
                        documentStockItem.priceList = latestStockItem.priceList
                        // The base price is the price-list entry whose group code equals the
                        // document customer's price group, or "0" when none matches.
                        documentStockItem.baseUnitPrice =
                            documentStockItem.priceList.firstOrNull { document.customer.priceGroup == it.groupCode }?.unitPrice
                                ?: "0"
                        // The line keeps its unit code but takes the matching UOM from the fresh
                        // list, with its current rate. first throws if that code is no longer
                        // listed.
                        documentStockItem.uom = documentStockItem.uomList.first {
                            it.code == documentStockItem.uom.code
                        }
                        // The unit price is the base price times the UOM rate, formatted with two
                        // decimals. Example: a base of 2.50 at rate 12 gives 30.00, and
                        // calculateItemTotals then recomputes the line from it.
                        documentStockItem.unitPrice = DecimalFormat("0.00").format(
                            BigDecimal(documentStockItem.baseUnitPrice).multiply(
                                BigDecimal(
                                    documentStockItem.uom.rate
                                )
                            )
                        )
                        calculateItemTotals(documentStockItem)
                    }
                }
                // The pages and totals are filled only after every line has been repriced.
                fragmentInfo.populateDocument()
                fragmentStockItems.populateDocument()
                calculateTotals()
                loading(false)
            }
        } else {
            // Without repricing, the pages are filled inside a task posted to handler rather than
            // inline.
            handler.post {
                fragmentInfo.populateDocument()
                fragmentStockItems.populateDocument()
                calculateTotals()
                loading(false)
            }
        }
    }

    /**
     * Forwards to the stock item page. isAutoAllocate is true only for lines added by
     * autoAllocateItems.
     */
    internal fun addStockItem(stockItem: StockItem, isAutoAllocate: Boolean = false) {
        fragmentStockItems.addStockItem(stockItem, isAutoAllocate)
    }

    /**
     * Replaces the line at position on the stock item page; the position comes from the result
     * launcher's extra.
     */
    private fun editStockItem(stockItem: StockItem, position: Int) {
        fragmentStockItems.editStockItem(stockItem, position)
    }

    /**
     * Once the information page validates, builds a new FragmentStockItemList for the document
     * type, selected customer and selected warehouse and shows it under the back stack name Stock
     * Item List. If validation fails, it moves to the information page instead.
     */
    fun newDocument() {
        if (fragmentInfo.validateInputs()) {
            fragmentStockItemList =
                FragmentStockItemList(
                    documentType,
                    selectedCustomer!!,
                    selectedWarehouse!!
                )
            fm.beginTransaction().setCustomAnimations(
                R.anim.slide_up,
                R.anim.slide_down,
                R.anim.slide_up,
                R.anim.slide_down
            ).replace(
                R.id.fragment_container,
                fragmentStockItemList!!
            ).addToBackStack("Stock Item List").commit()
        } else {
            viewPager.setCurrentItem(0, true)
        }
    }

    /**
     * Shows the single customer search built in onCreate, with the slide animations, under the
     * back stack name Search.
     */
    fun searchCustomer() {
        fm.beginTransaction().setCustomAnimations(
            R.anim.slide_up,
            R.anim.slide_down,
            R.anim.slide_up,
            R.anim.slide_down
        ).replace(
            R.id.fragment_container,
            fragmentCustomerSearch
        ).addToBackStack("Search").commit()
    }

    /**
     * Inside one task posted to handler, takes the four sums from the stock item page, stores them
     * on document and copies them into the footer texts. printDocument reads its totals back from
     * these texts, so these are the values printed.
     */
    fun calculateTotals() {
        handler.post {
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

    private fun saveDocument(isManualSave: Boolean) {

        actionButton.isEnabled = false

        val args = HashMap<String, String>()
        args["customer_code"] = selectedCustomer!!.code
        args["table_name"] = "sales_order"
        args["item_table_name"] = "sales_order_item"

        val data = handlerSQLite.getData("number = '${document.number.replace("'", "''")}'", "sales_order")
        if (data.isNotEmpty()) {
            document.updateSQLite(handlerSQLite, args)
            if (!isManualSave) {
                handlerAlert.setToast("No Network Detected\nFail to upload draft")
            }
        } else {
            document.createSQLite(handlerSQLite, args)
            if (!isManualSave) {
                handlerAlert.setToast("No Network Detected\nDocument saved as draft")
            }
        }

        if (isManualSave) {
            handlerAlert.setToast("Document saved as draft")
        }

        fragmentInfo.updateDocumentNumber()
        actionButton.text = "Upload"
        actionButton.visibility = View.VISIBLE

        setSupportActionBar(toolbar)
        invalidateOptionsMenu()
        toolbar.setNavigationOnClickListener { onBackPressed() }

        viewPager.setCurrentItem(0, true)

        actionButton.isEnabled = true

    }

    private fun uploadDocument() {

        actionButton.isEnabled = false
        loading(true)

        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject()
        postData.put("company", user.company)
        postData.put("user_id", user.id)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))
        val documentContentData = JSONObject()
        documentContentData.put("document_no", document.number)
        documentContentData.put("document_date", document.date)
        documentContentData.put("delivery_date", document.deliveryDate)
        documentContentData.put("po_no", document.purchaseOrderNumber)
        documentContentData.put("remark", document.remark)
        documentContentData.put("warehouse_id", selectedWarehouse!!.id)
        documentContentData.put("warehouse_name", selectedWarehouse!!.name)
        documentContentData.put("branch_id", selectedBranch!!.id)
        documentContentData.put("branch_name", selectedBranch!!.name)
        documentContentData.put("customer_id", selectedCustomer!!.id)
        documentContentData.put("customer_code", selectedCustomer!!.code)
        documentContentData.put("customer_name", selectedCustomer!!.nameDeliveryTo)
        documentContentData.put("customer_address", selectedCustomer!!.addressDeliveryTo)
        documentContentData.put("customer_name_bill_to", selectedCustomer!!.nameBillTo)
        documentContentData.put("customer_address_bill_to", selectedCustomer!!.addressBillTo)
        documentContentData.put("customer_contact", selectedCustomer!!.telephone)
        documentContentData.put("site_id", document.site.id)
        documentContentData.put("site_code", document.site.code)
        documentContentData.put("site_name", document.site.name)
        documentContentData.put("site_address", document.site.address)
        documentContentData.put("total_discount", document.totalDiscount)
        documentContentData.put("total_quantity", document.totalItem)
        documentContentData.put("total_tax_amount", document.totalTaxAmount)
        documentContentData.put("total_amount", document.totalAmount)

        val stockItemContentData = JSONArray()
        for (stockItem in document.stockItems) {
            val stockItemJSON = JSONObject()
            stockItemJSON.put("stock_id", stockItem.id)
            stockItemJSON.put("stock_code", stockItem.code)
            stockItemJSON.put("stock_name", stockItem.name)
            stockItemJSON.put("scan_code", stockItem.scanCode)
            stockItemJSON.put("vendor_code", stockItem.vendorCode)
            stockItemJSON.put("vendor_name", stockItem.vendorName)
            stockItemJSON.put("brand_code", stockItem.brandCode)
            stockItemJSON.put("brand_name", stockItem.brandName)
            stockItemJSON.put("category_code", stockItem.categoryCode)
            stockItemJSON.put("category_name", stockItem.categoryName)
            stockItemJSON.put("batch", stockItem.batch)
            stockItemJSON.put("uom", stockItem.uom.code)
            stockItemJSON.put("base_uom", stockItem.baseUOM)
            stockItemJSON.put("uom_conversion", stockItem.uom.rate)
            stockItemJSON.put("quantity", stockItem.quantity)
            stockItemJSON.put("base_quantity", stockItem.baseQuantity)
            stockItemJSON.put("tax_code", stockItem.taxCode)
            stockItemJSON.put("unit_price", stockItem.unitPrice)
            stockItemJSON.put("discount_percentage", stockItem.discountPercentage)
            stockItemJSON.put("discount_amount", stockItem.discountAmount)
            stockItemJSON.put("discount_percentage_2", stockItem.discountPercentage2)
            stockItemJSON.put("total_discount", stockItem.totalDiscountAmount)
            stockItemJSON.put("tax_percentage", stockItem.taxPercentage)
            stockItemJSON.put("tax_amount", stockItem.totalTaxAmount)
            stockItemJSON.put("before_tax_amount", stockItem.beforeTaxAmount)
            stockItemJSON.put("total_amount", stockItem.totalAmount)
            stockItemContentData.put(stockItemJSON)
        }

        documentContentData.put("items", stockItemContentData)
        postData.put("document_content", documentContentData)

        var result = -1
        var content = ""

        lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("sales/upload_so.php", postData)
            result = res.first
            content = res.second
        }.invokeOnCompletion {
            runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_SUCCESS -> {
                        val contentJSON = JSONObject(content)
                        val uploadJSON = contentJSON.getJSONObject("upload")
                        val status = uploadJSON.getString("status")
                        val message = uploadJSON.getString("message")
                        if (status == "YES") {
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
                        if (getFromPreference("document_printing") == "YES" && status == "YES") {
                            printDocument()
                        } else {
                            loading(false)
                        }
                    }
                    HandlerApi.RESULT_ERROR -> {
                        handlerAlert.setToast(content)
                    }
                    HandlerApi.RESULT_EXPIRED -> {
                        handlerAlert.setToast(content)
                        logout(true)
                    }
                    HandlerApi.RESULT_NO_NETWORK -> {
                        handlerAlert.setToast(content)
                    }
                }
                if (result != HandlerApi.RESULT_SUCCESS) {
                    loading(false)
                }
                actionButton.isEnabled = true
            }
        }
    }

    /**
     * Posts the document to sales/upload_so.php as a final sales order or, with saveAsDraft, as a
     * draft, then applies the reply on the UI thread. result and content are written in the IO
     * coroutine and read in the completion handler. On a success result, loading is ended by the
     * draft reload, the print step, the non-printing branch or the warning dialog.
     */
    private fun uploadDocumentV2(saveAsDraft: Boolean = false) {

        actionButton.isEnabled = false
        loading(true)

        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject()
        postData.put("company", user.company)
        postData.put("user_id", user.id)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))
        // The type field tells the server whether this upload is a draft or a sales order.
        postData.put("type", if (saveAsDraft) "DRAFT" else "SO")

        // A draft gets a fresh local number before the payload is built, so document_no below
        // carries that number.
        if (saveAsDraft) {
            generateDocumentNumber()
        }

        val documentContentData = JSONObject()
        // An empty id is sent as "0".
        documentContentData.put("id", document.id.ifEmpty { "0" })
        documentContentData.put("document_no", document.number)
        documentContentData.put("document_date", document.date)
        documentContentData.put("delivery_date", document.deliveryDate)
        documentContentData.put("po_no", document.purchaseOrderNumber)
        documentContentData.put("remark", document.remark)
        documentContentData.put("internal_remark", document.internalRemark)
        documentContentData.put("warehouse_id", selectedWarehouse!!.id)
        documentContentData.put("warehouse_name", selectedWarehouse!!.name)
        documentContentData.put("branch_id", selectedBranch!!.id)
        documentContentData.put("branch_name", selectedBranch!!.name)
        documentContentData.put("customer_id", selectedCustomer!!.id)
        documentContentData.put("customer_code", selectedCustomer!!.code)
        documentContentData.put("customer_name", selectedCustomer!!.nameDeliveryTo)
        documentContentData.put("customer_address", selectedCustomer!!.addressDeliveryTo)
        documentContentData.put("customer_name_bill_to", selectedCustomer!!.nameBillTo)
        documentContentData.put("customer_address_bill_to", selectedCustomer!!.addressBillTo)
        documentContentData.put("customer_contact", selectedCustomer!!.telephone)
        documentContentData.put("site_id", document.site.id)
        documentContentData.put("site_code", document.site.code)
        documentContentData.put("site_name", document.site.name)
        documentContentData.put("site_address", document.site.address)
        documentContentData.put("total_discount", document.totalDiscount)
        documentContentData.put("total_quantity", document.totalItem)
        documentContentData.put("total_tax_amount", document.totalTaxAmount)
        documentContentData.put("total_amount", document.totalAmount)

        // Each line is sent with its UOM code and rate, quantity and base quantity, unit price,
        // the three discount inputs, the total discount, tax and totals, all as stored on the
        // line.
        val stockItemContentData = JSONArray()
        for (stockItem in document.stockItems) {
            val stockItemJSON = JSONObject()
            stockItemJSON.put("stock_id", stockItem.id)
            stockItemJSON.put("stock_code", stockItem.code)
            stockItemJSON.put("stock_name", stockItem.name)
            stockItemJSON.put("scan_code", stockItem.scanCode)
            stockItemJSON.put("vendor_code", stockItem.vendorCode)
            stockItemJSON.put("vendor_name", stockItem.vendorName)
            stockItemJSON.put("brand_code", stockItem.brandCode)
            stockItemJSON.put("brand_name", stockItem.brandName)
            stockItemJSON.put("category_code", stockItem.categoryCode)
            stockItemJSON.put("category_name", stockItem.categoryName)
            stockItemJSON.put("batch", stockItem.batch)
            stockItemJSON.put("uom", stockItem.uom.code)
            stockItemJSON.put("base_uom", stockItem.baseUOM)
            stockItemJSON.put("uom_conversion", stockItem.uom.rate)
            stockItemJSON.put("quantity", stockItem.quantity)
            stockItemJSON.put("base_quantity", stockItem.baseQuantity)
            stockItemJSON.put("tax_code", stockItem.taxCode)
            stockItemJSON.put("unit_price", stockItem.unitPrice)
            stockItemJSON.put("discount_percentage", stockItem.discountPercentage)
            stockItemJSON.put("discount_amount", stockItem.discountAmount)
            stockItemJSON.put("discount_percentage_2", stockItem.discountPercentage2)
            stockItemJSON.put("total_discount", stockItem.totalDiscountAmount)
            stockItemJSON.put("tax_percentage", stockItem.taxPercentage)
            stockItemJSON.put("tax_amount", stockItem.totalTaxAmount)
            stockItemJSON.put("before_tax_amount", stockItem.beforeTaxAmount)
            stockItemJSON.put("total_amount", stockItem.totalAmount)
            stockItemContentData.put(stockItemJSON)
        }

        documentContentData.put("items", stockItemContentData)
        postData.put("document_content", documentContentData)

        // These stay at -1 and empty if the coroutine ends without a response, for example when it
        // is cancelled. invokeOnCompletion still runs, no branch matches, and the code after the
        // when switches loading off and re-enables the button.
        var result = -1
        var content = ""

        lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("sales/upload_so.php", postData)
            result = res.first
            content = res.second
        }.invokeOnCompletion {
            runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_SUCCESS -> {
                        // A status of YES takes the server's id and document number. Any other
                        // status is treated as a stock failure and explained in a warning dialog.
                        val contentJSON = JSONObject(content)
                        val uploadJSON = contentJSON.getJSONObject("upload")
                        val status = uploadJSON.getString("status")
                        val message = uploadJSON.getString("message")
                        if (status == "YES") {
                            document.isDraft = false
                            document.id = uploadJSON.getString("id")
                            document.number = uploadJSON.getString("document_no")
                            fragmentInfo.updateDocumentNumber()
                            // A draft save skips the preview switch and reloads through
                            // retrieveSalesOrderDetails, whose callback ends loading and opens the
                            // draft on the draft-order screen. A final order switches both pages
                            // to preview and may print.
                            if (saveAsDraft) {
                                handlerAlert.setToast(message)
                                retrieveSalesOrderDetails(document.id, true) { doc ->
                                    loading(false)
                                    startActivity(
                                        Intent(this, ActivityDocumentDraftOrder::class.java).apply {
                                            putExtra("document", doc)
                                            putExtra("documentType", doc.documentType)
                                            putExtra("customer", doc.customer)
                                        }
                                    )
                                    finish()
                                }
                            } else {
                                actionButton.visibility = View.GONE
                                isPreview = true
                                fragmentInfo.setPreview()
                                fragmentStockItems.setPreview()
                                setSupportActionBar(toolbar)
                                invalidateOptionsMenu()
                                toolbar.setNavigationOnClickListener { onBackPressed() }
                                handlerAlert.setToast(message)
                                viewPager.setCurrentItem(0, true)
                                if (getFromPreference("document_printing") == "YES") {
                                    printDocument()
                                } else {
                                    loading(false)
                                }
                            }
                            // Gives RESULT_OK to whichever activity started this screen, on both
                            // the draft and the final path.
                            setResult(Activity.RESULT_OK)
                        } else {
                            // The failure reply lists stock codes that have earlier batches
                            // available, plus per-item shortfalls. Both arrays are joined into one
                            // message after the server's own message, if it has one.
                            val stockBatchJSONArray = uploadJSON.getJSONArray("stock_batch_fifo")
                            val stockBalanceJSONArray = uploadJSON.getJSONArray("stock_balance")

                            val stockErrorStringBuilder = StringBuilder()
                            stockErrorStringBuilder.append("Sales Order Creation Failed")
                            stockErrorStringBuilder.appendLine()
                            stockErrorStringBuilder.appendLine()
                            if (message.isNotEmpty()) {
                                stockErrorStringBuilder.append(message)
                                stockErrorStringBuilder.appendLine()
                                stockErrorStringBuilder.appendLine()
                            }

                            for (i in 0 until stockBatchJSONArray.length()) {
                                val stockBatch = stockBatchJSONArray.getString(i)
                                stockErrorStringBuilder.append("$stockBatch: Earlier batch available")
                                stockErrorStringBuilder.appendLine()
                                stockErrorStringBuilder.appendLine()
                            }
                            // Example: an entry with stock_code A1, stock_needed 10 and
                            // stock_available 4 appends A1, then Requested Qty: 10, then the
                            // available line with 4, followed by a blank line.
                            for (i in 0 until stockBalanceJSONArray.length()) {
                                val stockBalanceJSON = stockBalanceJSONArray.getJSONObject(i)
                                val stockCode = stockBalanceJSON.getString("stock_code")
                                val stockNeeded = stockBalanceJSON.getString("stock_needed")
                                val stockAvailable = stockBalanceJSON.getString("stock_available")
                                stockErrorStringBuilder.append(stockCode)
                                stockErrorStringBuilder.appendLine()
                                stockErrorStringBuilder.append("Requested Qty: $stockNeeded")
                                stockErrorStringBuilder.appendLine()
                                stockErrorStringBuilder.append("Avaliable Qty: $stockAvailable")
                                stockErrorStringBuilder.appendLine()
                                stockErrorStringBuilder.appendLine()
                            }
                            val errorMessage = stockErrorStringBuilder.toString()
                            // OK on the warning moves to the stock item page, where quantities can
                            // be changed, and only then switches loading off.
                            DialogGeneric(
                                "WARNING",
                                errorMessage,
                                "OK",
                                { dialog, _ ->
                                    dialog.dismiss()
                                    viewPager.setCurrentItem(1, true)
                                    loading(false)
                                }
                            ).show(fm, "Dialog Generic")
                        }
                    }
                    HandlerApi.RESULT_ERROR -> {
                        handlerAlert.setToast(content)
                    }
                    HandlerApi.RESULT_EXPIRED -> {
                        handlerAlert.setToast(content)
                        logout(true)
                    }
                    HandlerApi.RESULT_NO_NETWORK -> {
                        handlerAlert.setToast(content)
                    }
                }
                // A success result leaves loading alone here because its own branches end it. The
                // button is re-enabled whatever the result.
                if (result != HandlerApi.RESULT_SUCCESS) {
                    loading(false)
                }
                actionButton.isEnabled = true
            }
        }
    }

    // Extension Function

    private fun String.increment(): String {
        // Parses the string as a decimal Int and adds one, so "9" becomes "10"; a non-numeric
        // value throws NumberFormatException.
        return (this.toInt() + 1).toString()
    }

    /**
     * Prints the document on a Bluetooth printer. isCompany is passed through to
     * initPrintDocument: false from print_customer_button and after an upload, true from
     * print_button. The Bluetooth search runs on the calling thread and the print runs on an IO
     * coroutine.
     */
    private fun printDocument(isCompany: Boolean = false) {

        isPrinting = true
        loading(true)

        fragmentInfo.saveDocument()

        // Totals are taken from the footer texts rather than recomputed, so they match what
        // calculateTotals last showed.
        document.totalAmount = totalAmountText.text.toString()
        document.totalItem = totalItemText.text.toString()
        document.totalDiscount = totalDiscountText.text.toString()
        document.totalTaxAmount = totalTaxText.text.toString()

        // The outer catch covers failures before the coroutine starts, such as findBluetooth
        // throwing. Errors raised while printing are caught inside the coroutine, and both paths
        // clear isPrinting and switch loading off.
        try {
            handlerPrint.findBluetooth()

            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val user = handlerFiles.readFile("user", User::class.java)

                    handlerPrint.initPrintDocument(
                        document,
                        documentType,
                        selectedCustomer!!,
                        user,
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
     * Printing needs valid information inputs and at least one line. Only the empty-line case
     * reports its own message here.
     */
    private fun validatePrint(): Boolean {
        var isValid = fragmentInfo.validateInputs()
        if (isValid && document.stockItems.isEmpty()) {
            handlerAlert.setToast("No stock item")
            isValid = false
        }
        return isValid
    }

    /**
     * Builds the document number from the user code, the customer code, today's date and a
     * per-customer daily counter kept in the running_number table. With no row for the customer,
     * the number ends in -1 and a row with sales_order 1 is inserted. If the row's date is today
     * and its sales_order is 3, the number ends in -4. A row from another day restarts the counter
     * at 1. return_order is set to 0 on insert and left unchanged here.
     */
    private fun generateDocumentNumber() {
        val user = handlerFiles.readFile("user", User::class.java)
        val data =
            handlerSQLite.getData("customer_code = '${selectedCustomer!!.code.replace("'", "''")}'", "running_number")
        // The date uses the yyyy-MM-dd pattern, and the stored date is compared with it as text.
        val currentDate =
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().time)
        if (data.isEmpty()) {
            val dataValue = hashMapOf<String, String>()
            dataValue["customer_code"] = selectedCustomer!!.code
            dataValue["sales_order"] = "1"
            dataValue["return_order"] = "0"
            dataValue["date"] = currentDate
            handlerSQLite.insertData(dataValue, "running_number")
            document.number =
                "${user.code}-${selectedCustomer!!.code}-${currentDate}-1"
        } else {
            val dataValue = data.first()
            var runningNumber = "1"

            // The counter advances only when the stored date equals today; otherwise it stays at
            // 1.
            if (dataValue["date"] == currentDate) {
                runningNumber = dataValue["sales_order"]!!.increment()
            }
            document.number =
                "${user.code}-${selectedCustomer!!.code}-${currentDate}-${runningNumber}"
            // The row is rewritten with the chosen counter and today's date, matched by customer
            // code passed as a bound argument.
            dataValue["sales_order"] = runningNumber
            dataValue["date"] = currentDate
            handlerSQLite.updateData(
                dataValue,
                "running_number",
                "customer_code = ?",
                arrayOf(selectedCustomer!!.code)
            )
        }
    }

    /**
     * Fetches the full inventory and parses each item with its UOMs and price list. The list
     * reaches callback on the UI thread only on success. Any other result is reported through
     * handlerAlert, ends the session on expiry and switches loading off, and the callback does not
     * run.
     */
    private fun retrieveInventory(callback: (ArrayList<StockItem>) -> Unit) {
        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject()
        postData.put("user_id", user.id)
        postData.put(
            "session_token",
            getFromPreference("session_token")
        )
        postData.put("company", user.company)

        var result = -1
        var content = ""

        lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("sales/inventory.php", postData)
            result = res.first
            content = res.second
        }.invokeOnCompletion {
            runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_SUCCESS -> {
                        // The reply's inventory array is parsed item by item. Each item's uoms and
                        // prices arrays fill its uomList and priceList in reply order.
                        val responseJSONArray = JSONObject(content).getJSONArray("inventory")
                        val stockItemList = ArrayList<StockItem>()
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
                        callback(stockItemList)
                    }
                    // Error and no-network results are reported the same way; only an expired
                    // session also calls logout.
                    HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> {
                        handlerAlert.setToast(content)
                    }
                    HandlerApi.RESULT_EXPIRED -> {
                        handlerAlert.setToast(content)
                        logout(true)
                    }
                }
                if (result != HandlerApi.RESULT_SUCCESS) {
                    loading(false)
                }
            }
        }
    }

    /**
     * Asks the server to allocate quantity of stockCode for the document date, customer and
     * warehouse, then adds every returned line to the stock item page with isAutoAllocate set.
     * fm.popBackStack() runs before the request. This method does not call loading in any branch.
     */
    fun autoAllocateItems(stockCode: String, quantity: String) {
        fm.popBackStack()

        val user = handlerFiles.readFile("user", User::class.java)

        // Document date, customer code and warehouse code come from the information page's
        // getAutoAllocateParams map. A missing key yields null, and org.json's put with a null
        // value leaves that field out of the request.
        val params = fragmentInfo.getAutoAllocateParams()

        val postData = JSONObject()
        postData.put("user_id", user.id)
        postData.put("session_token", getFromPreference("session_token"))
        postData.put("company", user.company)
        postData.put("document_date", params["document_date"])
        postData.put("customer_code", params["customer_code"])
        postData.put("warehouse_code", params["warehouse_code"])
        postData.put("stock_code", stockCode)
        postData.put("quantity", quantity)

        var result = -1
        var content = ""

        lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("sales/so_allocate_item.php", postData)
            result = res.first
            content = res.second
        }.invokeOnCompletion {
            runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_SUCCESS -> {
                        val responseJSON = JSONObject(content).getJSONObject("response")
                        val stockItemList = ArrayList<StockItem>()
                        val itemJSONArray = responseJSON.getJSONArray("items")
                        for (i in 0 until itemJSONArray.length()) {
                            val stockItemJSON = itemJSONArray.getJSONObject(i)
                            // Order inside apply matters: calculateItemTotals reads quantity, unit
                            // price, the discounts and the tax percentage, so it must follow their
                            // assignments.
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
                                    this.quantity = stockItemJSON.getString("quantity")
                                    discountPercentage = "0.00"
                                    discountAmount = "0.00"
                                    discountPercentage2 = "0.00"
                                    // Discounts start at zero; the line's tax, before-tax and total
                                    // come from the screen's own line arithmetic.
                                    calculateItemTotals(this)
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
                            // The base quantity is the quantity times the chosen UOM's rate; for
                            // example, 3 at rate 12 gives 36.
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
                            // A unit picked on the line is priced from the customer's group price.
                            stockItem.baseUnitPrice = stockItem.priceList.firstOrNull {
                                selectedCustomer!!.priceGroup == it.groupCode
                            }?.unitPrice ?: ""
                            // An item with no price for the customer's group gets an empty
                            // baseUnitPrice here, whereas populateFields stores "0" in that case.
                            stockItemList.add(stockItem)
                        }
                        // The server's message is reported once, then the lines are added in reply
                        // order.
                        handlerAlert.setToast(responseJSON.getString("message"))
                        for (stockItem in stockItemList) {
                            addStockItem(stockItem, true)
                        }
                    }
                    HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> {
                        handlerAlert.setToast(content)
                    }
                    HandlerApi.RESULT_EXPIRED -> {
                        handlerAlert.setToast(content)
                        logout(true)
                    }
                }
            }
        }
    }

    /**
     * Recomputes one line's discount, before-tax, tax and total amounts from its quantity, unit
     * price, two percentage discounts, fixed discount amount and tax percentage, all parsed as
     * BigDecimal. The results are written back as plain strings. Each stage logs its operands
     * under the Calculation tag, and any non-numeric field makes a BigDecimal constructor throw.
     */
    private fun calculateItemTotals(stockItem: StockItem) {

        val qty = BigDecimal(stockItem.quantity)

        // Percentages become fractions by dividing by 100. That division always terminates for a
        // finite decimal, so divide without a MathContext cannot throw here.
        val disc1 = BigDecimal(stockItem.discountPercentage).divide(BigDecimal("100"))
        val discAmt = BigDecimal(stockItem.discountAmount)
        var disc2 = BigDecimal(stockItem.discountPercentage2).divide(BigDecimal("100"))
        val unitPrice = BigDecimal(stockItem.unitPrice)
        var taxPercentage = BigDecimal(stockItem.taxPercentage).divide(BigDecimal("100"))

        var totalAmt = BigDecimal.ZERO
        var discAmt1 = BigDecimal.ZERO
        var discAmt2 = BigDecimal.ZERO

        Log.d("Calculation", "````````````````````````````````````````````")
        Log.d("Calculation", "Quantity: ${qty.toPlainString()}")
        Log.d("Calculation", "Discount 1: ${disc1.toPlainString()}")
        Log.d("Calculation", "Discount Amount: ${discAmt.toPlainString()}")
        Log.d("Calculation", "Discount 2: ${disc2.toPlainString()}")
        Log.d("Calculation", "Unit Price: ${unitPrice.toPlainString()}")
        Log.d("Calculation", "Tax Percentage: ${taxPercentage.toPlainString()}")
        Log.d("Calculation", "Total Discount Amount: ${BigDecimal.ZERO.toPlainString()}")
        Log.d("Calculation", "Total Amount: ${totalAmt.toPlainString()}")

        if (qty != BigDecimal.ZERO){ // Qty != 0
            // The gross amount is rounded to two places HALF_UP before any discount is applied.
            totalAmt = unitPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP)
            Log.d("Calculation", "Pre Stage ==================================")
            Log.d("Calculation", "Total Amount Rounded Off: ${unitPrice.toPlainString()} * ${qty.toPlainString()} = ${totalAmt.toPlainString()}")
        }
        // The second percentage applies only when the first is non-zero. Example: a first discount
        // of 0 and a second of 5 gives no percentage discount at all.
        if (disc1.signum() != 0) {
            discAmt1 = disc1.multiply(totalAmt)
            Log.d("Calculation", "Stage 1 ====================================")
            Log.d("Calculation", "Discount Amount 1: ${disc1.toPlainString()} * ${totalAmt.toPlainString()} = ${discAmt1.toPlainString()}")
        } else {
            disc2 = BigDecimal.ZERO // disc 1 = 0, disc 2 = 0
        }
        // The second discount is taken on what is left after the first percentage and the fixed
        // amount. Example: 2 at 10.00 gives 20.00; 10% takes 2.000, the fixed 1.00 leaves 17.000,
        // and 5% of that is 0.85000.
        val discountedAmt = totalAmt.subtract(discAmt1).subtract(discAmt)
        Log.d("Calculation", "Stage 2 ====================================")
        Log.d("Calculation", "Discounted Amount: ${discountedAmt.toPlainString()}")

        if (disc2 != BigDecimal.ZERO) { // disc 1 != 0, disc 2 != 0
            discAmt2 = disc2.multiply(discountedAmt)
            Log.d("Calculation", "Stage 3 ====================================")
            Log.d("Calculation", "Discount Amount 2: ${disc2.toPlainString()} * ${discountedAmt.toPlainString()} = ${discAmt2.toPlainString()}")
        }
        // The three discount parts are added unrounded and rounded once. Continuing the example,
        // 2.000 + 1.00 + 0.85000 rounds to 3.85.
        val totalDiscAmtRounded = (discAmt1.add(discAmt).add(discAmt2)).setScale(2, RoundingMode.HALF_UP)
        val totalDiscAmtString = totalDiscAmtRounded.toPlainString()
        stockItem.totalDiscountAmount = totalDiscAmtString
        Log.d("Calculation", "Total Discount Amount Rounded Off: ${discAmt1.toPlainString()} + ${discAmt.toPlainString()} + ${discAmt2.toPlainString()} = $totalDiscAmtRounded")

        // Before-tax is the gross amount minus the rounded discount: 20.00 - 3.85 = 16.15.
        val beforeTaxAmt = (totalAmt.subtract(totalDiscAmtRounded)).setScale(2, RoundingMode.HALF_UP)
        val beforeTaxAmtString = beforeTaxAmt.toPlainString()
        stockItem.beforeTaxAmount = beforeTaxAmtString
        Log.d("Calculation", "Before Tax Amount Rounded Off: ${totalAmt.toPlainString()} - ${totalDiscAmtRounded.toPlainString()} = $beforeTaxAmt")

        // Tax is taken on the before-tax amount and rounded; at 6%, 16.15 * 0.06 = 0.9690, stored
        // as 0.97.
        val totalTaxAmt = beforeTaxAmt.multiply(taxPercentage).setScale(2, RoundingMode.HALF_UP)
        val totalTaxAmtString = totalTaxAmt.toPlainString()
        stockItem.totalTaxAmount = totalTaxAmtString
        Log.d("Calculation", "Total Tax Amount Rounded Off: ${beforeTaxAmt.toPlainString()} * ${taxPercentage.toPlainString()} = $totalTaxAmt")

        // The line total adds the rounded parts: 16.15 + 0.97 = 17.12.
        val totalAmtWithTax = (beforeTaxAmt.add(totalTaxAmt)).setScale(2, RoundingMode.HALF_UP)
        val totalAmtString = totalAmtWithTax.toPlainString()
        stockItem.totalAmount = totalAmtString
        Log.d("Calculation", "Total Amount Rounded Off: ${beforeTaxAmt.toPlainString()} + ${totalTaxAmt.toPlainString()} = $totalAmtWithTax")
        Log.d("Calculation", "````````````````````````````````````````````")
    }
}
