// Stand-in for the uni-app host SDK (not served by any registry): the base of a native module. The
// host creates the module, sets mUniSDKInstance and forwards the page's activity results.
package io.dcloud.feature.uniapp.common

import android.content.Intent

import io.dcloud.feature.uniapp.UniSDKInstance

open class UniModule {
    lateinit var mUniSDKInstance: UniSDKInstance

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}

/** A module that the host destroys with its page. */
abstract class UniDestroyableModule : UniModule() {
    abstract fun destroy()
}
