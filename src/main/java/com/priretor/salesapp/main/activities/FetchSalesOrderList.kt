package com.priretor.salesapp.main.activities

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * Writes the status code and body into the refs for a completion handler to read afterwards.
 */
suspend fun fetchSalesOrderList(
    draft: Boolean,
    activity: BaseActivity,
    postData: JSONObject,
    result: Ref.IntRef,
    content: Ref.ObjectRef<String>
) {
    // The draft flag decides which listing endpoint is used.
    val url = if (draft) {
        "sales/draft_listing.php"
    } else {
        "sales/so_listing.php"
    }
    //obtain json result back in a pair
    val res = activity.handlerApi.httpPost(url, postData)
    //get result
    result.element = res.first
    //get content
    content.element = res.second

}
