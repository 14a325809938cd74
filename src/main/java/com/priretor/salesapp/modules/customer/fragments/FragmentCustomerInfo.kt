/*
 * Shows one customer's details in eight text views. onCreateView inflates the layout, looks up
 * each view, takes the Customer from the hosting ActivityCustomer and writes one field into each
 * view, with "-" standing in for an empty field.
 */
package com.priretor.salesapp.modules.customer.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.priretor.salesapp.R
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.customer.activities.ActivityCustomer
import com.priretor.salesapp.profiles.Customer

class FragmentCustomerInfo : BaseFragment() {
    /**
     * Assigned only in onCreateView, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var customer: Customer
    private lateinit var codeText: TextView
    private lateinit var priceGroupText: TextView
    private lateinit var nameDeliveryToText: TextView
    private lateinit var addressDeliveryToText: TextView
    private lateinit var nameBillToText: TextView
    private lateinit var addressBillToText: TextView
    private lateinit var contactText: TextView
    private lateinit var contactPersonText: TextView

    companion object {
        const val TAG: String = "Info"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With a null parent, the layout_* attributes on the layout's root element are not applied
        // when it is inflated.
        val rootView: View = inflater.inflate(R.layout.fragment_customer_info, null)

        codeText = rootView.findViewById(R.id.code)
        priceGroupText = rootView.findViewById(R.id.price_group)
        nameDeliveryToText = rootView.findViewById(R.id.name_delivery_to)
        addressDeliveryToText = rootView.findViewById(R.id.address_delivery_to)
        nameBillToText = rootView.findViewById(R.id.name_bill_to)
        addressBillToText = rootView.findViewById(R.id.address_bill_to)
        contactText = rootView.findViewById(R.id.contact)
        contactPersonText = rootView.findViewById(R.id.contact_person)

        // The cast throws if activity is null or not an ActivityCustomer, so this fragment only
        // works when hosted there.
        customer = (activity as ActivityCustomer).customer

        // ifEmpty swaps in "-" only for a zero-length string: a code of "" shows "-", while a code
        // of " " is shown as a blank.
        codeText.text = customer.code.ifEmpty { "-" }
        priceGroupText.text = customer.priceGroup.ifEmpty { "-" }
        nameDeliveryToText.text = customer.nameDeliveryTo.ifEmpty { "-" }
        addressDeliveryToText.text = customer.addressDeliveryTo.ifEmpty { "-" }
        nameBillToText.text = customer.nameBillTo.ifEmpty { "-" }
        addressBillToText.text = customer.addressBillTo.ifEmpty { "-" }
        // The contact view shows the customer's telephone field.
        contactText.text = customer.telephone.ifEmpty { "-" }
        contactPersonText.text = customer.contactPerson.ifEmpty { "-" }

        return rootView
    }
}
