/*
 * Handles the main screen's button taps, drawer connection title and back-press exit. The bottom
 * play button passes "Pause" and the sliding panel's play button passes "Play" to
 * setHttpRequestPlayState, while the playlist button toggles its own selected state to drive
 * slidingPlaylistAnimator. Exiting stops CoreService and finishes every activity in the task.
 */
package com.zalvavio.musicxand

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.view.NowPlayView
import com.zalvavio.musicxand.view.PlayQueueView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import org.json.JSONObject


class MainActivity : FragmentActivity() {

    /**
     * Records which drawer menu is loaded; it starts as none.
     */
    private enum class NavigationMenuKind{none, main, iService, setup}

    private var navigationMenuLoaded: NavigationMenuKind = NavigationMenuKind.none
    private var menuConnectionTitle: String? = null

    private val mainViewModel: MainViewModel by lazy { MainViewModel(this) }

    private var isPlayingOrPaused: Boolean = false // true - 재생 or 일시 멈춤, false - 멈춤

    // TODO : Stop이면 isPlayingOrPaused상태 false로 표시해야 함

    companion object

    private val btnClick = View.OnClickListener {
        when(it.id){
            R.id.bottomPlayBtn-> { setHttpRequestPlayState("Pause") }
            R.id.slidingBottomPlayBtn-> { setHttpRequestPlayState("Play") }
            R.id.slidingPlaylistBtn-> {
                //슬라이드바의 플레이리스트 버튼
                val showSlidingPlaylist = !this@MainActivity.findViewById<ImageButton>(R.id.slidingPlaylistBtn).isSelected
                this@MainActivity.findViewById<ImageButton>(R.id.slidingPlaylistBtn).isSelected = showSlidingPlaylist
                slidingPlaylistAnimator(showSlidingPlaylist)
            }
        }
    }

    private fun setMenuConnectionTitle(title: String?){
        menuConnectionTitle = title
        // The title is always stored, but it is written to the drawer only while the main menu is
        // loaded; the ?. skips the write when the header view is missing.
        if(navigationMenuLoaded == NavigationMenuKind.main){
            findViewById<NavigationView>(R.id.navigationView).findViewById<TextView>(R.id.connectionTitle)?.text = menuConnectionTitle
        }
    }

    //액티비티 종료 기능
    private var backKeyPressedTime: Long = 0
    override fun onBackPressed() {

        // A press more than 2500 ms after the last recorded one only records its time. For
        // example, presses at 10000 and 11000 ms exit, since 11000 <= 12500.
        if (System.currentTimeMillis() > backKeyPressedTime + 2500) {
            backKeyPressedTime = System.currentTimeMillis()
            Toast.makeText(this, "뒤로 가기 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show()
            return
        }

        // This is always true here because the first branch returned.
        if (System.currentTimeMillis() <= backKeyPressedTime + 2500) {
            finish()

            // 서비스 종료
            CoreService.isStartService = false
            stopService(Intent(this@MainActivity, CoreService::class.java))

            // 모든 액티비티 종료
            ActivityCompat.finishAffinity(this)



        }
    }

}
