/*
 * Shows and edits the header of a sales order: document number and dates, purchase order number,
 * remarks, the customer's bill-to and delivery-to details, and the branch and warehouse.
 * onCreateView loads the branch and warehouse lists into maps keyed by name, fills the fields from
 * the parent activity's shared Document, supplies defaults for empty values and passes the chosen
 * branch and warehouse to the activity. The activity then calls populateCustomer or populateSite
 * after a pick, validateInputs before saving, saveDocument to copy the field text back into the
 * Document, and updateDocumentNumber once a number exists. Every view field is lateinit and
 * assigned in onCreateView, so no public method may run before the view is created.
 */
package com.priretor.salesapp.modules.sales_order.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.priretor.salesapp.R
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.sales_order.activities.ActivityDocumentSalesOrder
import com.priretor.salesapp.profiles.Branch
import com.priretor.salesapp.profiles.Customer
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.Site
import com.priretor.salesapp.profiles.User
import com.priretor.salesapp.profiles.Warehouse
import com.priretor.salesapp.views.MaterialDropdown
import com.priretor.salesapp.views.MaterialEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * customer, when not null, fills the customer fields at view creation; a null value leaves them as
 * the layout provides.
 */
class FragmentInfoSalesOrder(private val customer: Customer?) : BaseFragment() {
    // The fragment manager rebuilds the fragment through this one after recreation; ViewPagerAdapter then shows
    // the screen's own page instead.
    constructor() : this(null)

    //#region FIELDS
    companion object {
        const val TAG: String = "Information"
    }


    /**
     * Shown only when the document already has a number, and never editable.
     */
    private lateinit var documentNumberText: MaterialEditText
    /**
     * Both date fields hold text in the yyyy-MM-dd pattern of sdf.
     */
    private lateinit var documentDateText: MaterialEditText
    private lateinit var deliveryDateText: MaterialEditText
    private lateinit var purchaseOrderNumberText: MaterialEditText
    private lateinit var remarkText: MaterialEditText
    private lateinit var internalRemarkText: MaterialEditText

    private lateinit var customerCodeText: MaterialEditText
    private lateinit var customerNameBillToText: MaterialEditText
    private lateinit var customerAddressBillToText: MaterialEditText
    private lateinit var customerNameDeliveryToText: MaterialEditText
    private lateinit var customerAddressDeliveryToText: MaterialEditText
    private lateinit var customerContactText: MaterialEditText

    private lateinit var branchText: MaterialEditText
    /**
     * Although it is a dropdown, it is disabled in onCreateView, so its value comes only from the
     * document or the user's default warehouse.
     */
    private lateinit var warehouseText: MaterialDropdown
    /**
     * Keyed by name because lookups use the field text. If two branches share a name, the later
     * one in file order replaces the earlier.
     */
    private lateinit var branchMap: LinkedHashMap<String, Branch>
    private lateinit var warehouseMap: LinkedHashMap<String, Warehouse>

    /**
     * Set by a cast in onCreateView, so hosting this fragment in any other activity throws
     * ClassCastException.
     */
    private lateinit var parentActivity: ActivityDocumentSalesOrder
    /**
     * The same object as parentActivity.document when the view was created. If the activity
     * replaces its document, saveDocument keeps writing to the old one until populateDocument
     * runs.
     */
    private lateinit var document: Document
    private lateinit var sdf: SimpleDateFormat
    //#endregion

