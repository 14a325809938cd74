package com.priretor.salesapp.main.activities

import org.json.JSONObject
import kotlin.jvm.internal.Ref

internal class DeleteDraftResultHandler(
    private val result: Ref.IntRef,
    private val activity: BaseActivity,
    private val content: Ref.ObjectRef<String>,
    private val callback: (Boolean) -> Unit
) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        // Codes other than -3, -2, -1 and 1 fall through with no toast and no callback.
        when (result.element) {
            -3, -1 ->
                activity.runOnUiThread {
                    activity.handlerAlert.setToast(content.element)
                    activity.loading(false)
                }
            -2 -> // Invalid Session
                activity.runOnUiThread {
                    activity.handlerAlert.setToast(content.element)
                    if (activity is ActivityMain) {
                        activity.sessionExpired()
                    } else {
                        activity.logout(true)
                    }
                }
            1 -> {
                // Parsing runs on the calling thread, and a missing "response", "status" or
                // "message" throws JSONException before any UI work.
                val responseBody = JSONObject(content.element)
                val responseJSON = responseBody.getJSONObject("response")
                val status = responseJSON.getString("status")
                val message = responseJSON.getString("message")
                activity.runOnUiThread {
                    // Only the exact string "YES" counts as deleted; any other status shows the
                    // server message and reports false.
                    if (status == "YES") {
                        activity.handlerAlert.setToast("Draft successfully deleted")
                        callback(true)
                    } else {
                        activity.handlerAlert.setToast(message)
                        callback(false)
                    }
                }
            }
        }
    }
}
