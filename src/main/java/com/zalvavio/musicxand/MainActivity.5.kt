package com.zalvavio.musicxand

import android.content.Intent
import android.view.View
import android.view.ViewTreeObserver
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
import android.animation.Animator
import android.animation.ObjectAnimator
import org.json.JSONObject

enum class PlayAction{
    none, play, stop, record, replay, submenu, back
}

class MainActivity : FragmentActivity() {

    private enum class NavigationMenuKind{none, main, iService, setup}

    private var navigationMenuLoaded: NavigationMenuKind = NavigationMenuKind.none
    private var menuConnectionTitle: String? = null

    private val mainViewModel: MainViewModel by lazy { MainViewModel(this) }

    private var isPlayingOrPaused: Boolean = false // true - 재생 or 일시 멈춤, false - 멈춤
    private var fullScreenCoverArt: Boolean = false // 하단에 커버아트 전체 화면으로 보여주기. 켜져 있으면 하단 버튼들이 보이지 않음.

    // TODO : Stop이면 isPlayingOrPaused상태 false로 표시해야 함

    companion object

    private val btnClick = View.OnClickListener {
        when(it.id){
            // The bottom bar button sends "Pause" and the panel button sends "Play".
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

    /**
     * Sends Cmd0/Cmd1 "Play" with the given state. A stored "url" preference is required, or the
     * !! throws.
     */
    private fun setHttpRequestPlayState(state: String){

        val obj = JSONObject()
        obj.put("Cmd0", "Play")
        obj.put("Cmd1", "Play")
        obj.put("Play", state)

        HttpRequestPostJson(
            Util.loadSharedPreferences(applicationContext, "url")!!,
            0,
            obj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {

                override fun httpRequestComplete(parsingJsonObj: JSONObject) {

                    // Only a failed response gives feedback, showing the server's own msg.
                    if (parsingJsonObj.optString("success") == "true"){

                    } else { // 서버 응답 메시지를 그대로 표시한다.
                        Util.toast(applicationContext, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
                    }
                }

                override fun httpRequestError() {

                    Util.toast(applicationContext, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                }
            }
        )
    }

    /**
     * Same request shape as the play-state call, with Cmd1 "Record" and no state field.
     */
    private fun setHttpRequestRecord(){

        val obj = JSONObject()
        obj.put("Cmd0", "Play")
        obj.put("Cmd1", "Record")

        HttpRequestPostJson(
            Util.loadSharedPreferences(applicationContext, "url")!!,
            0,
            obj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {

                override fun httpRequestComplete(parsingJsonObj: JSONObject) {

                    if (parsingJsonObj.optBoolean("success")){

                    } else { // 서버 응답 메시지를 그대로 표시한다.
                        Util.toast(applicationContext, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
                    }
                }

                override fun httpRequestError() {

                    Util.toast(applicationContext, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                }
            }
        )
    }

    private fun setSlidingInit(){
        findViewById<ImageButton>(R.id.slidingPlaylistBtn).isSelected = false
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).addPanelSlideListener(object: SlidingUpPanelLayout.PanelSlideListener{
            override fun onPanelSlide(panel: View, slideOffset: Float){

                // Offsets at or beyond ±1 hide the bar fully, and exactly 0 shows it fully.
                // Otherwise alpha follows the offset, e.g. 0.3 or -0.3 gives 0.7.
                if (slideOffset <= -1.0f || slideOffset >= 1.0f) {
                    findViewById<LinearLayout>(R.id.bottomMusicBarContainer).alpha = 0.0f
                } else if (slideOffset == 0.0f) {
                    findViewById<LinearLayout>(R.id.bottomMusicBarContainer).alpha = 1.0f
                } else //slideOffset은 -0.001 같은게 뜨는 경우가 있고, -0이 전달될때도 있기에 Math.abs로 처리 하지 않으면 뷰가 안보이는 경우가 있음
                    findViewById<LinearLayout>(R.id.bottomMusicBarContainer).alpha = 1.0f - Math.abs(slideOffset)
            }

            override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState, newState: SlidingUpPanelLayout.PanelState){

                WLog.e("onPanelStateChanged newState : $newState")
                if (newState === SlidingUpPanelLayout.PanelState.DRAGGING) {
                    findViewById<LinearLayout>(R.id.bottomMusicBarContainer).visibility = View.VISIBLE
                } else if (newState === SlidingUpPanelLayout.PanelState.EXPANDED) {
                    findViewById<LinearLayout>(R.id.bottomMusicBarContainer).visibility = View.GONE
                    findViewById<NowPlayView>(R.id.includeNowplay).updateCoverArtMode()
                    slidingLayoutIsTouchEnabled(false)

                } else if (newState === SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    findViewById<NowPlayView>(R.id.includeNowplay).alpha = 1.0f
                    findViewById<NowPlayView>(R.id.includeNowplay).visibility = View.VISIBLE
                    findViewById<PlayQueueView>(R.id.includePlayList).visibility = View.GONE
                    findViewById<ImageButton>(R.id.slidingPlaylistBtn).isSelected = false
                    slidingLayoutIsTouchEnabled(true)
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).isEnabled = isPlayingOrPaused

                    findViewById<LinearLayout>(R.id.bottomMusicBarContainer).visibility = View.VISIBLE
                }
            }
        })

        // Runs on every layout pass of the panel, not just the first, and is never removed.
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                findViewById<NowPlayView>(R.id.includeNowplay).handleGlobalLayout()
            }
        })

        //슬라이딩패널 초기에는 disable 상태로 두기
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).isEnabled = isPlayingOrPaused

