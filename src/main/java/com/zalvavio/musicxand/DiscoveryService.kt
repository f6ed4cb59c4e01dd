/*
 * Tracks devices found on the local network in deviceMap and starts or stops the background
 * threads that find them, driven by Wi‑Fi state broadcasts and by calls from bound clients. Every
 * start, stop and clear request is posted as a message to DiscoveryHandler, so thread creation,
 * interruption, joining and the running flags are handled one message at a time, in posting order.
 * The listener threads get a reference to this service. deviceMap is shared with them and is
 * guarded by synchronized on the map itself. Clients bind, get the instance through MyBinder and
 * register DiscoveryEventListener callbacks.
 */
package com.zalvavio.musicxand

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Message

import com.zalvavio.musicxand.common.Device

class DiscoveryService : Service() {
    /**
     * Registered callbacks; addEventListener keeps out duplicates by equals.
     */
    val eventListeners = ArrayList<DiscoveryEventListener>()

    /**
     * Keyed by the string passed to getDevice; every access here locks the map itself, and any
     * other code touching it must lock the same object because the handler clears it.
     */
    val deviceMap: HashMap<String,Device> = hashMapOf()
    private val discoveryMsgHandler = DiscoveryHandler()
    private val mBinder = MyBinder()

    private lateinit var wifiManager: WifiManager

