/*
 * Hosts the draft order screen, where a two-tab pager holds the information form and the stock
 * item lines while the activity keeps the shared Document and the selected customer, warehouse and
 * branch. The launching intent decides whether the document is new, duplicated or opened as a
 * preview. Stock items come back through a registered activity launcher that either appends a line
 * or edits one by position. Toolbar items sync lookup lists, open comments, print over Bluetooth
 * and turn the draft into a numbered local sales order row in SQLite, and the action button hands
 * the document to the sales order screen. Customer search and stock item list fragments are slid
 * over the pager through the back stack, and the menu built depends on which of them is visible.
 */
package com.priretor.salesapp.modules.draft_order.activities

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.DatabaseUtils
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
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
import com.priretor.salesapp.main.fragments.FragmentSearch
import com.priretor.salesapp.main.fragments.FragmentSettings
import com.priretor.salesapp.modules.draft_order.fragments.FragmentInfoDraftOrder
import com.priretor.salesapp.modules.draft_order.fragments.FragmentStockItemsDraftOrder
import com.priretor.salesapp.modules.sales_order.activities.ActivityDocumentSalesOrder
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Members such as fm, handler, handlerSQLite, handlerPrint, handlerAlert, loading,
 * getFromPreference and logout are used here without being declared in this class.
 */
class ActivityDocumentDraftOrder: BaseActivity() {

    // Initialize variables
    lateinit var documentType: DocumentType
    private lateinit var toolbar: MaterialToolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var viewPagerAdapter: ViewPagerAdapter
    private lateinit var actionButton: MaterialButton
    private lateinit var totalItemText: TextView
    private lateinit var totalAmountText: TextView
    private lateinit var totalTaxText: TextView
    private lateinit var totalDiscountText: TextView
    /**
     * Set while a print job is running and cleared on both success and failure; both print menu
     * items ignore taps while it is true, so a second job cannot start on top of the first.
     */
    private var isPrinting: Boolean = false
    /**
     * True when an existing document was opened without the duplicate flag, or after the server
     * accepted an upload.
     */
    var isPreview = false
    /**
     * The one Document edited on this screen; onCreate replaces the blank instance when a document
     * extra is passed, and totals, number and draft flag are written onto it throughout the
     * activity.
     */
    lateinit var document: Document
    /**
     * Registered in onCreate; a successful result carrying a stockItem extra is routed to
     * addStockItem or editStockItem.
     */
    lateinit var activityLauncher: ActivityResultLauncher<Intent>

    // fragments
    private lateinit var fragmentInfo: FragmentInfoDraftOrder
    private lateinit var fragmentStockItems: FragmentStockItemsDraftOrder
    /**
     * Stays null until newDocument opens the first stock item list and gets a new instance on each
     * call, so the menu and sync code check it for null before use.
     */
    private var fragmentStockItemList: FragmentStockItemList? = null
    private lateinit var fragmentCustomerSearch: FragmentSearch<Customer>

    // variables
    var selectedBranch: Branch? = null
    var selectedWarehouse: Warehouse? = null
    var selectedCustomer: Customer? = null

