package com.fendelix.duijiang

import androidx.fragment.app.FragmentActivity

import io.dcloud.feature.uniapp.UniSDKInstance

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyAppModuleTest {
    private lateinit var module: MyAppModule

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        module = MyAppModule().apply {
            mUniSDKInstance = UniSDKInstance(activity, "file:${activity.filesDir}/www/index.html")
        }
    }

    @Test
    fun appFlavorIsRelease() {
        assertEquals("release", module.appFlavor())
    }
}