        findViewById<ImageButton>(R.id.bottomPlayBtn).setOnClickListener(btnClick)
        findViewById<ImageButton>(R.id.slidingBottomPlayBtn).setOnClickListener(btnClick)
        findViewById<ImageButton>(R.id.slidingPlaylistBtn).setOnClickListener(btnClick)

        findViewById<NowPlayView>(R.id.includeNowplay).setSlidingInit()
    }

    // slidingLayout 터치 이벤트 on/off
    fun slidingLayoutIsTouchEnabled(bool: Boolean){
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).setTouchEnabled(bool)
    }

    // 서브뷰(MusicPlayView) 하단 리스트 버튼 눌러서 showSlidingPlaylist가 transparent => actual 전환애니메이션
    // 서브뷰(MusicPlayView) 하단 리스트 버튼 눌러서 !showSlidingPlaylist가 actual => transparent 전환애니메이션
    private fun slidingPlaylistAnimator(showSlidingPlaylist: Boolean){
        val playListAlpha = if(showSlidingPlaylist) ObjectAnimator.ofFloat(findViewById<PlayQueueView>(R.id.includePlayList), "alpha", 0f, 1f)
        else ObjectAnimator.ofFloat(findViewById<PlayQueueView>(R.id.includePlayList), "alpha", 1f, 0f)
        val nowPlayAlpha = if(showSlidingPlaylist) ObjectAnimator.ofFloat(findViewById<NowPlayView>(R.id.includeNowplay), "alpha", 1f, 0f)
        else ObjectAnimator.ofFloat(findViewById<NowPlayView>(R.id.includeNowplay), "alpha", 0f, 1f)
        val currDuration: Long = 200
        nowPlayAlpha.duration = (currDuration)
        WLog.e("slidingPlaylistAnimator showSlidingPlaylist=$showSlidingPlaylist")
        // The incoming view is set to alpha 0 before it becomes visible, so it fades in without
        // first flashing at full opacity.
        if(showSlidingPlaylist){
            findViewById<PlayQueueView>(R.id.includePlayList).alpha = 0f
            findViewById<PlayQueueView>(R.id.includePlayList).visibility = View.VISIBLE
        }
        else {
            findViewById<NowPlayView>(R.id.includeNowplay).alpha = 0f
            findViewById<NowPlayView>(R.id.includeNowplay).visibility = View.VISIBLE
            findViewById<NowPlayView>(R.id.includeNowplay).updateCoverArtMode()
        }
        playListAlpha.duration = (currDuration)
        // Only this animator has an end listener; both share the 200 ms duration, so it also marks
        // the end of the now-playing fade. The hidden view gets alpha 1 back with GONE, and the
        // next switch sets it to 0 again before showing it.
        playListAlpha.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator){
            }
            override fun onAnimationEnd(animation: Animator){
                //on animation이 먼저 실행되어야 display visibility 가 제대로 적용됨.
                if(showSlidingPlaylist){
                    findViewById<NowPlayView>(R.id.includeNowplay).alpha = 1f
                    findViewById<NowPlayView>(R.id.includeNowplay).visibility = View.GONE
                }
                else {
                    findViewById<PlayQueueView>(R.id.includePlayList).alpha = 1f
                    findViewById<PlayQueueView>(R.id.includePlayList).visibility = View.GONE
                }
            }
            override fun onAnimationCancel(animation: Animator){
            }
            override fun onAnimationRepeat(animation: Animator){
            }
        })
        playListAlpha.start()
        nowPlayAlpha.start()
    }

    private fun getNavHostFragment(): NavHostFragment{
        // Throws unless a NavHostFragment is attached under navHost.
        return (supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment?)!!
    }

    /**
     * The title is kept even when another menu is loaded, and the view is written only while the
     * main menu is shown.
     */
    private fun setMenuConnectionTitle(title: String?){
        menuConnectionTitle = title
        if(navigationMenuLoaded == NavigationMenuKind.main){
            findViewById<NavigationView>(R.id.navigationView).findViewById<TextView>(R.id.connectionTitle)?.text = menuConnectionTitle
        }
    }

    //액티비티 종료 기능
    private var backKeyPressedTime: Long = 0
    override fun onBackPressed() {

        // Double-press exit: a press more than 2500 ms after the last recorded one only records
        // the time and shows the toast. With presses at 10000 and 12000 ms the app exits; at 10000
        // and 13000 the second press restarts the window. Because the time starts at 0, the first
        // press always lands here.
        if (System.currentTimeMillis() > backKeyPressedTime + 2500) {
            backKeyPressedTime = System.currentTimeMillis()
            Toast.makeText(this, "뒤로 가기 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show()
            return
        }

        // Past the check above, this is always true for the same press.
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
