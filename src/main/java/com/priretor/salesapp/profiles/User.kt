/*
 * Holds a user's identity, image string, permission list, company, and default branch and
 * warehouse codes as plain mutable fields.
 */
package com.priretor.salesapp.profiles

data class User (
    var id: String = "",
    var name: String = "",
    var code: String = "",
    var email: String = "",
    var imageString: String = "",
    var permissions: ArrayList<String> = arrayListOf(),
    var company: String = "",
    var defaultBranchCode: String = "",
    var defaultWarehouseCode: String = ""
)
