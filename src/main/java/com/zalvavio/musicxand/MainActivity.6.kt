package com.zalvavio.musicxand

import android.os.Handler
import android.view.Menu
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.NavigationViewItemDecoration
import com.zalvavio.musicxand.common.TaskManager
import com.zalvavio.musicxand.common.Util
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import org.json.JSONException
import org.json.JSONObject

class MainActivity : FragmentActivity() {

    enum class NavigationMenuKind { none, main, iService, setup }

    private var menuConnectionTitle: String = ""
    private var navigationMenuLoaded: NavigationMenuKind? = null
    private var isPlayingOrPaused: Boolean = false

    private lateinit var navigationViewItemDecoration: NavigationViewItemDecoration
    private lateinit var navigationViewSelected: NavigationView.OnNavigationItemSelectedListener
    private lateinit var navigationSetupViewSelected: NavigationView.OnNavigationItemSelectedListener
    private lateinit var navigationIServiceViewSelected: NavigationView.OnNavigationItemSelectedListener

    private fun showMenu(menu: NavigationMenuKind) {
        when (menu) {
            NavigationMenuKind.main -> {
                // Clear before inflating so items from the previously shown menu do not pile up.
                findViewById<NavigationView>(R.id.navigationView).menu.clear()
                findViewById<NavigationView>(R.id.navigationView).inflateMenu(R.menu.menu)

                findViewById<NavigationView>(R.id.navigationView)
                    .setNavigationItemSelectedListener(navigationViewSelected)

                // Anything other than the exact string "true" counts as not connected and hides
                // all device features below.
                if (Util.loadSharedPreferences(applicationContext, "urlcheck") != "true") {
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.MusicDB).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.AudioCD).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.PlayList).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.Browser).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.iService).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.Input).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.FmRadio).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.DAB).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.backgroundTasks).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.setup).isVisible =
                        false
                    //must be off unless url ok
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.PlayQueue).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.PowerOff).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.GroupPlay).isVisible =
                        false
                } else {
                    // devAudioCd is tri-state: null hides the item, while true or false only
                    // changes its title.
                    if (Global.devAudioCd != null) {
                        if (Global.devAudioCd == true) {
                            findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.AudioCD)
                                .setTitle(getString(R.string.Audio_Cd_Available))
                        } else {
                            findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.AudioCD)
                                .setTitle(getString(R.string.Audio_Cd_Empty))
                        }
                    } else {
                        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.AudioCD)
                            .isVisible = false
                    }

                    if (!Global.isFeatureEnabled("FmRadio")) {
                        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.FmRadio)
                            .isVisible = false
                        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.DAB)
                            .isVisible = false
                    } else {
                        // On a Sigma device FmRadio stays visible and only DAB is hidden.
                        if (Global.devSigma == true) {
                            findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.DAB)
                                .isVisible = false
                        }
                    }
                    if (!Global.isFeatureEnabled("Input")) {
                        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.Input)
                            .isVisible = false
                    }
                    if (!Global.isFeatureEnabled("GroupPlay")) {
                        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.GroupPlay)
                            .isVisible = false
                    }
                    // Background tasks are listed only while at least one task exists; the item is
                    // accented below.
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.backgroundTasks).isVisible =
                        TaskManager.taskCount > 0

                    val connectionTitleView = findViewById<NavigationView>(R.id.navigationView)
                        .findViewById<TextView?>(R.id.connectionTitle)
                    connectionTitleView?.let {
                        // A blank stored title falls back to the generic Connection label.
                        if (menuConnectionTitle.isNotBlank()) {
                            it.text = menuConnectionTitle
                        } else {
                            it.text = getString(R.string.Connection)
                        }
                    }

                    // PlayQueue needs both an active or paused playback and the feature flag.
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.PlayQueue)
                        .isVisible = isPlayingOrPaused && Global.playQueueEnabled
                }

                // Wake-on-LAN is offered when another stored device exists or no device is connected
                val wolDevices = loadWolDevices()
                findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.WolPowerOn).isVisible =
                    if (wolDevices.isNotEmpty()) {
                        val devMacAddr = Util.loadSharedPreferences(this, "dev_macaddr")
                        // With stored devices, Wake-on-LAN shows if any stored MAC differs from
                        // the connected one, or if no connection is confirmed. An empty list hides
                        // it even when disconnected.
                        wolDevices.any { item ->
                            item.first != devMacAddr
                        }
                            .or(Util.loadSharedPreferences(this, "urlcheck") != "true")
                    } else {
                        false
                    }

                val navigationMenuAccentIDs: IntArray =
                    intArrayOf(R.id.backgroundTasks)

                val getNavigationViewMenu: Menu =
                    findViewById<NavigationView>(R.id.navigationView).menu

                navigationViewItemDecoration.setAccentAtMenuId(
                    navigationMenuAccentIDs,
                    getNavigationViewMenu
                )

            }

            NavigationMenuKind.setup -> {
                val menuToIDMap = hashMapOf(
                    R.id.setup_musicdb to "MUSICDB",
                    R.id.setup_cdripping to "CDRIPPING",
                    R.id.setup_audio to "AUDIO",
                    R.id.setup_network to "NETWORK",
                    R.id.setup_networkservice to "SERVICE",
                    R.id.setup_internetservice to "INTERNET",
                    R.id.setup_system to "SYSTEM",
                    R.id.setup_time to "TIME",
                    R.id.setup_firmware to "FIRMWARE",
                    R.id.setup_bluetooth to "BLUETOOTH",
                    R.id.setup_license to "LICENCE"
                ).withDefault { return@withDefault "none" }

                findViewById<NavigationView>(R.id.navigationView).menu.clear()
                findViewById<NavigationView>(R.id.navigationView).inflateMenu(R.menu.menu_setup)

                val getNavigationViewMenuSize =
                    findViewById<NavigationView>(R.id.navigationView).menu.size()
                if (getNavigationViewMenuSize > 0) {
                    for (i in 0 until getNavigationViewMenuSize) {
                        val items = findViewById<NavigationView>(R.id.navigationView).menu.getItem(i)
                        // Setup items not in menuToIDMap get "none", so they stay visible only if
                        // devSetup holds an entry whose ID is "none".
                        items.isVisible = showMenuIsSetupHasID(menuToIDMap.getValue(items.itemId))
                    }
                }
                findViewById<NavigationView>(R.id.navigationView)
                    .setNavigationItemSelectedListener(navigationSetupViewSelected)

                val connectionTitleView = findViewById<NavigationView>(R.id.navigationView)
                    .findViewById<TextView?>(R.id.connectionTitle)
                connectionTitleView?.let {
                    it.text = getString(R.string.Setup)
                }

                // Setup and iService menus pass an empty list so no accent from the main menu
                // carries over.
                navigationViewItemDecoration.setAccentItemIndices(mutableListOf())

            }

            NavigationMenuKind.iService -> {
                val iServiceIconMap: MutableMap<Int, Int> = mutableMapOf(
                    1 to R.drawable.is_1,
                    2 to R.drawable.is_2,
                    3 to R.drawable.is_3,
                    4 to R.drawable.is_4,
                    5 to R.drawable.is_5,
                    6 to R.drawable.is_6,
                    7 to R.drawable.is_7,
                    8 to R.drawable.is_8,
                ).withDefault { return@withDefault R.drawable.is_0 }

                findViewById<NavigationView>(R.id.navigationView).menu.clear()

                Global.devIService?.let { jsonArray ->
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val type = jsonObject.optInt("Type", 0)
                        // A missing Name becomes "i-Service" plus the array index, e.g. "i-Service
                        // 2"; Type 2 is always titled "Internet Radio" whatever its Name.
                        val name = jsonObject.optString("Name", "i-Service $i")
                        // Each item id is the fixed base plus the entry's Type, so Type 3 gets
                        // base + 3. Two entries with the same Type share an id and cannot be told
                        // apart by the listener. The order argument i keeps the JSON array order.
                        val menuItem =
                            findViewById<NavigationView>(R.id.navigationView).menu.add(
                                Menu.NONE,
                                1996488704 + type,
                                i,
                                if (type == 2) "Internet Radio" else name
                            )
                        // Types outside 1..8, including a missing Type (read as 0), fall back to
                        // is_0 through withDefault; getValue honours that default.
                        val icon = iServiceIconMap.getValue(type)
                        menuItem.icon = applicationContext.getDrawable(icon)
                        menuItem.isVisible = true
                    }
                }

                findViewById<NavigationView>(R.id.navigationView).inflateMenu(R.menu.empty_menu)
                findViewById<NavigationView>(R.id.navigationView)
                    .setNavigationItemSelectedListener(navigationIServiceViewSelected)
                val connectionTitleView = findViewById<NavigationView>(R.id.navigationView)
                    .findViewById<TextView?>(R.id.connectionTitle)
                connectionTitleView?.let {
                    it.text = getString(R.string.Internet_Service)
                }

                navigationViewItemDecoration.setAccentItemIndices(mutableListOf())
            }

            else -> return
        }

        // Reached only for main, setup or iService; none returns early without recording the kind
        // or opening a drawer.
        navigationMenuLoaded = menu
        // Close the right drawer first so both drawers are never open together.
        findViewById<DrawerLayout>(R.id.drawerLayout)
            .closeDrawer(findViewById<NavigationView>(R.id.navigationViewRight))
        findViewById<DrawerLayout>(R.id.drawerLayout)
            .openDrawer(findViewById<NavigationView>(R.id.navigationView))
    }

    private fun showMenuIsSetupHasID(menuID: String): Boolean {
        // When devSetup is null every setup item is hidden, because this always returns false.
        Global.devSetup?.let { jsonArray ->
            for (i in 0 until jsonArray.length()) {
                val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                if (jsonObject.optString("ID") == menuID) {
                    return true
                }
            }
        }
        return false
    }

    private fun hideMenu() {
        findViewById<DrawerLayout>(R.id.drawerLayout)
            .closeDrawer(findViewById<NavigationView>(R.id.navigationView))
    }

    private fun toggleMenu(menu: NavigationMenuKind) {
        // Only the left drawer's visibility is checked, so an open drawer is closed whichever menu
        // kind is requested.
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(findViewById<NavigationView>(R.id.navigationView))) {
            hideMenu()
        } else {
            showMenu(menu)
        }
    }

    @ExperimentalUnsignedTypes
    fun toggleSlidingPlaylist(forceClose: Boolean = false) {
        // The button stays disabled for 200 ms so a second tap cannot start the opposite animation
        // mid-way.
        findViewById<ImageButton>(R.id.slidingPlaylistBtn).isEnabled = false
        // forceClose closes the playlist even when the button is not selected.
        if (findViewById<ImageButton>(R.id.slidingPlaylistBtn).isSelected || forceClose) {
            slidingPlaylistAnimator(false)
            slidingLayoutIsTouchEnabled(true)
        } else {
            slidingPlaylistAnimator(true)
            slidingLayoutIsTouchEnabled(false)
        }
        // Handler() binds to the calling thread's looper, so this must be called from the UI
        // thread.
        Handler().postDelayed({
            // timer used to prevent double click issues
            findViewById<ImageButton>(R.id.slidingPlaylistBtn).isEnabled = true
        }, 200)
    }

    @Throws(JSONException::class)
    private fun processTaskEvent(jsonObj: JSONObject) {
        // A missing Cmd0 throws JSONException to the caller; commands other than Task and Progress
        // are ignored.
        val cmd: String = jsonObj.getString("Cmd0")
        if (cmd == "Task") {
            TaskManager.processTaskEvent(jsonObj)
        } else if (cmd == "Progress") {
            TaskManager.processProgressEvent(jsonObj)
        }
    }

    fun closeNowPlay() {
        // Show the bottom bar before collapsing so the mini player is visible once the panel is
        // down.
        findViewById<LinearLayout>(R.id.bottomMusicBarContainer).visibility = View.VISIBLE
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
            .panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
    }
}