    // Override functions
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)

        //initialize views
        toolbar = findViewById(R.id.toolbar)
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.viewpager)
        totalItemText = findViewById(R.id.total_item)
        totalTaxText = findViewById(R.id.total_tax)
        totalDiscountText = findViewById(R.id.total_discount)
        totalAmountText = findViewById(R.id.total_amount)
        actionButton = findViewById(R.id.action_button)

        // initialize document type
        documentType = intent.getSerializableExtra("documentType") as DocumentType
        val toolBarTitle = "${documentType.camelCaseValue} (Draft)"
        toolbar.title = toolBarTitle
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.icon_more)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener{
            onBackPressed()
        }

        // initialize document
        document = Document(documentType = documentType)
        if (intent.hasExtra("document")) {
            document = intent.getSerializableExtra("document") as Document
            if (intent.hasExtra("duplicate")) {
                // An empty number also makes the use draft menu item visible, since
                // onCreateOptionsMenu shows it only in that case.
                document.number = ""
                document.isDraft = true
            } else {
                actionButton.text = "Upload"
                isPreview = true
            }
        }

        //initialize customer
        if (intent.hasExtra("customer")){
            // Read before the adapter is built because the information fragment takes the customer
            // in its constructor.
            selectedCustomer = intent.getSerializableExtra("customer") as Customer
        }

        // Initialize the ViewPagerAdapter
        viewPagerAdapter = ViewPagerAdapter(fm, lifecycle)

        // Add fragments to the ViewPagerAdapter
        viewPagerAdapter.addFragment(FragmentInfoDraftOrder(selectedCustomer), "Information")
        viewPagerAdapter.addFragment(FragmentStockItemsDraftOrder(), "Stock Item(s)")
        viewPagerAdapter.notifyItemRangeInserted(0, 2)

        // Set up ViewPager2 and TabLayout with the adapter
        viewPager.adapter = viewPagerAdapter
        // A limit above the page count keeps both pages created, so the stock item fragment can
        // still be asked for totals while the information tab is showing.
        viewPager.offscreenPageLimit = 10
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = viewPagerAdapter.getPageTitle(position)
            viewPager.setCurrentItem(tab.position, true)
        }.attach()

        // activity launcher for selecting stock item
        activityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data: Intent? = result.data
                // Popping the back stack removes the overlay fragment, such as the stock item
                // list, before the returned item is applied.
                fm.popBackStack()
                if (data != null){
                    val stockItem = data.getSerializableExtra("stockItem") as StockItem
                    // A position extra marks an edit of the line at that index; without it the
                    // item is added as a new line.
                    if (data.hasExtra("position")){
                        val position = data.getIntExtra("position",0)
                        editStockItem(stockItem, position)
                    }else{
                        addStockItem(stockItem)
                    }
                }
            }
        }

        // Initialize the fragments
        fragmentInfo = viewPagerAdapter.getFragment(0) as FragmentInfoDraftOrder
        fragmentStockItems = viewPagerAdapter.getFragment(1) as FragmentStockItemsDraftOrder
        // The same search fragment instance is reused by every searchCustomer call; its callback
        // first closes the overlay with onBackPressed, then stores the picked customer and fills
        // the information form with it.
        fragmentCustomerSearch = FragmentSearch(Customer::class.java) { filteredData ->
            onBackPressed()
            selectedCustomer  = filteredData as Customer
            fragmentInfo.populateCustomer(filteredData)
        }
        // Passes the current document, its type and customer to the sales order screen with the
        // duplicate flag, then finishes this activity so back navigation does not return to the
        // draft.
        actionButton.setOnClickListener {
            loading(true)
            val intent = Intent(this, ActivityDocumentSalesOrder::class.java)
            intent.putExtra("document", document)
            intent.putExtra("documentType", document.documentType)
            intent.putExtra("customer", document.customer)
            intent.putExtra("duplicate", true)
            startActivity(intent)
            finish()
        }
        actionButton.visibility = View.VISIBLE
        actionButton.text = "Create SO"
    }

    /**
     * Logs each permission with its grant result, and only when at least one was denied for the
     * settings fragment's request code shows a dialog that retries the Bluetooth search or reports
     * a Bluetooth error.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissions.forEachIndexed { index, permission ->
            Log.d("Permissions", "$permission: ${grantResults[index]}")
        }
        if (grantResults.contains(PackageManager.PERMISSION_DENIED) && requestCode == FragmentSettings.PERMISSION_REQUEST_CODE){
            val dialog = DialogGeneric(
                "Permission",
                "Please allow Bluetooth permission to connect to the printer.",
                "OK",
                { dlg, _ ->
                    dlg.dismiss()
                    handlerPrint.findBluetooth()
                },
                "CANCEL",
                { dlg, _ ->
                    dlg.dismiss()
                    handlerAlert.setToast("Bluetooth Error")
                })
            dialog.show(fm, "Dialog Generic")
        }
    }

    /**
     * The search and stock list screens get only the sync option; otherwise the document menu is
     * built, without the edit and QR code items, which have no action here.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only show the sync option while a search or stock item list fragment is visible
        if (
            !fragmentCustomerSearch.isVisible &&
            (fragmentStockItemList == null || !fragmentStockItemList!!.isVisible)
        ) {
            menuInflater.inflate(R.menu.document_menu, menu)
            menu.findItem(R.id.edit_button).isVisible = false
            menu.findItem(R.id.qr_code).isVisible = false
            // As on the sales order screen, picking a draft is offered only while there is no
            // number.
            menu.findItem(R.id.use_draft_button).isVisible = document.number.isEmpty()
            return true
        }

        // Inflate the menu, this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        // The toolbar menu's action item becomes a white sync icon; the !! means toolbar_menu must
        // contain action_button.
        menu.findItem(R.id.action_button)!!.let { menuItem ->
            menuItem.icon = ContextCompat.getDrawable(this, R.drawable.icon_sync)
            menuItem.title = "Sync"
            menuItem.icon?.setTint(ContextCompat.getColor(this, R.color.white))
            menuItem.isVisible = true
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_button -> {
                // Check if the search fragment is visible, if so, perform the search sync
                if (fragmentCustomerSearch.isVisible) {
                    fragmentCustomerSearch.loading(true)
                    // Without a network the spinner is stopped at once instead of waiting for the
                    // fetch callback.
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
                } else {
                    if (fragmentStockItemList != null && fragmentStockItemList!!.isVisible) {
                        // Perform the stock item list sync
                        fragmentStockItemList!!.sync()
                    }
                }
            }
            // Opens the comments page in a web view; the URL is server_url plus server_api plus
            // comments/?, followed by company, user id, session token, document number and the
            // document type's enum name prefixed with MOBILE_.
            R.id.comment_button ->{
                val user = handlerFiles.readFile("user", User::class.java)
                val urlStringBuilder = StringBuilder()
                urlStringBuilder.append(getString(R.string.server_url))
                urlStringBuilder.append(getString(R.string.server_api))
                urlStringBuilder.append("comments/?")
                urlStringBuilder.append("company_name=${user.company}")
                urlStringBuilder.append("&user_id=${user.id}")
                urlStringBuilder.append("&session_token=${getFromPreference(getString(R.string.session_token))}")
                urlStringBuilder.append("&document_no=${document.number}")
                urlStringBuilder.append("&document_type=MOBILE_${document.documentType.name}")
                val intent = Intent(this, ActivityWebView::class.java)
                intent.putExtra("url", urlStringBuilder.toString())
                startActivity(intent)
            }
            R.id.print_button -> {
                // Both print items need a valid form with at least one stock item and no job
                // already running; this item passes isCompany as true, the customer item below
                // keeps the default false.
                if(validatePrint() && !isPrinting){
                    printDocument(true)
                }
            }
            R.id.print_customer_button -> {
                if(validatePrint() && !isPrinting){
                    printDocument()
                }
            }
            R.id.printer_setting_button -> {
                // The adapter is taken from the system BluetoothManager and handed to the printer
                // dialog.
                val bluetoothManager: BluetoothManager =
                    getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val bluetoothAdapter: BluetoothAdapter =
                    bluetoothManager.adapter

                val dialog = DialogPrinter(bluetoothAdapter)
                dialog.show(fm, "Dialog Printer")
            }
            R.id.use_draft_button -> {
                // Turns the draft into a numbered sales order row; when validation fails the pager
                // returns to the information tab instead.
                if (fragmentInfo.validateInputs()){
                    fragmentInfo.saveDocument()

                    // generate document number
                    val user = handlerFiles.readFile("user", User::class.java)
                    // running_number holds one counter row per customer code; sqlEscapeString
                    // quotes the code so it can be embedded in the where clause.
                    val searchResult = handlerSQLite.getData(
                        "customer_code = ${DatabaseUtils.sqlEscapeString(selectedCustomer!!.code)}",
                        "running_number"
                    )
                    // Formatted as yyyy-MM-dd in the device locale, this date goes into both the
                    // counter row and the document number.
                    val currentDate = SimpleDateFormat(
                        "yyyy-MM-dd", Locale.getDefault()
                    ).format(Calendar.getInstance().time)

                    // Stays 1 unless the stored row carries today's date, so the counter restarts
                    // at 1 on each new day.
                    var runningNumber = "1"
                    if (searchResult.isEmpty()){
                        // insert data
                        val data = hashMapOf(
                            "customer_code" to selectedCustomer!!.code,
                            "sales_order" to "1",
                            "return_order" to "0",
                            "date" to currentDate
                        )
                        // First number for this customer: the new row stores sales_order 1 and
                        // return_order 0, and the number joins user code, customer code, date and
                        // 1 with hyphens.
                        handlerSQLite.insertData(data, "running_number")
                        document.number = "${user.code}-${selectedCustomer!!.code}-${currentDate}-1"
                    }else{
                        // update data
                        val data = searchResult.first()
                        // Example: a stored row dated today with sales_order 3 gives running
                        // number 4 and a number ending in -4; a row from an earlier date leaves it
                        // at 1, so the number ends in -1.
                        if (data["date"] == currentDate){
                            runningNumber = increment(data["sales_order"]!!)
                        }
                        document.number = "${user.code}-${selectedCustomer!!.code}-${currentDate}-${runningNumber}"
                        // The chosen running number and today's date are written back so the next
                        // draft for this customer continues from them.
                        data["sales_order"] = runningNumber
                        data["date"] = currentDate
                        handlerSQLite.updateData(
                            data,
                            "running_number",
                            "customer_code = ?",
                            arrayOf(selectedCustomer!!.code)
                        )
                    }
                    // RESULT_OK is set before saving, so it is what the caller receives once this
                    // activity finishes.
                    setResult(RESULT_OK)
                    // Passing true selects the manual save message in saveDocument.
                    saveDocument(true)
                }else{
                    viewPager.setCurrentItem(0, true)
                }
            }
        }
        // Every branch falls through to here, so the parent's return value is used for all items.
        return super.onOptionsItemSelected(item)
    }

    // Helper functions
    private fun addStockItem(stockItem: StockItem){
        fragmentStockItems.addStockItem(stockItem)
    }

    private fun editStockItem(stockItem: StockItem, position: Int){
        fragmentStockItems.editStockItem(stockItem, position)
    }

    /**
     * Opens the stock item list over the pager for the selected customer and warehouse;
     * validateInputs must pass first because both are dereferenced with !!, and a failed check
     * jumps back to the information tab.
     */
    fun newDocument() {
        if (fragmentInfo.validateInputs()){
            fragmentStockItemList = FragmentStockItemList(
                documentType,
                selectedCustomer!!,
                selectedWarehouse!!
            )
            // Added to the back stack so a back press, or the launcher's popBackStack after a
            // pick, closes the list again.
            fm.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_up,
                    R.anim.slide_down,
                    R.anim.slide_up,
                    R.anim.slide_down
                )
                .replace(R.id.fragment_container, fragmentStockItemList!!)
                .addToBackStack("Stock Item List")
                .commit()
        }else{
            viewPager.setCurrentItem(0, true)
        }
    }

    /**
     * Slides the shared customer search fragment over the pager and pushes it on the back stack,
     * so the onBackPressed call in its callback removes it.
     */
    fun searchCustomer() {
        // Start the new fragment
        fm.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_up,
                R.anim.slide_down,
                R.anim.slide_up,
                R.anim.slide_down
            )
            .replace(R.id.fragment_container, fragmentCustomerSearch)
            .addToBackStack("Search")
            .commit()
    }

    /**
     * Asks the stock items fragment for discount, amount, tax and item totals, stores them on the
     * document and shows them in the footer; the work is queued through handler.post rather than
     * run in the caller's frame.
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

    /**
     * Writes the document into the sales_order tables: a row with the same number is updated,
     * otherwise a new one is created, and optionalData names the header and item tables and the
     * customer code.
     */
    private fun saveDocument(isManualSave: Boolean){
        actionButton.isEnabled = false
        val optionalData = hashMapOf(
            "customer_code" to selectedCustomer!!.code,
            "table_name" to "sales_order",
            "item_table_name" to "sales_order_item"
        )

        val searchResult = handlerSQLite.getData(
            "number = ${DatabaseUtils.sqlEscapeString(document.number)}",
            "sales_order"
        )

        if (searchResult.isNotEmpty()){
            document.updateSQLite(handlerSQLite, optionalData)
            // With isManualSave false the message speaks of a missing network; the only caller in
            // this class passes true, so the manual message below is the one shown.
            if (!isManualSave) handlerAlert.setToast("No Network Detected\nFail to upload draft")
        }else{
            document.createSQLite(handlerSQLite, optionalData)
            if (!isManualSave) handlerAlert.setToast("No Network Detected\nDocument saved as draft")
        }

        if (isManualSave) handlerAlert.setToast("Document saved as draft")

        // The screen then switches to the saved state: the label becomes Upload and the menu is
        // rebuilt, which hides use draft now that the number is set.
        fragmentInfo.updateDocumentNumber()
        actionButton.text = "Upload"
        actionButton.visibility = View.VISIBLE
        // The navigation listener is set again after setSupportActionBar, as in onCreate, so the
        // up arrow keeps calling onBackPressed.
        setSupportActionBar(toolbar)
        invalidateOptionsMenu()
        toolbar.setNavigationOnClickListener{
            onBackPressed()
        }
        viewPager.setCurrentItem(0, true)
        actionButton.isEnabled = true
    }

    /**
     * Sends the document to sales/upload_mso.php as JSON, with session fields at the top level
     * and, under document_content, the header, warehouse, branch, customer, site, totals and one
     * object per stock item. selectedWarehouse, selectedBranch and selectedCustomer must all be
     * non-null, or the !! calls throw before any request is made.
     */
    private fun uploadDocument(){
        // The button and spinner stay on until the completion handler below releases them.
        actionButton.isEnabled = false
        loading(true)
        val user = handlerFiles.readFile("user", User::class.java)
        val jsonUpload = JSONObject()
        jsonUpload.put("company", user.company)
        jsonUpload.put("user_id", user.id)
        jsonUpload.put("session_token", getFromPreference(getString(R.string.session_token)))

        val jsonDocumentContent = JSONObject()
        // document
        jsonDocumentContent.put("document_no", document.number)
        jsonDocumentContent.put("document_date", document.date)
        jsonDocumentContent.put("delivery_date", document.deliveryDate)
        jsonDocumentContent.put("po_no", document.purchaseOrderNumber)
        jsonDocumentContent.put("remark", document.remark)
        // warehouse
        jsonDocumentContent.put("warehouse_id", selectedWarehouse!!.id)
        jsonDocumentContent.put("warehouse_name", selectedWarehouse!!.name)
        // branch
        jsonDocumentContent.put("branch_id", selectedBranch!!.id)
        jsonDocumentContent.put("branch_name", selectedBranch!!.name)
        // customer
        jsonDocumentContent.put("customer_id", selectedCustomer!!.id)
        jsonDocumentContent.put("customer_code", selectedCustomer!!.code)
        jsonDocumentContent.put("customer_name", selectedCustomer!!.nameDeliveryTo)
        jsonDocumentContent.put("customer_address", selectedCustomer!!.addressDeliveryTo)
        jsonDocumentContent.put("customer_name_bill_to", selectedCustomer!!.nameBillTo)
        jsonDocumentContent.put("customer_address_bill_to", selectedCustomer!!.addressBillTo)
        jsonDocumentContent.put("customer_contact", selectedCustomer!!.telephone)
        // customer site
        jsonDocumentContent.put("site_id", document.site.id)
        jsonDocumentContent.put("site_code", document.site.code)
        jsonDocumentContent.put("site_name", document.site.name)
        jsonDocumentContent.put("site_address", document.site.address)
        // total
        jsonDocumentContent.put("total_discount", document.totalDiscount)
        jsonDocumentContent.put("total_quantity", document.totalItem)
        jsonDocumentContent.put("total_tax_amount", document.totalTaxAmount)
        jsonDocumentContent.put("total_amount", document.totalAmount)

        // stock items
        val jsonStockItemArray = JSONArray()
        document.stockItems.forEach { item ->
            val jsonStockItem = JSONObject()
            jsonStockItem.put("stock_id", item.id)
            jsonStockItem.put("stock_code", item.code)
            jsonStockItem.put("stock_name", item.name)
            jsonStockItem.put("scan_code", item.scanCode)
            jsonStockItem.put("vendor_code", item.vendorCode)
            jsonStockItem.put("vendor_name", item.vendorName)
            jsonStockItem.put("brand_code", item.brandCode)
            jsonStockItem.put("brand_name", item.brandName)
            jsonStockItem.put("category_code", item.categoryCode)
            jsonStockItem.put("category_name", item.categoryName)
            jsonStockItem.put("uom", item.uom.code)
            jsonStockItem.put("base_uom", item.baseUOM)
            jsonStockItem.put("uom_conversion", item.uom.rate)
            jsonStockItem.put("quantity", item.quantity)
            jsonStockItem.put("base_quantity", item.baseQuantity)
            jsonStockItem.put("tax_code", item.taxCode)
            jsonStockItem.put("unit_price", item.unitPrice)
            jsonStockItem.put("discount_percentage", item.discountPercentage)
            jsonStockItem.put("discount_amount", item.discountAmount)
            jsonStockItem.put("discount_percentage_2", item.discountPercentage2)
            jsonStockItem.put("total_discount", item.totalDiscountAmount)
            jsonStockItem.put("tax_percentage", item.taxPercentage)
            jsonStockItem.put("tax_amount", item.totalTaxAmount)
            jsonStockItem.put("before_tax_amount", item.beforeTaxAmount)
            jsonStockItem.put("total_amount", item.totalAmount)

            jsonStockItemArray.put(jsonStockItem)
        }
        jsonDocumentContent.put("items", jsonStockItemArray)

        jsonUpload.put("document_content", jsonDocumentContent)

        // result codes as returned by handlerApi.httpPost
        var httpResult = -1
        // Written inside the IO coroutine and read in invokeOnCompletion, which runs only after
        // the coroutine has ended; if it ends without setting them, httpResult stays -1 and no
        // when branch matches.
        var httpResponse = ""
        lifecycleScope.launch(Dispatchers.IO) {
            val result = handlerApi.httpPost("sales/upload_mso.php", jsonUpload)
            httpResult = result.first
            httpResponse = result.second
        }.invokeOnCompletion {
            // The completion handler can run off the main thread, so the UI work is moved with
            // runOnUiThread.
            runOnUiThread {
                when(httpResult){
                    HandlerApi.RESULT_SUCCESS -> {
                        // A success response must hold an upload object with status and message
                        // strings; status YES means the server accepted the document.
                        val jsonObject = JSONObject(httpResponse).getJSONObject("upload")
                        val status = jsonObject.getString("status")
                        val message = jsonObject.getString("message")
                        if (status == "YES") {
                            // The local draft header and its items are deleted by number only
                            // after acceptance, so a rejected upload keeps the draft for another
                            // try.
                            handlerSQLite.deleteData(
                                arrayOf(document.number),
                                "number = ?",
                                "sales_order"
                            )
                            handlerSQLite.deleteData(
                                arrayOf(document.number),
                                "document_number = ?",
                                "sales_order_item"
                            )
                            // The document is then shown read-only: draft flag cleared, action
                            // button hidden, both fragments set to preview and the menu rebuilt.
                            document.isDraft = false
                            fragmentInfo.updateDocumentNumber()
                            actionButton.visibility = View.GONE
                            isPreview = true
                            fragmentInfo.setPreview()
                            fragmentStockItems.setPreview()
                            setSupportActionBar(toolbar)
                            invalidateOptionsMenu()
                            toolbar.setNavigationOnClickListener{
                                onBackPressed()
                            }
                        }
                        viewPager.setCurrentItem(0, true)
                        handlerAlert.setToast(message)
                        // Automatic printing needs the document_printing preference set to YES and
                        // an accepted upload; printDocument then clears the spinner itself, so
                        // loading(false) is called only in the other case.
                        if(getFromPreference("document_printing") == "YES" && status == "YES"){
                            printDocument()
                        }else{
                            loading(false)
                        }
                    }
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> {
                        handlerAlert.setToast(httpResponse)
                    }
                    HandlerApi.RESULT_EXPIRED -> {
                        handlerAlert.setToast(httpResponse)
                        // An expired session shows the server text and then logs the user out.
                        logout(true)
                    }
                }
                // Every result other than success, including the unmatched -1, turns the spinner
                // off here, since the success branch has already dealt with it.
                if (httpResult != HandlerApi.RESULT_SUCCESS) loading(false)
                actionButton.isEnabled = true
            }
        }
    }

    /**
     * Adds one to a decimal counter held as text, for example 3 becomes 4; a value that is not an
     * integer makes toInt throw NumberFormatException.
     */
    private fun increment(s: String): String {
        return (s.toInt() + 1).toString()
    }

    /**
     * Prints over Bluetooth with isCompany passed through to handlerPrint.initPrintDocument. The
     * footer texts are copied back onto the document first, so the printout carries the totals
     * shown on screen.
     */
    private fun printDocument(isCompany: Boolean = false) {
        isPrinting = true
        loading(true)
        fragmentInfo.saveDocument()
        document.totalAmount = totalAmountText.text.toString()
        document.totalItem = totalItemText.text.toString()
        document.totalDiscount = totalDiscountText.text.toString()
        document.totalTaxAmount = totalTaxText.text.toString()
        try {
            // findBluetooth runs on the calling thread inside the outer try, whose catch covers it
            // and the launch; failures during printing happen in the coroutine and are caught by
            // the inner try.
            handlerPrint.findBluetooth()
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val user = handlerFiles.readFile("user", User::class.java)
                    handlerPrint.initPrintDocument(document, documentType, selectedCustomer!!, user, isCompany=isCompany)
                    // isPrinting is cleared on the worker thread in both outcomes, while the
                    // spinner is switched off through runOnUiThread.
                    isPrinting = false
                    runOnUiThread {
                        loading(false)
                    }
                }catch (e: Exception){
                    isPrinting = false
                    e.printStackTrace()
                    runOnUiThread {
                        handlerAlert.setToast("Printing Error - ${e.message}")
                        loading(false)
                    }
                }
            }
        }catch (e:Exception) {
            isPrinting = false
            e.printStackTrace()
            handlerAlert.setToast("Printing Error - ${e.message}")
            loading(false)
        }
    }

    /**
     * Returns false when the information form fails validation, or when it passes but the document
     * has no stock items, in which case No stock item is shown.
     */
    private fun validatePrint(): Boolean {
        var isValid = fragmentInfo.validateInputs()
        if (isValid && document.stockItems.isEmpty()){
            handlerAlert.setToast("No stock item")
            isValid = false
        }
        return isValid
    }

}
