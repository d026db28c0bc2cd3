package com.fendelix.unimp.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter

import androidx.fragment.app.FragmentActivity

import io.dcloud.feature.uniapp.UniSDKInstance

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleModuleTest {
    private lateinit var activity: FragmentActivity
    private lateinit var module: BleModule
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val events = mutableListOf<Map<String, Any?>>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        module = BleModule().apply {
            mUniSDKInstance = UniSDKInstance(activity, "file:///www/index.html") { name, params ->
                if (name == "bluetoothState") events += params
            }
        }
        module.initBle()
    }

    @After
    fun tearDown() {
        module.destroy()
    }

    @Test
    fun isEnabledFollowsTheAdapter() {
        assertTrue(module.isEnabled())
        shadowOf(adapter).setEnabled(false)
        assertFalse(module.isEnabled())
    }
}
