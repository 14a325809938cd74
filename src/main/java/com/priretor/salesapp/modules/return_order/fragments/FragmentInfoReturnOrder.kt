/*
 * Shows and edits the header of a return-order document that it reads from the parent
 * ActivityDocumentReturnOrder. onCreateView binds every field and loads the branch and warehouse
 * lists from files into maps keyed by name. It then fills the form from the document, using today
 * and tomorrow for missing dates and the user's default branch and warehouse for missing ones, and
 * passes the chosen branch and warehouse to the activity. After that the other public methods
 * refresh customer, site or number, check required fields, and write the form back into the
 * document. Every method besides onCreateView uses lateinit fields, so it must only run after the
 * view exists.
 */
package com.priretor.salesapp.modules.return_order.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.priretor.salesapp.R
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.return_order.activities.ActivityDocumentReturnOrder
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
 * A non-null customer is written into the form during onCreateView, before the document's own
 * fields are shown.
 */
class FragmentInfoReturnOrder(private val customer: Customer?) : BaseFragment() {
    // The fragment manager rebuilds the fragment through this one after recreation; ViewPagerAdapter then shows
    // the screen's own page instead.
    constructor() : this(null)
    companion object {
        const val TAG = "Information"
    }

    private lateinit var parentActivity: ActivityDocumentReturnOrder
    private lateinit var document: Document
    private lateinit var sdf: SimpleDateFormat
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
    /**
     * Both maps turn the name shown in a field back into its object; if two entries share a name,
     * the later one in the file list replaces the earlier.
     */
    private lateinit var branchMap: LinkedHashMap<String, Branch>
    private lateinit var warehouseMap: LinkedHashMap<String, Warehouse>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_info, null)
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

        // The cast throws if the fragment is hosted by any other activity, and reading the
        // document here means it must already be set on the activity when the view is created.
        parentActivity = activity as ActivityDocumentReturnOrder
        document = parentActivity.document
        sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        val branches = handlerFiles.readFileList("branch", Branch::class.java)
        val warehouses = handlerFiles.readFileList("warehouse", Warehouse::class.java)
        branches.forEach { branch ->
            branchMap[branch.name] = branch
        }
        warehouses.forEach { warehouse ->
            warehouseMap[warehouse.name] = warehouse
        }

        // The customer cannot be changed while the activity's document has any stock items,
        // because prices depend on the customer; the focus is cleared either way so the field does
        // not stay selected after the tap.
        customerCodeText.addOnClickListener {
            if (parentActivity.document.stockItems.size > 0) {
                handlerAlert.setToast("Changing customer affects item pricing\nPlease remove stock items")
            } else {
                parentActivity.searchCustomer()
            }
            customerCodeText.clearFocus()
        }

        customer?.let { populateCustomer(it) }
        // The number field is shown only when the document already has a number; otherwise it
        // keeps the visibility set by the layout.
        if (document.number.isNotEmpty()) {
            documentNumberText.setText(document.number)
            documentNumberText.visibility = View.VISIBLE
        }
        if (document.date.isNotEmpty()) {
            documentDateText.setText(document.date)
        } else {
            // A new document defaults to today, formatted with the same year-month-day pattern
            // that saveDocument later stores as text.
            val date = sdf.format(Calendar.getInstance().time)
            documentDateText.setText(date)
        }
        if (document.deliveryDate.isNotEmpty()) {
            deliveryDateText.setText(document.deliveryDate)
        } else {
            // Calendar.add rolls across month and year ends, so on the last day of a month the
            // delivery date becomes the first day of the next month.
            val date = sdf.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }.time)
            deliveryDateText.setText(date)
        }
        purchaseOrderNumberText.setText(document.purchaseOrderNumber)
        remarkText.setText(document.remark)
        internalRemarkText.setText(document.internalRemark)
        branchText.setText(document.branch.name)
        warehouseText.setText(document.warehouse.name)

        val user = handlerFiles.readFile("user", User::class.java)
        // An empty branch takes the branch whose code equals the user's default branch code; if
        // none matches, the field stays empty, selectedBranch is not set, and validateInputs will
        // reject the form.
        if (branchText.getText().isEmpty()) {
            branches.find { user.defaultBranchCode == it.code }?.let {
                document.branch = it
                branchText.setText(document.branch.name)
                parentActivity.selectedBranch = branchMap[branchText.getText()]
            }
        } else {
            // A name that is no longer in the branch file keeps the document's own branch object
            // instead of clearing the selection.
            parentActivity.selectedBranch = branchMap[branchText.getText()] ?: document.branch
        }
        // Same fallback as for the branch; an unmatched default leaves the field empty, which
        // validateInputs reports with its own warehouse message.
        if (warehouseText.getText().isEmpty()) {
            warehouses.find { user.defaultWarehouseCode == it.code }?.let {
                document.warehouse = it
                warehouseText.setText(document.warehouse.name)
                parentActivity.selectedWarehouse = warehouseMap[warehouseText.getText()]
            }
        } else {
            parentActivity.selectedWarehouse = warehouseMap[warehouseText.getText()] ?: document.warehouse
        }

        // Branch and warehouse can only come from the document or the user defaults, and the
        // number only from the document, so these three are never editable here.
        documentNumberText.setEnable(false)
        branchText.setEnable(false)
        warehouseText.setEnable(false)

        // A document that is no longer a draft is shown read-only.
        if (!document.isDraft) {
            setPreview()
        }

        return view
    }

    /**
     * Locks every field, including the three that onCreateView has already disabled, so calling it
     * again changes nothing.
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
     * Changes only the views; the document takes these values when saveDocument runs. The
     * customer's telephone goes into the contact field.
     */
    fun populateCustomer(customer: Customer) {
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
     * A site replaces only the delivery-to name and address; the bill-to fields and the contact
     * keep the customer's values.
     */
    fun populateSite(site: Site) {
        customerNameDeliveryToText.setText(site.name)
        customerAddressDeliveryToText.setText(site.address)
        customerNameDeliveryToText.setError("")
        customerAddressDeliveryToText.setError("")
    }

    /**
     * Reads the number from this fragment's document, so the caller must set document.number
     * before calling this.
     */
    fun updateDocumentNumber() {
        documentNumberText.setText(document.number)
        documentNumberText.visibility = View.VISIBLE
        documentNumberText.setEnable(false)
    }

    /**
     * Checks every required field without stopping at the first failure, so each empty field gets
     * its own error. The purchase order number and both remarks are optional.
     */
    fun validateInputs(): Boolean {
        var valid = true
        var defaultWarehouseErrorResponse = false
        if (documentDateText.getText().isEmpty()) {
            documentDateText.setError("Please select a document date")
            valid = false
        }
        if (deliveryDateText.getText().isEmpty()) {
            deliveryDateText.setError("Please select a delivery date")
            valid = false
        }
        if (customerCodeText.getText().isEmpty()) {
            customerCodeText.setError("Please select customer code")
            valid = false
        }
        if (customerNameBillToText.getText().isEmpty()) {
            customerNameBillToText.setError("Please enter customer name")
            valid = false
        }
        if (customerAddressBillToText.getText().isEmpty()) {
            customerAddressBillToText.setError("Please enter customer address")
            valid = false
        }
        if (customerNameDeliveryToText.getText().isEmpty()) {
            customerNameDeliveryToText.setError("Please enter customer name")
            valid = false
        }
        if (customerAddressDeliveryToText.getText().isEmpty()) {
            customerAddressDeliveryToText.setError("Please enter customer address")
            valid = false
        }
        if (customerContactText.getText().isEmpty()) {
            customerContactText.setError("Please enter customer contact")
            valid = false
        }
        if (branchText.getText().isEmpty()) {
            branchText.setError("Please select branch code")
            valid = false
        }
        // The warehouse has no field error; an empty warehouse only changes which toast is shown.
        if (warehouseText.getText().isEmpty()) {
            defaultWarehouseErrorResponse = true
            valid = false
        }

        // A missing warehouse takes priority in the toast: with an empty warehouse and an empty
        // contact, the contact field shows its error but the toast reads "Default Warehouse
        // Error".
        if (!valid) {
            if(!defaultWarehouseErrorResponse)
                handlerAlert.setToast("Please enter all fields")
            else
                handlerAlert.setToast("Default Warehouse Error")
        }
        return valid
    }

    /**
     * Copies the UI back into document. A branch name missing from branchMap keeps the document's
     * own branch. An unmatched warehouse name falls back to a new Warehouse().
     */
    fun saveDocument() {
        // The number is copied as it stands, so a document that was never numbered gets whatever
        // text is in the hidden field.
        document.number = documentNumberText.getText()
        document.date = documentDateText.getText()
        document.deliveryDate = deliveryDateText.getText()
        document.purchaseOrderNumber = purchaseOrderNumberText.getText()
        document.remark = remarkText.getText()
        document.internalRemark = internalRemarkText.getText()
        // Customer values are written into the document's existing customer object one by one
        // instead of replacing that object.
        document.customer.code = customerCodeText.getText()
        document.customer.nameBillTo = customerNameBillToText.getText()
        document.customer.addressBillTo = customerAddressBillToText.getText()
        document.customer.nameDeliveryTo = customerNameDeliveryToText.getText()
        document.customer.addressDeliveryTo = customerAddressDeliveryToText.getText()
        document.customer.telephone = customerContactText.getText()
        document.branch = branchMap[branchText.getText()] ?: document.branch
        document.warehouse = warehouseMap[warehouseText.getText()] ?: Warehouse()
    }
}
