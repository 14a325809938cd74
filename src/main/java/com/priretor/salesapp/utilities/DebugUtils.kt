/*
 * Writes debug and error messages to the Android log, splitting any message of 2000 characters or
 * more into consecutive 2000-character pieces under the same tag.
 */
package com.priretor.salesapp.utilities

import android.util.Log

class DebugUtils {
    companion object {
        fun d(tag: String, message: String) {
            val maxLogSize = 2000
            if (message.length < maxLogSize) {
                Log.d(tag, message)
            } else {
                // For a 4500-character message this is 2, so the loop logs characters 0–2000,
                // 2000–4000 and then the 500-character rest.
                val chunkCount: Int = message.length / maxLogSize
                for (i in 0..chunkCount) {
                    val max = maxLogSize * (i + 1)
                    if (max >= message.length) {
                        // The last piece runs from its start to the end of the message.
                        Log.d(tag, message.substring(maxLogSize * i))
                    } else {
                        Log.d(tag, message.substring(maxLogSize * i, max))
                    }
                }
            }
        }

        /**
         * Same splitting as d, but every piece goes to the error level.
         */
        fun e(tag: String, message: String) {
            val maxLogSize = 2000
            if (message.length < maxLogSize) {
                Log.e(tag, message)
            } else {
                val chunkCount: Int = message.length / maxLogSize
                for (i in 0..chunkCount) {
                    val max = maxLogSize * (i + 1)
                    if (max >= message.length) {
                        Log.e(tag, message.substring(maxLogSize * i))
                    } else {
                        Log.e(tag, message.substring(maxLogSize * i, max))
                    }
                }
            }
        }
    }
}
