// Stand-in for the uni-app host SDK (not served by any registry): its log, written to
// android.util.Log.
package io.dcloud.feature.uniapp.utils

import android.util.Log

object UniLogUtils {
    private const val TAG = "UniLog"

    @JvmStatic
    fun i(msg: String?) {
        Log.i(TAG, msg ?: "null")
    }

    @JvmStatic
    fun e(msg: String?) {
        Log.e(TAG, msg ?: "null")
    }
}
