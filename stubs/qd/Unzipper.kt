// Working replacement for an outside utility that is not served: unpacks a zip file.
package qd

import java.io.File
import java.util.zip.ZipFile

class Unzipper(private val zip: File) {
    /** Writes every entry under dir, making folders and overwriting files. */
    fun extract(dir: String) {
        ZipFile(zip).use { zipFile ->
            for (entry in zipFile.entries()) {
                val dest = File(dir, entry.name)
                if (entry.isDirectory) {
                    dest.mkdirs()
                    continue
                }
                dest.parentFile?.mkdirs()
                zipFile.getInputStream(entry).use { input ->
                    dest.outputStream().use { input.copyTo(it) }
                }
            }
        }
    }
}
