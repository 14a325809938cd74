package com.priretor.salesapp.main.activities

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Fills result and content for a handler to read; draft picks the draft endpoint.
 */
private fun BaseActivity.retrieveSalesOrderDetails(
    draft: Boolean,
    postData: JSONObject,
    result: Ref.IntRef,
    content: Ref.ObjectRef<String>
) {
    val url = if (draft) {
        "sales/draft_detail.php"
    } else {
        "sales/so_detail.php"
    }
    val res = handlerApi.httpPost(url, postData)
    result.element = res.first
    content.element = res.second
}
