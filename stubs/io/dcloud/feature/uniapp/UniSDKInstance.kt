// Stand-in for the uni-app host SDK (not served by any registry): one page's instance. Its context
// is the page's Activity, bundleUrl the file: URL of the page inside the app's www folder, and
// globalEventListener receives what the modules fire as global events.
package io.dcloud.feature.uniapp

import android.content.Context
import android.net.Uri

import java.net.URL

class UniSDKInstance(
    val context: Context,
    private val bundleUrl: String,
    private val globalEventListener: ((String, Map<String, Any?>) -> Unit)? = null,
) {
    /** Resolves a relative uri against the bundle URL; an absolute one is returned as it is. */
    fun rewriteUri(uri: Uri, type: String): Uri =
        if (uri.isAbsolute) uri else Uri.parse(URL(URL(bundleUrl), uri.toString()).toString())

    fun fireGlobalEventCallback(eventName: String, params: Map<String, Any?>) {
        globalEventListener?.invoke(eventName, params)
    }
}
