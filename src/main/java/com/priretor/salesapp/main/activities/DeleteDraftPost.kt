package com.priretor.salesapp.main.activities

import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * Fills the shared refs that the result handler reads afterwards.
 */
internal fun deleteDraftPost(activity: BaseActivity, postData: JSONObject, result: Ref.IntRef, content: Ref.ObjectRef<String>) {
    val res = activity.handlerApi.httpPost("sales/remove_draft.php", postData)
    result.element = res.first
    content.element = res.second
}
