// Working replacement for an outside utility that is not served: the File of a file: URI.
package p4

import android.net.Uri

import java.io.File

object UriUtils {
    @JvmStatic
    fun toFile(uri: Uri): File {
        require(uri.scheme == "file") { "not a file: uri: $uri" }
        return File(uri.path!!)
    }
}
