package com.priretor.salesapp.handlers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.priretor.salesapp.R
import com.priretor.salesapp.main.activities.BaseActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.URL
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles http request to API server.
 * These functions include:
 * - Send post data to [endPoint] in API Server
 * - Convert JSON Array to Array List
 */
class HandlerApi(var ctx: Context) {
    /**
     * Check if there is network access available
     */
    fun isNetworkConnected(): Boolean {
        val connectivityManager =
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connected = connectivityManager.activeNetwork?.let { network ->
            connectivityManager.getNetworkCapabilities(network)?.let { actNw ->
                return@let when {
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    else -> false
                }
            }
        }
        // The chain yields null when there is no active network or no capabilities, and that
        // counts as not connected. Only Wi-Fi, cellular or Ethernet transports count as connected.
        return connected is Boolean && connected
    }

    /**
     * Send the posted data to the given [endPoint] with [postData] as the RequestBody.
     * Return a Pair containing the result and information of the response that is success or failed.
     * Parameters for the Pair:
     * - First: An integer that indicate the status of the request response.
     * - Second: The content of the response.
     */
    fun httpPost(endPoint: String, postData: JSONObject): Pair<Int, String> {
        // The parts are joined with no separator, so any slashes must come from the resources or
        // from endPoint.
        val urlLink =
            ctx.resources.getString(R.string.server_url) + ctx.resources.getString(R.string.server_api) + endPoint
        log("Data", "Hitting $urlLink")
        log("Data", "Post Data: $postData")

        var responseBody = "No Data"
        var result: Pair<Int, String>
        if (isNetworkConnected()) {
            try {
                val url = URL(urlLink)
                val httpsURLConnection: HttpURLConnection = url.openConnection() as HttpURLConnection
                httpsURLConnection.requestMethod = "POST"
                httpsURLConnection.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=utf-8"
                )
                httpsURLConnection.setRequestProperty("Accept", "application/json")
                // The read timeout is 30 000 ms.
                httpsURLConnection.readTimeout = 30000
                httpsURLConnection.doOutput = true
                httpsURLConnection.doInput = true
                val outputStreamWriter = OutputStreamWriter(httpsURLConnection.outputStream, "utf-8")
                outputStreamWriter.write("$postData")
                outputStreamWriter.flush()
                // Closing the writer finishes the body. Reading responseCode then waits for the
                // server's reply.
                outputStreamWriter.close()
                log("Data", "Response: ${httpsURLConnection.responseCode}")
                // Only 200 counts as success. Any other status, including other 2xx codes, returns
                // "Connection Error".
                if (httpsURLConnection.responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        val dis = DataInputStream(httpsURLConnection.inputStream)
                        BufferedReader(InputStreamReader(dis)).use {
                            responseBody = it.readText()
                        }
                        httpsURLConnection.disconnect()
                        dis.close()
                        log("Data", responseBody)
                        val jsonObject = JSONObject(responseBody)
                        // A "session" object whose status is "NO" returns RESULT_EXPIRED with the
                        // server's message instead of the body. A missing "status" key or a body
                        // that is not a JSON object throws and becomes "Read Data Error".
                        if (jsonObject.has("session")) {
                            val session = jsonObject.getJSONObject("session")
                            if (session.getString("status") == "NO") {
                                return Pair(
                                    RESULT_EXPIRED,
                                    session.getString("message")
                                )
                            }
                        }
                        result = Pair(RESULT_SUCCESS, responseBody)
                    } catch (e: Exception) {
                        log("Data", "Exception 1")
                        e.printStackTrace()
                        result = Pair(RESULT_ERROR, "Read Data Error")
                    }
                } else {
                    log("Data", "Connection Error")
                    result = Pair(RESULT_ERROR, "Connection Error")
                }
            } catch (e: Exception) {
                // Failures while opening, writing or reading the status land here. Only
                // NoRouteToHostException is reported as a connection error.
                log("Data", "Exception 2")
                e.printStackTrace()
                var message = "Unexpected Error"
                if (e is NoRouteToHostException) {
                    message = "Connection Error"
                }
                result = Pair(RESULT_ERROR, message)
            }
        } else {
            val message = "No Network Detected"
            result = Pair(RESULT_NO_NETWORK, message)
        }
        // Only success is positive; every failure code is negative.
        return result
    }

    /**
     * Acts on the [result] and [content] of [httpPost], on the UI thread. A success whose
     * "response" status is "YES" runs [onSuccess]; a status "NO", an error or no network shows the
     * message and ends loading; an expired session runs [onExpired].
     */
    fun handleResult(result: Int, content: String, onSuccess: () -> Unit, onExpired: () -> Unit) {
        val activity = ctx as BaseActivity
        when (result) {
            RESULT_SUCCESS -> {
                val responseJSON = JSONObject(content).getJSONObject("response")
                if (responseJSON.getString("status") == "YES") {
                    onSuccess()
                } else {
                    activity.handlerAlert.setToast(responseJSON.getString("message"))
                    activity.loading(false)
                }
            }
            RESULT_EXPIRED -> onExpired()
            else -> {
                activity.handlerAlert.setToast(content)
                activity.loading(false)
            }
        }
    }

    /**
     * Split the string into 1000 character long pieces for logging purposes.
     */
    private fun log(tag: String, content: String) {
        val maxLogSize = 1000
        // Content is logged in chunks of up to 1000 characters. For 2500 characters, i runs 0..2
        // and logs 0–1000, 1000–2000 and 2000–2500. An exact multiple such as 2000 ends with one
        // empty chunk.
        for (i in 0..content.length / maxLogSize) {
            val start = i * maxLogSize
            var end = (i + 1) * maxLogSize
            end = if (end > content.length) content.length else end
            Log.d(tag, content.substring(start, end))
        }
    }

    /**
     * Convert JSONArray to ArrayList
     */
    fun convertJSONArrayToArrayList(jsonArray: JSONArray): ArrayList<String> {
        val gson = Gson()
        // A TypeToken is needed because ArrayList<String> loses its element type at runtime.
        val listType = TypeToken.getParameterized(ArrayList::class.java, String::class.java).type
        val objectString = jsonArray.toString()
        return gson.fromJson(objectString, listType)
    }

    companion object {
        const val RESULT_ERROR = -1
        const val RESULT_SUCCESS = 1
        const val RESULT_EXPIRED = -2
        const val RESULT_NO_NETWORK = -3
    }
}
