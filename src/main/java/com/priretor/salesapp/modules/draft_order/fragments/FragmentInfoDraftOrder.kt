/*
 * Shows and edits the header of a draft sales order: dates, purchase order number, remarks,
 * bill-to and delivery-to details, branch and warehouse. onCreateView binds the fields, loads
 * branch and warehouse lists from files into maps keyed by name, and fills the fields from the
 * host activity's Document and an optional Customer. Where the document has no branch or
 * warehouse, it falls back to the user's defaults. The host activity pushes changes in through
 * populateCustomer, populateSite and updateDocumentNumber, and calls validateInputs and then
 * saveDocument to write the field values back into the same Document it handed out.
 */
package com.priretor.salesapp.modules.draft_order.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.priretor.salesapp.R
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.draft_order.activities.ActivityDocumentDraftOrder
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
import java.util.LinkedHashMap
import java.util.Locale

class FragmentInfoDraftOrder : BaseFragment {
    private lateinit var documentNumberText: MaterialEditText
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
    private lateinit var warehouseText: MaterialDropdown

    private lateinit var document: Document
    /**
     * Set only by the constructor and read once in onCreateView; later customer choices reach the
     * screen through populateCustomer instead.
     */
    private val customer: Customer?

    private lateinit var branchMap: LinkedHashMap<String, Branch>
    /**
     * Both maps are keyed by display name, because the branch and warehouse fields hold names and
     * saveDocument turns that text back into objects through these maps. If two entries share a
     * name, the one later in the file list replaces the earlier.
     */
    private lateinit var warehouseMap: LinkedHashMap<String, Warehouse>

    /**
     * Pattern gives a four-digit year, then two-digit month and day, joined by hyphens; both
     * default dates below are formatted with it.
     */
    private lateinit var sdf: SimpleDateFormat
    private lateinit var parentActivity: ActivityDocumentDraftOrder