    //#region CREATION
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.fragment_info, null)

        documentNumberText = v.findViewById(R.id.document_number)
        documentDateText = v.findViewById(R.id.document_date)
        deliveryDateText = v.findViewById(R.id.delivery_date)
        purchaseOrderNumberText = v.findViewById(R.id.purchase_order_number)
        remarkText = v.findViewById(R.id.remark)
        internalRemarkText = v.findViewById(R.id.internal_remark)

        customerCodeText = v.findViewById(R.id.customer_code)
        customerNameBillToText = v.findViewById(R.id.customer_name_bill_to)
        customerAddressBillToText = v.findViewById(R.id.customer_address_bill_to)
        customerNameDeliveryToText = v.findViewById(R.id.customer_name_delivery_to)
        customerAddressDeliveryToText = v.findViewById(R.id.customer_address_delivery_to)
        customerContactText = v.findViewById(R.id.customer_contact)

        branchText = v.findViewById(R.id.branch)
        warehouseText = v.findViewById(R.id.warehouse)
        branchMap = LinkedHashMap()
        warehouseMap = LinkedHashMap()

        // The host activity owns the Document; this fragment edits it but does not create it.
        parentActivity = activity as ActivityDocumentSalesOrder
        document = parentActivity.document
        sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        // Both lists come from handlerFiles in BaseFragment and supply the default lookups below.
        val branches = handlerFiles.readFileList("branch", Branch::class.java)
        val warehouses = handlerFiles.readFileList("warehouse", Warehouse::class.java)

        for (b in branches) {
            branchMap[b.name] = b
        }

        for (w in warehouses) {
            warehouseMap[w.name] = w
        }

        // The customer's prices apply to stock items already added, so a customer change is
        // refused while any item exists. Focus is cleared in both cases.
        customerCodeText.addOnClickListener {
            if (parentActivity.document.stockItems.count() > 0) {
                handlerAlert
                    .setToast("Changing customer affects item pricing\nPlease remove stock items")
            } else {
                parentActivity.searchCustomer()
            }
            customerCodeText.clearFocus()
        }

        if (customer != null) {
            populateCustomer(customer)
        }

        // Without a number the field keeps the visibility that the layout gives it.
        if (document.number.isNotEmpty()) {
            documentNumberText.setText(document.number)
            documentNumberText.visibility = View.VISIBLE
        }

        // A new document shows today's date. It reaches the Document only when saveDocument runs.
        if (document.date.isNotEmpty()) {
            documentDateText.setText(document.date)
        } else {
            val documentDate = sdf.format(Calendar.getInstance().time)
            documentDateText.setText(documentDate)
        }

        if (document.deliveryDate.isNotEmpty()) {
            deliveryDateText.setText(document.deliveryDate)
        } else {
            // Delivery defaults to tomorrow. Calendar.add rolls the month and year, so the last
            // day of a month gives the first of the next.
            val cal: Calendar = Calendar.getInstance()
            cal.add(Calendar.DATE, 1)
            val deliveryDate = sdf.format(cal.time)
            deliveryDateText.setText(deliveryDate)
        }

        purchaseOrderNumberText.setText(document.purchaseOrderNumber)
        remarkText.setText(document.remark)
        internalRemarkText.setText(document.internalRemark)
        branchText.setText(document.branch.name)
        warehouseText.setText(document.warehouse.name)

        // The stored user supplies the default branch and warehouse codes.
        val user = handlerFiles.readFile("user", User::class.java)

        // An empty branch takes the user's default, matched by code. If none matches, the field
        // stays empty, selectedBranch is left unset and validateInputs flags the branch. A name
        // not in branchMap gives selectedBranch null.
        if (branchText.text.isEmpty()) {
            val br = branches.firstOrNull { x -> user.defaultBranchCode == x.code }
            if (br != null) {
                document.branch = br
                branchText.setText(document.branch.name)
                parentActivity.selectedBranch = branchMap[branchText.text]
            }
        } else {
            parentActivity.selectedBranch = branchMap[branchText.text]
        }

        // This follows the branch logic. An unmatched default leaves the field empty, and
        // validateInputs then shows the warehouse-specific toast.
        if (warehouseText.text.isEmpty()) {
            val wh = warehouses.firstOrNull { w -> user.defaultWarehouseCode == w.code }
            if (wh != null) {
                document.warehouse = wh
                warehouseText.setText(document.warehouse.name)
                parentActivity.selectedWarehouse = warehouseMap[warehouseText.text]
            }
        } else {
            parentActivity.selectedWarehouse = warehouseMap[warehouseText.text]
        }

        // These three are always read-only: the number comes from outside, and branch and
        // warehouse come from defaults.
        documentNumberText.setEnable(false)
        branchText.setEnable(false)
        warehouseText.setEnable(false)

        // A document that is not a draft opens read-only.
        if (!document.isDraft) {
            setPreview()
        }

        return v
    }
    //#endregion

    //#region DOCUMENT
    fun populateDocument() {
        // This re-reads the activity's document so that later saves write to it. The number field
        // and the activity's selected branch and warehouse are not refreshed here.
        document = parentActivity.document

        documentDateText.setText(document.date)
        deliveryDateText.setText(document.deliveryDate)
        purchaseOrderNumberText.setText(document.purchaseOrderNumber)
        remarkText.setText(document.remark)
        internalRemarkText.setText(document.internalRemark)
        populateCustomer(document.customer)
        branchText.setText(document.branch.name)
        warehouseText.setText(document.warehouse.name)
    }
    //#endregion

    //#region PREVIEW
    fun setPreview() {
        // This disables every field, and nothing in this class enables them again, so the view
        // stays read-only.
        documentNumberText.setEnable(false)
        documentDateText.setEnable(false)
        deliveryDateText.setEnable(false)
        purchaseOrderNumberText.setEnable(false)
        remarkText.setEnable(false)
        internalRemarkText.setEnable(false)
        customerCodeText.setEnable(false)
        customerNameBillToText.setEnable(false)
        customerAddressBillToText.setEnable(false)
        customerNameDeliveryToText.setEnable(false)
        customerAddressDeliveryToText.setEnable(false)
        customerContactText.setEnable(false)
        branchText.setEnable(false)
        warehouseText.setEnable(false)
    }
    //#endregion

    //#region CUSTOMER
    fun populateCustomer(customer: Customer) {
        // This overwrites both the bill-to and delivery-to fields from the customer. The Document
        // changes only when saveDocument runs.
        customerCodeText.setText(customer.code)
        customerNameBillToText.setText(customer.nameBillTo)
        customerAddressBillToText.setText(customer.addressBillTo)
        customerNameDeliveryToText.setText(customer.nameDeliveryTo)
        customerAddressDeliveryToText.setText(customer.addressDeliveryTo)
        customerContactText.setText(customer.telephone)
        customerCodeText.clearFocus()
        customerNameBillToText.setError("")
        customerAddressBillToText.setError("")
        customerNameDeliveryToText.setError("")
        customerAddressDeliveryToText.setError("")
        customerContactText.setError("")
    }

    /**
     * Only the delivery-to name and address change; bill-to and contact keep their values.
     */
    fun populateSite(site: Site) {
        customerNameDeliveryToText.setText(site.name)
        customerAddressDeliveryToText.setText(site.address)
        customerNameDeliveryToText.setError("")
        customerAddressDeliveryToText.setError("")
    }
    //#endregion

    //#region DOCUMENT NUMBER
    fun updateDocumentNumber() {
        // This reads the number from the fragment's own document reference, so that reference must
        // already hold the assigned number.
        documentNumberText.setText(document.number)
        documentNumberText.visibility = View.VISIBLE
        documentNumberText.setEnable(false)
    }
    //#endregion

    //#region INPUT VALIDATION
    fun validateInputs(): Boolean {
        // Every check runs even after a failure, so all empty required fields get their error at
        // once. Purchase order number and the two remarks are optional.
        var isSuccess = true
        var hasWarehouse = true

        if (documentDateText.text.isEmpty()) {
            documentDateText.setError("Please select a document date")
            isSuccess = false
        }

        if (deliveryDateText.text.isEmpty()) {
            deliveryDateText.setError("Please select a delivery date")
            isSuccess = false
        }

        if (customerCodeText.text.isEmpty()) {
            customerCodeText.setError("Please select customer code")
            isSuccess = false
        }

        if (customerNameBillToText.text.isEmpty()) {
            customerNameBillToText.setError("Please enter customer name")
            isSuccess = false
        }

        if (customerAddressBillToText.text.isEmpty()) {
            customerAddressBillToText.setError("Please enter customer address")
            isSuccess = false
        }

        if (customerNameDeliveryToText.text.isEmpty()) {
            customerNameDeliveryToText.setError("Please enter customer name")
            isSuccess = false
        }

        if (customerAddressDeliveryToText.text.isEmpty()) {
            customerAddressDeliveryToText.setError("Please enter customer address")
            isSuccess = false
        }

        if (customerContactText.text.isEmpty()) {
            customerContactText.setError("Please enter customer contact")
            isSuccess = false
        }

        if (branchText.text.isEmpty()) {
            branchText.setError("Please select branch code")
            isSuccess = false
        }

        // The warehouse gets no field error; hasWarehouse only chooses the toast below.
        if (warehouseText.text.isEmpty()) {
            hasWarehouse = false
            isSuccess = false
        }

        // A missing warehouse takes priority. For example, an empty delivery date plus an empty
        // warehouse marks the date field and shows "Default Warehouse Error" instead of the
        // general message.
        if (!isSuccess) {
            if (hasWarehouse) {
                handlerAlert.setToast("Please enter all fields")
            } else {
                handlerAlert.setToast("Default Warehouse Error")
            }
        }

        return isSuccess
    }
    //#endregion

    //#region GETTER
    fun getAutoAllocateParams(): HashMap<String, String> {
        // The warehouse is resolved by its displayed name; an unknown name sends an empty
        // warehouse_code.
        val warehouse: Warehouse? = warehouseMap[warehouseText.text]

        return hashMapOf(
            "document_date" to documentDateText.text,
            "customer_code" to customerCodeText.text,
            "warehouse_code" to (warehouse?.code ?: "")
        )
    }
    //#endregion

    //#region SETTER
    fun saveDocument() {
        // This copies every field's text into the document, including the read-only number.
        // Customer values are written into the document's existing customer object rather than a
        // new one.
        document.number = documentNumberText.text
        document.date = documentDateText.text
        document.deliveryDate = deliveryDateText.text
        document.purchaseOrderNumber = purchaseOrderNumberText.text
        document.remark = remarkText.text
        document.internalRemark = internalRemarkText.text
        document.customer.code = customerCodeText.text
        document.customer.nameBillTo = customerNameBillToText.text
        document.customer.addressBillTo = customerAddressBillToText.text
        document.customer.nameDeliveryTo = customerNameDeliveryToText.text
        document.customer.addressDeliveryTo = customerAddressDeliveryToText.text
        document.customer.telephone = customerContactText.text
        // A branch name not among the loaded branches keeps the document's branch. validateInputs only
        // checks that the text is non-empty, not that it names a loaded branch.
        document.branch = branchMap[branchText.text] ?: document.branch
        // An unknown or empty warehouse name is saved as a default Warehouse() rather than failing
        // or keeping the document's own as the branch does.
        document.warehouse = warehouseMap[warehouseText.text] ?: Warehouse()
    }
    //#endregion
}
