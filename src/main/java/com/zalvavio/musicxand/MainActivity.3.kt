/*
 * Hosts the app's navigation screens and its link to playback devices. It binds a discovery
 * service through an inner ServiceConnection and keeps the resulting UPnP control point in
 * mUpnpService. It shows a device list dialog whose selection callback saves the chosen device to
 * shared preferences and restarts the HTTP link on the UI thread. Helpers reset or inspect the
 * fragments inside the nav host, and initializeDevOrientation stores portrait and landscape sizes
 * in Global based on the current orientation.
 */
package com.zalvavio.musicxand

import android.content.ComponentName
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.IBinder
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxand.common.Device
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.NavigationViewItemDecoration
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.DeviceListDialog
import com.zalvavio.musicxand.fragment.BaseFragment

class MainActivity : FragmentActivity() {
    private lateinit var mLibrary: Library

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null whenever the
     * service is not bound.
     */
    private var mUpnpService: AndroidUpnpServiceImpl? = null
    /**
     * Created on the first openDeviceListDialog call and reused afterwards, keeping
     * connectDeviceWithMskManager as its selection callback.
     */
    private var deviceListDialog: DeviceListDialog? = null

    /***************************************
     * Setup NavigationViewItemDecoration
     ***************************************/
    private var navigationViewItemDecoration: NavigationViewItemDecoration? = null
    private var navigationViewRightItemDecoration: NavigationViewItemDecoration? = null



    /**
     * Returns true, so every item chosen in the right drawer counts as handled, but nothing else
     * happens.
     */
    private val navigationViewSelectedRight = object : NavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            return true
        }
    }
    /**
     * A single instance, so the same connection object can be passed to both bind and unbind.
     */
    private val discoveryServiceConn : DiscoveryServiceConnection = DiscoveryServiceConnection()
    private val btnClick = View.OnClickListener { }

    private var mNavHostFragment: NavHostFragment? = null






    /**
     * Shows the device dialog at most once. If it is already visible, onAttach is re-run on it
     * instead. If a fragment with its tag is registered but not showing yet, the method returns,
     * so a second copy is not added.
     */
    private fun openDeviceListDialog(){
        if (deviceListDialog == null) {
            deviceListDialog = DeviceListDialog(true, ::connectDeviceWithMskManager)
        }
        deviceListDialog!!.apply {
            if( dialog?.isShowing == true ) {
                onAttach(this@MainActivity)
                return
            } else if( supportFragmentManager.findFragmentByTag(DeviceListDialog.TAG) != null )
            {
                return
            }
            show(supportFragmentManager, DeviceListDialog.TAG)
        }
    }

    /**
     * Clears autoConnect and stops bgEventHandler from getting events before the old link is
     * dropped, so the disconnect does not reach the handler.
     */
    private fun connectDeviceWithMskManager(device: Device) {
        autoConnect = false

        EventBus_MSK.sharedInstance().removeCallback(this.bgEventHandler)

        // The disconnect runs off the main thread. The UI update, the saved preferences and
        // setHttpRequestMain are posted to the UI thread only after BgEventReceiver.disconnect()
        // returns.
        object : Thread() {
            override fun run() {
                BgEventReceiver.disconnect()

                runOnUiThread {
                    setMenuConnectionTitle(device.caName)
                    Util.saveSharedPreferences_string(applicationContext, "dev_macaddr", device.macAddr)
                    Util.saveSharedPreferences_string(applicationContext, "dev_caname", device.caName)
                    Util.saveSharedPreferences_string(applicationContext, "urlcheck", "true")
                    setHttpRequestMain()
                }
            }
        }.start()
        if (autoConnect == true) {
            autoConnect = false
        }
    }




    /**
     * Pops only the top entry of the nav host's child back stack.
     */
    fun cleanFragment() {
        mNavHostFragment?.childFragmentManager?.popBackStack()
    }

    /**
     * Dismisses every child that is a BaseDialog and pops one entry. It then reloads the graph, so
     * navigation restarts at the start destination with an empty Bundle. Finally it looks up the
     * host again.
     */
    fun cleanAllFragments() {
        mNavHostFragment?.childFragmentManager?.fragments?.forEach {
            if (it as? BaseDialog != null) {
                (it as BaseDialog).dismiss()
            }
        }
        mNavHostFragment?.childFragmentManager?.popBackStack()
        val graft = mNavHostFragment?.navController?.graph
        mNavHostFragment?.navController?.setGraph(R.navigation.activity_main)
        mNavHostFragment?.navController?.setGraph(graft!!, Bundle())
        mNavHostFragment = supportFragmentManager.findFragmentById( R.id.nav_host_fragment) as? NavHostFragment
    }

    /**
     * Returns the first child fragment of the nav host, or null if no NavHostFragment is found
     * under nav_host_fragment.
     */
    private fun getShowingFragment(): Fragment? {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as? NavHostFragment
        navHostFragment?.let {
            val fragments = it.childFragmentManager.fragments
            return fragments[0]
        }
        return null
    }






    // dev bind 콜백
    inner class DiscoveryServiceConnection : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Casts the binder to MyService.MyServiceBinder and builds a control point for the
            // server and renderer device types. Its callback only logs each device it adds.
            mUpnpService = (service as MyService.MyServiceBinder).createMediaControlPoint(
                supportFragmentManager
                , UpnpUtil.SERVER_DEVICE_TYPE
                , UpnpUtil.RENDERER_DEVICE_TYPE
                , object : AndroidUpnpServiceImpl.Callback {
                    override fun AddDevice(device: Device) {
                        WLog.e(
                            device.toString()
                        )
                    }
                })
        }

        /**
         * Android calls this when the bound service is lost unexpectedly, not when it is unbound
         * normally.
         */
        override fun onServiceDisconnected(className: ComponentName) {
            mUpnpService = null
        }
    }



    private fun initializeDevOrientation() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Global.orientation = PlaylistInternal.PLAYLIST_ORIENTATION_PORTRAIT
            // Portrait sizes follow the display, and landscape sizes are the display sizes
            // swapped.
            Global.portraitWidth = Global.displayWidth
            Global.portraitHeight = Global.displayHeight
            Global.landscapeWidth = Global.displayHeight
            Global.landscapeHeight = Global.displayWidth
        } else {
            // In landscape, the display width is the landscape width. For example, a 2340x1080
            // display gives landscape 2340x1080 and portrait 1080x2340.
            Global.orientation = PlaylistInternal.PLAYLIST_ORIENTATION_LANDSCAPE
            Global.portraitWidth = Global.displayHeight
            Global.portraitHeight = Global.displayWidth
            Global.landscapeWidth = Global.displayWidth
            Global.landscapeHeight = Global.displayHeight
        }
    }

}