    constructor(mCustomer: Customer?) {
        customer = mCustomer
    }
    // The fragment manager rebuilds the fragment through this one after recreation; ViewPagerAdapter then shows
    // the screen's own page instead.
    constructor() : this(null)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_info, null)
        documentNumberText = view.findViewById(R.id.document_number)
        documentDateText = view.findViewById(R.id.document_date)
        deliveryDateText = view.findViewById(R.id.delivery_date)
        purchaseOrderNumberText = view.findViewById(R.id.purchase_order_number)
        remarkText = view.findViewById(R.id.remark)
        internalRemarkText = view.findViewById(R.id.internal_remark)
        customerCodeText = view.findViewById(R.id.customer_code)
        customerNameBillToText = view.findViewById(R.id.customer_name_bill_to)
        customerAddressBillToText = view.findViewById(R.id.customer_address_bill_to)
        customerNameDeliveryToText = view.findViewById(R.id.customer_name_delivery_to)
        customerAddressDeliveryToText = view.findViewById(R.id.customer_address_delivery_to)
        customerContactText = view.findViewById(R.id.customer_contact)
        branchText = view.findViewById(R.id.branch)
        warehouseText = view.findViewById(R.id.warehouse)

        branchMap = LinkedHashMap()
        warehouseMap = LinkedHashMap()

        // The fragment works only inside ActivityDocumentDraftOrder; any other host makes this
        // cast throw.
        parentActivity = activity as ActivityDocumentDraftOrder

        // saveDocument writes the edited values back into the object read here.
        document = parentActivity.document

        sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        val branchList: ArrayList<Branch> =
            handlerFiles.readFileList("branch", Branch::class.java)
        val warehouseList: ArrayList<Warehouse> =
            handlerFiles.readFileList("warehouse", Warehouse::class.java)
        for (b in branchList) branchMap[b.name] = b
        for (w in warehouseList) warehouseMap[w.name] = w

        // A new customer would change item prices, so the customer can be changed only while the
        // document has no stock items; otherwise the activity's customer search runs.
        customerCodeText.addOnClickListener {
            if (parentActivity.document.stockItems.size > 0) handlerAlert.setToast("Changing customer affects item pricing\nPlease remove stock items")
            else parentActivity.searchCustomer()
            // Drops focus so the field does not keep the cursor after the tap.
            customerCodeText.clearFocus()
        }

        if (customer != null) populateCustomer(customer)

        // The number field is made visible only when the document already has a number;
        // updateDocumentNumber does the same once a number exists.
        if (document.number.isNotEmpty()) {
            documentNumberText.setText(document.number)
            documentNumberText.visibility = View.VISIBLE
        }
        // An empty document date defaults to today.
        if (document.date.isNotEmpty()) documentDateText.setText(document.date)
        else documentDateText.setText(sdf.format(Calendar.getInstance().time))
        if (document.deliveryDate.isNotEmpty()) deliveryDateText.setText(document.deliveryDate)
        else {
            // An empty delivery date defaults to one day after today. Calendar.add rolls over
            // month and year ends, so the last day of a month yields the first day of the next.
            val calendar: Calendar = Calendar.getInstance()
            calendar.add(Calendar.DATE, 1)
            deliveryDateText.setText(sdf.format(calendar.time))
        }
        purchaseOrderNumberText.setText(document.purchaseOrderNumber)
        remarkText.setText(document.remark)
        internalRemarkText.setText(document.internalRemark)
        branchText.setText(document.branch.name)
        warehouseText.setText(document.warehouse.name)

        // set default branch and warehouse
        val user: User = handlerFiles.readFile("user", User::class.java)

        // With no branch on the document, the user's default branch code is looked up. If no
        // branch matches, the field stays empty and validateInputs later reports it.
        // selectedBranch comes from the map by name and is null if that name is not a key.
        if (branchText.getText().isEmpty()) {
            var b = branchList.find { user.defaultBranchCode == it.code }
            if (b != null) {
                document.branch = b
                branchText.setText(document.branch.name)
                parentActivity.selectedBranch = branchMap[branchText.getText()]
            }
        } else parentActivity.selectedBranch = branchMap[branchText.getText()]

        // Same fallback for the warehouse. An empty warehouse later produces the "Default
        // Warehouse Error" toast in validateInputs.
        if (warehouseText.getText().isEmpty()) {
            val w = warehouseList.find { user.defaultWarehouseCode == it.code }
            if (w != null) {
                document.warehouse = w
                warehouseText.setText(document.warehouse.name)
                parentActivity.selectedWarehouse = warehouseMap[warehouseText.getText()]
            }
        } else parentActivity.selectedWarehouse = warehouseMap[warehouseText.getText()]

        // These three fields are read-only even on drafts; only code sets them.
        documentNumberText.setEnable(false)
        branchText.setEnable(false)
        warehouseText.setEnable(false)

        // Documents that are no longer drafts are shown with every field locked.
        if (!document.isDraft) setPreview()

        return view
    }

    /**
     * Disables every input field; nothing in this class enables them again.
     */
    fun setPreview() {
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

    /**
     * Overwrites both the bill-to and the delivery-to fields with the customer's data, so an
     * earlier populateSite choice is replaced.
     */
    fun populateCustomer(customer: Customer) {
        customerCodeText.setText(customer.code)
        customerNameBillToText.setText(customer.nameBillTo)
        customerAddressBillToText.setText(customer.addressBillTo)
        customerNameDeliveryToText.setText(customer.nameDeliveryTo)
        customerAddressDeliveryToText.setText(customer.addressDeliveryTo)
        customerContactText.setText(customer.telephone)

        customerCodeText.clearFocus()

        // Sets the error text to empty, replacing any message an earlier validateInputs left on
        // these fields.
        customerNameBillToText.setError("")
        customerAddressBillToText.setError("")
        customerNameDeliveryToText.setError("")
        customerAddressDeliveryToText.setError("")
        customerContactText.setError("")
    }

    /**
     * Changes only the delivery-to name and address; bill-to and contact keep the customer's
     * values.
     */
    fun populateSite(site: Site) {
        customerNameDeliveryToText.setText(site.name)
        customerAddressDeliveryToText.setText(site.address)

        customerNameDeliveryToText.setError("")
        customerAddressDeliveryToText.setError("")
    }

    /**
     * Shows document.number as it stands on the shared Document, so that number must be set before
     * this is called.
     */
    fun updateDocumentNumber() {
        documentNumberText.setText(document.number)
        documentNumberText.visibility = View.VISIBLE
        documentNumberText.setEnable(false)
    }

    /**
     * Runs every check instead of stopping at the first failure, so each empty required field gets
     * its own error. Purchase order number and both remarks are optional.
     */
    fun validateInputs(): Boolean {
        var hasInput = true
        if (documentDateText.getText().isEmpty()) {
            documentDateText.setError("Please select a document date")
            hasInput = false
        }

        if (deliveryDateText.getText().isEmpty()) {
            deliveryDateText.setError("Please select a delivery date")
            hasInput = false
        }

        if (customerCodeText.getText().isEmpty()) {
            customerCodeText.setError("Please select customer code")
            hasInput = false
        }

        if (customerNameBillToText.getText().isEmpty()) {
            customerNameBillToText.setError("Please enter customer name")
            hasInput = false
        }

        if (customerAddressBillToText.getText().isEmpty()) {
            customerAddressBillToText.setError("Please enter customer address")
            hasInput = false
        }

        if (customerNameDeliveryToText.getText().isEmpty()) {
            customerNameDeliveryToText.setError("Please enter customer name")
            hasInput = false
        }

        if (customerAddressDeliveryToText.getText().isEmpty()) {
            customerAddressDeliveryToText.setError("Please enter customer address")
            hasInput = false
        }

        if (customerContactText.getText().isEmpty()) {
            customerContactText.setError("Please enter customer contact")
            hasInput = false
        }

        if (branchText.getText().isEmpty()) {
            branchText.setError("Please select branch code")
            hasInput = false
        }

        // The warehouse dropdown gets no field error. An empty warehouse instead switches the
        // toast to the warehouse message, even when other fields are also empty.
        var alertWarehouse = false
        if (warehouseText.getText().isEmpty()) {
            alertWarehouse = true
            hasInput = false
        }

        if (!hasInput) {
            if (!alertWarehouse) handlerAlert.setToast("Please enter all fields")
            else handlerAlert.setToast("Default Warehouse Error")
        }
        return hasInput
    }

    /**
     * Call only after validateInputs returns true. An empty branch or warehouse name, or any name
     * missing from the maps, makes the !! below throw NullPointerException.
     */
    fun saveDocument() {
        with(document) {
            number = documentNumberText.getText()
            date = documentDateText.getText()
            deliveryDate = deliveryDateText.getText()
            purchaseOrderNumber = purchaseOrderNumberText.getText()
            remark = remarkText.getText()
            internalRemark = internalRemarkText.getText()
            // Inside with(document), customer resolves to the document's customer, not the
            // fragment's field, because the with receiver is searched before the fragment's
            // members.
            customer.code = customerCodeText.getText()
            customer.nameBillTo = customerNameBillToText.getText()
            customer.addressBillTo = customerAddressBillToText.getText()
            customer.nameDeliveryTo = customerNameDeliveryToText.getText()
            customer.addressDeliveryTo = customerAddressDeliveryToText.getText()
            customer.telephone = customerContactText.getText()
            branch = branchMap[branchText.getText()]!!
            warehouse = warehouseMap[warehouseText.getText()]!!
        }
    }

    companion object {
        const val TAG: String = "Information"
    }
}
