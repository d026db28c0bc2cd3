/*
 * Tests MyAppModule under Robolectric. Each test builds a fresh activity with an empty www folder
 * in its files dir, points a module's page URL into a folder and feeds updateMP an archive written
 * by zip(). The update is judged by the files left in that folder and by whether the activity is
 * destroyed after the main looper runs, which is how the recreation shows.
 */
package com.fendelix.duijiang

import android.os.Looper

import androidx.fragment.app.FragmentActivity

import io.dcloud.feature.uniapp.UniSDKInstance

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyAppModuleTest {
    private lateinit var activity: FragmentActivity
    private lateinit var www: File

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        www = File(activity.filesDir, "www").apply { mkdirs() }
    }

    private fun module(folder: File) = MyAppModule().apply {
        // updateMP unpacks into the folder named in this URL, so module(missing) aims it at a
        // folder that does not exist.
        mUniSDKInstance = UniSDKInstance(activity, "file:$folder/index.html")
    }

    /**
     * Every call rewrites the same update.zip in the files dir.
     */
    private fun zip(vararg entries: Pair<String, String>) = File(activity.filesDir, "update.zip").apply {
        ZipOutputStream(outputStream()).use { out ->
            for ((name, text) in entries) {
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
    }

    @Test
    fun appFlavorIsRelease() {
        assertEquals("release", module(www).appFlavor())
    }

    @Test
    fun updateUnpacksIntoWwwAndRecreatesTheActivity() {
        module(www).updateMP(zip("index.html" to "<p>v2</p>", "js/app.js" to "run()").path)

        assertEquals("<p>v2</p>", File(www, "index.html").readText())
        assertEquals("run()", File(www, "js/app.js").readText())
        // The files are in place before this idle, but the activity is only destroyed once the
        // queued recreation runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isDestroyed)
    }

    @Test
    fun anEntryOutsideWwwOrAMissingWwwWritesNothing() {
        // One entry that points outside www makes the whole update write nothing, including the
        // harmless ok.txt.
        module(www).updateMP(zip("ok.txt" to "x", "../evil.txt" to "x").path)
        assertFalse(File(www, "ok.txt").exists())
        assertFalse(File(activity.filesDir, "evil.txt").exists())

        val missing = File(activity.filesDir, "missing")
        module(missing).updateMP(zip("ok.txt" to "x").path)
        // The missing folder is not created, and the activity is not recreated either.
        assertFalse(missing.exists())
        assertFalse(activity.isDestroyed)
    }
}
