package com.zalvavio.musicxand

import android.content.ComponentName
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.IBinder
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxand.common.Device
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.NavigationViewItemDecoration
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.DeviceListDialog
import com.zalvavio.musicxand.fragment.BaseFragment
import com.zalvavio.musicxand.fragment.MusicDBFragment
import com.zalvavio.musicxand.fragment.SubFragment
import kotlin.math.max
import kotlin.math.min

class MainActivity : FragmentActivity() {
    private lateinit var mLibrary: Library

    private var mUpnpService: AndroidUpnpServiceImpl? = null
    private var deviceListDialog: DeviceListDialog? = null

    private lateinit var navigationViewItemDecoration: NavigationViewItemDecoration
    private lateinit var navigationViewRightItemDecoration: NavigationViewItemDecoration



    private val navigationViewSelectedRight = object : NavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            return true
        }
    }
    private val discoveryServiceConn : DiscoveryServiceConnection = DiscoveryServiceConnection()
    private val btnClick = View.OnClickListener { }

    private fun updateDevOrientation(config: Configuration) {
        val displayHeight = Util.getDisplayHeight(this)
        val displayWidth = Util.getDisplayWidth(this)
        // The shorter and longer screen sides are taken first, so the result does not depend on
        // how the display reports itself. For a 1080x2340 screen, portrait gives 1080 wide by 2340
        // high, and landscape gives 2340 wide by 1080 high.
        val width = min(displayHeight, displayWidth)
        val height = max(displayHeight, displayWidth)

        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Global.orientation = Configuration.ORIENTATION_LANDSCAPE
            Global.displayWidth = height
            Global.displayHeight = width
        } else {
            Global.orientation = Configuration.ORIENTATION_PORTRAIT
            Global.displayWidth = width
            Global.displayHeight = height
        }
    }
    private lateinit var mNavHostFragment: NavHostFragment




    /**
     * main 설정 초기화
     */
    private fun init() {
        WLog.SetPriority(7)

        // This reads Global.displayWidth and displayHeight as they are before updateDevOrientation
        // on the next line writes them. It also sets Global.orientation, which the next line
        // overwrites.
        initializeDevOrientation()
        updateDevOrientation(resources.configuration)
        // This is reset to "" on every init. OnDeviceSelected sets it back to "true" once a device
        // URL has been stored.
        Util.saveSharedPreferences_string(applicationContext,"urlcheck", "") // 프로그램 실행을 하였지만 url을 동기하지는 않은 상태
        mNavHostFragment = getNavHostFragment()
        findViewById<NavigationView>(R.id.navigationView).itemIconTintList = null
        findViewById<NavigationView>(R.id.navigationViewRight).itemIconTintList = null
        navigationViewItemDecoration = NavigationViewItemDecoration(this
            , LinearLayoutManager(this).orientation
            , this.getColor(R.color.bgcolor_gray)
            , true
            , this.getColor(R.color.more_red)
            ,  arrayListOf()
            , true)
        navigationViewRightItemDecoration = NavigationViewItemDecoration(this
            , LinearLayoutManager(this).orientation
            , this.getColor(R.color.bgcolor_gray)
            , false
            , this.getColor(R.color.more_red))
        // 리스트 항목들 사이 간격 등 설정
        (findViewById<NavigationView>(R.id.navigationView).getChildAt(0) as androidx.recyclerview.widget.RecyclerView).addItemDecoration(navigationViewItemDecoration)
        (findViewById<NavigationView>(R.id.navigationViewRight).getChildAt(0) as androidx.recyclerview.widget.RecyclerView).addItemDecoration(navigationViewRightItemDecoration)

        findViewById<NavigationView>(R.id.navigationViewRight).setNavigationItemSelectedListener(navigationViewSelectedRight)

        /*드로어 열림/닫힘에 따라 왼쪽 상단 버튼 선택 상태 변경*/
        findViewById<DrawerLayout>(R.id.drawerLayout)
            .addDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                }

                override fun onDrawerOpened(drawerView: View) {
                    // 드로어 오픈
                    if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(findViewById<NavigationView>(R.id.navigationView))) {
                        findViewById<LinearLayout>(R.id.drawerBtn).isSelected = true
                    }
                }

                override fun onDrawerClosed(drawerView: View) {
                    // 드로어 닫힘
                    if (!findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(findViewById<NavigationView>(R.id.navigationView))) {
                        findViewById<LinearLayout>(R.id.drawerBtn).isSelected = false
                    }
                }

                override fun onDrawerStateChanged(newState: Int) {
                }
            })
        setSlidingInit()
        // 왼쪽 상단 버튼 클릭 리스너
        findViewById<LinearLayout>(R.id.drawerBtn).setOnClickListener(btnClick)
        // 슬라이드 패널 오른쪽 하단 오픈 버튼
        findViewById<ImageButton>(R.id.drawerBtnNowPlay).setOnClickListener(btnClick)
    }


    private fun openDeviceListDialog() {
        // A second dialog is not opened while one is showing. The dismiss listener clears the
        // field so the next call builds a fresh one.
        if (deviceListDialog != null) {
            if (deviceListDialog!!.isShowing) {
                return
            }
        }
        val callback: DeviceListDialog.Callback = object : DeviceListDialog.Callback {
            override fun OnDeviceSelected(device: Device) {
                val list: List<String> = device.descriptionUrl.split(":")
                setMenuConnectionTitle(device.caName)

                Util.saveSharedPreferences_string(applicationContext,"url", device.descriptionUrl)
                Util.saveSharedPreferences_string(applicationContext,"dev_macaddr", device.macAddr)
                Util.saveSharedPreferences_string(applicationContext,"dev_caname", device.caName)
                Util.saveSharedPreferences_string(applicationContext,"urlcheck", "true") // 프로그램 실행을 하였지만 url을 동기함 상태
                Util.saveSharedPreferences_string(applicationContext,"ip", list[1].replace("//", ""))
                Util.saveSharedPreferences_string(applicationContext,"port", list[2])
                Util.saveSharedPreferences_string(applicationContext, "urlimg", list[0] + ":" + list[1] + ":50006")
                // The preferences above are all written before setHttpRequestMain is called.
                setHttpRequestMain()
            }
        }
        deviceListDialog = DeviceListDialog(this, discoveryServiceConn, callback)
        deviceListDialog?.setOnDismissListener { deviceListDialog = null }
        deviceListDialog?.show()
    }



    /**
     * toplist 에서 왼쪽 맨 첫번째 버튼을 누르면 SubFragment 제거해버린다 그것을 제어
     */
    fun onTopListingMenuClicked(itemId: Int) {
        // Top-menu clicks are ignored while any JSON POST is still in progress.
        if (HttpRequestPostJson.isAnyInProgress()) return
        val currentFragment: Fragment? = getShowingFragment()
        if (currentFragment == null) {
            //fragment가 없는 경우
            return
        } else {
            // Only a SubFragment is expected on top. Any other fragment class throws.
            if (currentFragment!!.javaClass.name != SubFragment::class.java.name) {
                throw NotImplementedError("An operation is not implemented: " + "from Unknown fragment ${currentFragment!!.javaClass.name} !!")
            }
            // The removal runs synchronously, so the next getShowingFragment sees the stack with
            // the SubFragments gone.
            removeFragmentStackByClassName(SubFragment::class.java.name) // MusicDBFragment 를 제외하고 나머지(SubFragment)는 다 삭제해버림
            var currentFragment: Fragment? = getShowingFragment()
            if (currentFragment == null) {
                //fragment가 없는 경우
                return
            } else {
                // After the SubFragments are removed, the top must be the MusicDBFragment, or this
                // throws.
                if (currentFragment!!.javaClass.name != MusicDBFragment::class.java.name) {
                    throw NotImplementedError("An operation is not implemented: " + "this case should not happen")
                }
                (currentFragment as MusicDBFragment).onTopListingMenuClicked(
                    itemId
                )
            }
        }
    }

    /**
     * 0번째를 제외한 나머지 fragment를 제거하는 것임
     */
    private fun cleanFragment() {
        val fragmentSize = getFragmentSize()
        val fragmentList = mNavHostFragment.childFragmentManager.fragments
        val ft = mNavHostFragment.childFragmentManager.beginTransaction()
        // With one fragment or none, nothing is committed. Otherwise everything above index 0 is
        // removed and index 0 is shown again.
        if (fragmentSize > 1) {
            for (i in 1 until fragmentSize) {
                val fragment = fragmentList[i] // 0번째 말고 나머지 fragment 제거함
                ft.remove(fragment)
            }
            ft.show(fragmentList[0]) // 0번째를 보여주도록 함
            // The state-loss variant lets this commit run after the activity state is saved. The
            // change can then be missing after a restore.
            ft.commitAllowingStateLoss()
        }
    }

    // 모든 fragment를 제거하는 것임
    private fun cleanAllFragments() {
        // Without this check, accessing childFragmentManager on a host that is not yet added would
        // throw.
        if (mNavHostFragment.isAdded) {
            val fm = mNavHostFragment.childFragmentManager
            val transaction = fm.beginTransaction()
            val fs = fm.fragments
            for (f in fs) {
                if (f != null) {
                    transaction.remove(f)
                }
            }
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * subfragment & musicdb fragment 만 제거된다.
     *
     */
    fun removeSubMusicDBFragment() {
        val fm = mNavHostFragment.childFragmentManager
        val fs = fm.fragments
        val transaction = fm.beginTransaction()
        // This follows the same top-down pattern but runs asynchronously. Until the transaction
        // executes, fm.fragments still lists the removed fragments.
        for (i in fs.size - 1 downTo 0) {
            val f = fs[i]
            val name = f.javaClass.name
            if (name == SubFragment::class.java.name || name == MusicDBFragment::class.java.name) {
                transaction.remove(f)
            } else {
                transaction.show(f)
                break
            }
        }
        transaction.commitAllowingStateLoss()
    }

    /**
     * selector 모드인 fragment를 제거함
     *
     */
    fun removeSelector() {
        val fm = mNavHostFragment.childFragmentManager
        val fs = fm.fragments
        val transaction = fm.beginTransaction()
        var i = fs.size - 1
        while (i >= 0) {
            val f = fs[i]
            // Unlike the name checks above, "is" also matches subclasses of BaseFragment.
            if (f is BaseFragment && f.isSelectorMode) {
                transaction.remove(f)
            } else {
                transaction.show(f)
                break
            }
            i--
        }
        transaction.commitAllowingStateLoss()
    }

    private fun removeFragmentStackByClassName(targetFragmentName: String) {
        val fragmentList = mNavHostFragment.childFragmentManager.fragments
        val ft = mNavHostFragment.childFragmentManager.beginTransaction()
        // This walks from the top and removes only a contiguous run of exact class-name matches.
        // The first non-match is shown and the walk stops, so deeper matches and subclasses are
        // kept.
        for (i in fragmentList.size - 1 downTo 0) {
            if (fragmentList[i].javaClass.name == targetFragmentName) {
                ft.remove(fragmentList[i])
            } else {
                ft.show(fragmentList[i])
                break
            }
        }
        ft.commitAllowingStateLoss()
        // This forces the commit to run now instead of on a later main-loop pass.
        mNavHostFragment.childFragmentManager.executePendingTransactions()
    }

    /**
     * 현재 보여 지는 fragment를 반환
     */
    private fun getShowingFragment(): Fragment? {
        var fragment: Fragment? = null
        if (mNavHostFragment.isAdded) {
            val fragmentList = mNavHostFragment.childFragmentManager.fragments
            // The last entry in the list is treated as the visible fragment. This returns null
            // when the host is not added or holds no fragments.
            fragment = if (fragmentList.size > 0) {
                fragmentList[fragmentList.size - 1]
            } else {
                null
            }
        }
        return fragment
    }

    private fun getFirstFragment(): Fragment? {
        var fragment: Fragment? = null
        if (mNavHostFragment.isAdded) {
            val fragmentList = mNavHostFragment.childFragmentManager.fragments
            fragment = if (fragmentList.size > 0) {
                fragmentList[0]
            } else {
                null
            }
        }
        return fragment
    }

    /**
     * FragmentStack Size 반환(순서)
     */
    fun getFragmentSize(): Int {
        return mNavHostFragment.childFragmentManager.fragments.size
    }





    // dev bind 콜백
    inner class DiscoveryServiceConnection : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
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

        override fun onServiceDisconnected(className: ComponentName) {
            // This is null after a disconnect until onServiceConnected runs again.
            mUpnpService = null
        }
    }



    private fun initializeDevOrientation() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Global.orientation = PlaylistInternal.PLAYLIST_ORIENTATION_PORTRAIT
            // also() sets the height first and then the width from the same value, so both
            // portrait sizes end up equal. The same happens for both landscape sizes on the next
            // line.
            Global.portraitWidth = Global.displayWidth.also { Global.portraitHeight = it }
            Global.landscapeHeight = Global.displayWidth.also { Global.landscapeWidth = it }
        } else {
            Global.orientation = PlaylistInternal.PLAYLIST_ORIENTATION_LANDSCAPE
            Global.portraitWidth = Global.displayHeight.also { Global.portraitHeight = it }
            Global.landscapeHeight = Global.displayHeight.also { Global.landscapeWidth = it }
        }
    }

}
