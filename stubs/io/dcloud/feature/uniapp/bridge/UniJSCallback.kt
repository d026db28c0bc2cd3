// Stand-in for the uni-app host SDK (not served by any registry): the JavaScript callback that a
// module answers on.
package io.dcloud.feature.uniapp.bridge

interface UniJSCallback {
    /** Last answer: the JavaScript side drops the callback after it. */
    fun invoke(data: Any?)

    /** An answer after which the callback stays usable. */
    fun invokeAndKeepAlive(data: Any?)
}
