// Stand-in for a helper that androidx.core lacks: hands the check on to ContextCompat.
package androidx.core.content

import android.content.Context

object PermissionUtils {
    @JvmStatic
    fun check(context: Context, permission: String): Int = ContextCompat.checkSelfPermission(context, permission)
}