    /**
     * This flag and queryThreadRunning are written only inside handleMessage, so they reflect
     * which threads the handler has started and not yet joined.
     */
    var ssdpListenerThreadRunning = false
    var queryThreadRunning = false
    private val mBroadcastReceiver = object : BroadcastReceiver() {
        // Starts false, so the first enabled broadcast starts the listeners; later broadcasts
        // repeating the same state do nothing.
        var lastWifiEnabled = false

        override fun onReceive(p0: Context, intent: Intent) {
            when (intent.action) {
                WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                    var wifiEnabled = (wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED)
                    if ( wifiEnabled ) {
                        WLog.i("wifi enabled!!")
                    }
                    else {
                        WLog.i("wifi not enabled!!")
                    }
                    if ( lastWifiEnabled != wifiEnabled) {
                        if ( wifiEnabled) {
                            // Messages run in posting order: on enable the map is emptied before
                            // new threads start, and on disable the stop, which joins the threads,
                            // finishes before the clear, so no stopped thread can add entries
                            // afterwards.
                            clearDeviceMap()
                            startSsdpListenerThread()
                        } else {
                            stopSsdpListenerThread()
                            clearDeviceMap()
                        }
                        lastWifiEnabled = wifiEnabled
                    }
                }
            }
        }
    }

    inner class MyBinder: Binder() {
        fun getService(): DiscoveryService {
            return this@DiscoveryService
        }
    }

    companion object {
        private const val DISCOVERY_START_LISTENER = 0
        private const val DISCOVERY_STOP_LISTENER = 1
        private const val DISCOVERY_SEND_QUERY = 2
        private const val DISCOVERY_STOP_SEND_QUERY = 3
        private const val DISCOVERY_CLEAR_DEVICEMAP = 4
        private const val DEBUG = true
    }

    interface DiscoveryEventListener {
        fun OnDeviceAppeared(device: Device)
        fun OnDeviceIpAddrChanged(device: Device)
        fun OnDeviceDisappeared(device: Device)
    }

    override fun onBind(p0: Intent): IBinder {
        return mBinder
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, in which case the
     * intent is null.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        WLog.i("starting service...")
        // Must be set before the receiver is registered, since onReceive reads it.
        wifiManager =  applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager


        // WIFI_STATE_CHANGED_ACTION is sticky, so registering delivers the current state at once
        // and starts the listeners if Wi‑Fi is already on.
        registerReceiver(mBroadcastReceiver, IntentFilter(
                WifiManager.WIFI_STATE_CHANGED_ACTION))
    }

    override fun onDestroy() {
        // Unregistering first keeps a late broadcast from posting a start after the stop; the stop
        // itself runs later on the handler.
        unregisterReceiver(mBroadcastReceiver)
        stopSsdpListenerThread()
        WLog.i("quitting service...")
        super.onDestroy()
    }

    fun addEventListener(eventListener: DiscoveryEventListener) {
        if (eventListeners.indexOf(eventListener) < 0) {
            eventListeners.add(eventListener)
        }
    }

    fun removeEventListener(eventListener: DiscoveryEventListener) {
        eventListeners.remove(eventListener)
    }

    private fun clearDeviceMap() {
        discoveryMsgHandler.sendEmptyMessage(DISCOVERY_CLEAR_DEVICEMAP)
    }

    private fun startSsdpListenerThread() {
        discoveryMsgHandler.sendEmptyMessage(DISCOVERY_START_LISTENER)
    }

    private fun stopSsdpListenerThread() {
        discoveryMsgHandler.sendEmptyMessage(DISCOVERY_STOP_LISTENER)
    }

    /**
     * Dropping pending copies collapses a burst of calls into one message; the handler also
     * ignores it while a query thread runs.
     */
    fun sendSsdpQueries() {
        // remove old Queries
        discoveryMsgHandler.removeMessages(DISCOVERY_SEND_QUERY)
        // send new Queries
        discoveryMsgHandler.sendEmptyMessage(DISCOVERY_SEND_QUERY)
    }

    fun stopSendSsdpQueries() {
        // remove old Messages
        discoveryMsgHandler.removeMessages(DISCOVERY_STOP_SEND_QUERY)
        discoveryMsgHandler.sendEmptyMessage(DISCOVERY_STOP_SEND_QUERY)
    }
    /**
     * Unlike the private start and stop helpers, these public versions first discard pending
     * duplicates of the same request.
     */
    fun startSsdpListener() {
        // remove old Messages
        discoveryMsgHandler.removeMessages(DISCOVERY_START_LISTENER)
        discoveryMsgHandler.sendEmptyMessage(DISCOVERY_START_LISTENER)

    }
    fun stopSsdpListener() {
        // remove old Messages
        discoveryMsgHandler.removeMessages(DISCOVERY_STOP_LISTENER)
        discoveryMsgHandler.sendEmptyMessage(DISCOVERY_STOP_LISTENER)
    }

    /**
     * Copies under the lock so callers iterate a snapshot without holding it.
     */
    fun getDeviceList():ArrayList<Device> {
        val devList: ArrayList<Device> = ArrayList()
        synchronized(deviceMap) {
            devList.addAll(deviceMap.values)
        }
        return devList
    }
    fun getDevice(macAddr: String): Device? {
        synchronized(deviceMap) {
            return deviceMap[macAddr]
        }
    }


    /**
     * Uses the Looper of the thread that creates the service. The lateinit threads are only read
     * while ssdpListenerThreadRunning is true, which is set after both are assigned.
     */
    private inner class DiscoveryHandler : Handler() {
        lateinit var multicastSsdpListenerThread : MulticastSsdpListenerThread
        lateinit var bgUnicastSsdpListenerThread : UnicastSsdpListenerThread
        var unicastSsdpListenerThread : UnicastSsdpListenerThread? = null


        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                DISCOVERY_START_LISTENER -> {
                    // With Wi‑Fi off the request is dropped and the flag stays false, so a later
                    // start can still run.
                    if (wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        if (ssdpListenerThreadRunning) {
                            WLog.w("ssdpListenerThread is already running")
                        } else {
                            WLog.i("starting ssdpListenerThread..")
                            multicastSsdpListenerThread = MulticastSsdpListenerThread(wifiManager, this@DiscoveryService)
                            multicastSsdpListenerThread.start()
                            bgUnicastSsdpListenerThread = UnicastSsdpListenerThread(wifiManager, this@DiscoveryService, 60 * 1000)
                            bgUnicastSsdpListenerThread.start()
                            ssdpListenerThreadRunning = true
                        }
                    }
                }
                DISCOVERY_STOP_LISTENER    -> {
                    if (ssdpListenerThreadRunning) {
                        WLog.i("stopping ssdpListenerThread..")
                        // Both threads are interrupted before either is joined so they shut down
                        // together; join blocks the handler thread until they exit.
                        multicastSsdpListenerThread.interrupt()
                        bgUnicastSsdpListenerThread.interrupt()
                        multicastSsdpListenerThread.join()
                        bgUnicastSsdpListenerThread.join()
                        WLog.i("stopped ssdpListenerThread..")
                        ssdpListenerThreadRunning = false
                    }
                }
                DISCOVERY_SEND_QUERY       -> {
                    // At most one query thread exists at a time.
                    if ( queryThreadRunning == false ) {
                        this.unicastSsdpListenerThread = UnicastSsdpListenerThread(wifiManager, this@DiscoveryService)
                        this.unicastSsdpListenerThread!!.start()
                        queryThreadRunning = true
                    }
                }
                DISCOVERY_STOP_SEND_QUERY  -> {
                    if ( queryThreadRunning == true ) {
                        unicastSsdpListenerThread?.let {
                            it.interrupt()
                            it.join()
                            // Clearing the reference lets the next send-query message create a
                            // fresh thread.
                            this.unicastSsdpListenerThread = null
                        }
                        queryThreadRunning = false
                    }
                }
                DISCOVERY_CLEAR_DEVICEMAP  -> {
                    synchronized(this@DiscoveryService.deviceMap) {
                        this@DiscoveryService.deviceMap.clear()
                    }

                }
            }
        }

    }
}
