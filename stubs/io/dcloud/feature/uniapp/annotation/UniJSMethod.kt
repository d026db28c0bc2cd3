// Stand-in for the uni-app host SDK (not served by any registry): marks a module method that
// JavaScript may call.
package io.dcloud.feature.uniapp.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UniJSMethod(val uiThread: Boolean = true)
