package com.fendelix.unimp.modules

import io.dcloud.feature.uniapp.common.UniModule

/**
 * The app's base module: the flavor it reports and the update of its www resources.
 */
abstract class AppModule : UniModule() {
    abstract fun appFlavor(): String

    abstract fun updateMP(path: String)
}
