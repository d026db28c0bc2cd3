/*
 * Adds a fixed release flavor and an update routine that unpacks a zip package over the app's
 * resource folder. updateMP resolves both the zip and the target folder through the SDK instance.
 * checkEntriesInside then vets every entry path, zip4j extracts the archive, and the activity is
 * recreated so the new files load. Any failure along the way is logged and stops the remaining
 * steps.
 */
package com.fendelix.duijiang

import android.net.Uri

import androidx.core.net.toFile
import androidx.fragment.app.FragmentActivity

import com.fendelix.unimp.modules.AppModule

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.utils.UniLogUtils

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

class MyAppModule : AppModule() {
    @UniJSMethod(uiThread = false)
    override fun appFlavor() :String{
        return "release"
    }
@UniJSMethod(uiThread = true)
    override fun updateMP(path: String) {
//        重写解压覆盖
        try {
            val fileUri = mUniSDKInstance.rewriteUri(Uri.parse(path), "file")
            val zipFile = fileUri.toFile()

            // The target folder is taken as the parent directory of this rewritten file URI, not
            // the URI's own file.
            val targetUri = mUniSDKInstance.rewriteUri(Uri.parse(""), "file")
            val wwwFolderPath = targetUri.toFile()
            val wwwFolder = wwwFolderPath.parentFile
            UniLogUtils.i("www："+wwwFolder)
            if (wwwFolder != null && wwwFolder.exists()) {
                // Runs before extraction; an IOException thrown here lands in the catch below, so
                // nothing is extracted and the activity is not recreated.
                checkEntriesInside(zipFile, wwwFolder)
                net.lingala.zip4j.ZipFile(zipFile).extractAll(wwwFolder.path)
                (mUniSDKInstance.context as FragmentActivity).recreate()
            }else{
                UniLogUtils.i("www文件夹不存在")
            }
        } catch (e: Throwable) {
            UniLogUtils.e("解压失败，"+e.message)
        }
    }

    private fun checkEntriesInside(zipFile: File, targetDir: File) {
        val base = targetDir.canonicalFile
        ZipFile(zipFile).use { zip ->
            for (entry in zip.entries()) {
                val dest = File(base, entry.name).canonicalFile
                if (dest != base && !dest.path.startsWith(base.path + File.separator)) {
                    throw IOException("zip entry outside target folder: " + entry.name)
                }
            }
        }
    }
}
