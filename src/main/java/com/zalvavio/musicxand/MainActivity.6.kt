/*
 * Swaps the navigation drawer's menu between three menu resources and keeps a shared task list in
 * step with task events that arrive as JSON. showMenu inflates a resource only when the requested
 * kind differs from navigationMenuLoaded, and attaches the listener for that kind. hideMenu clears
 * the menu and resets that field, so the next showMenu of any kind inflates again.
 * processTaskEvent updates the list from Global and passes it to a SetupFragment if one is
 * showing. Some start events also open a progress dialog, which later message events advance.
 */
package com.zalvavio.musicxand

import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.NavigationViewItemDecoration
import com.zalvavio.musicxand.common.Util
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import org.json.JSONException
import org.json.JSONObject

class MainActivity : FragmentActivity() {

    /**
     * The value none maps to -1 in showMenu, so asking for it leaves the current menu as it is.
     */
    enum class NavigationMenuKind { none, main, iService, setup }

    private var menuConnectionTitle: String = ""
    /**
     * Null means no menu is inflated; showMenu compares against this field to skip reinflating.
     */
    private var navigationMenuLoaded: NavigationMenuKind? = null
    private var isPlayingOrPaused: Boolean = false

    private lateinit var navigationViewItemDecoration: NavigationViewItemDecoration
    private lateinit var navigationViewSelected: NavigationView.OnNavigationItemSelectedListener
    private lateinit var navigationSetupViewSelected: NavigationView.OnNavigationItemSelectedListener
    private lateinit var navigationIServiceViewSelected: NavigationView.OnNavigationItemSelectedListener

    fun showMenu(kind: NavigationMenuKind) {
        findViewById<NavigationView>(R.id.navigationView)
            .findViewById<NavigationView>(R.id.navigationViewItems).apply {
                val res = when( kind ) {
                    NavigationMenuKind.main -> R.menu.nevigation_main
                    NavigationMenuKind.iService ->  R.menu.nevigation_iservice
                    NavigationMenuKind.setup ->  R.menu.nevigation_setup
                    else -> -1
                }
                // The return leaves showMenu itself, because apply is inline. Calling
                // showMenu(main) twice therefore inflates the menu only once.
                if (res == -1 || navigationMenuLoaded == kind ) {
                    return
                }
                // The menu is cleared first because inflateMenu adds items to the existing menu
                // rather than replacing them.
                menu.clear()
                inflateMenu(res)
                navigationMenuLoaded = kind
                // The listener is chosen by the same kind as the resource. The main kind falls to
                // the else branch, so it gets navigationViewSelected.
                setNavigationItemSelectedListener(
                    when (kind) {
                        NavigationMenuKind.iService -> navigationIServiceViewSelected
                        NavigationMenuKind.setup -> navigationSetupViewSelected
                        else -> navigationViewSelected
                    }
                )
            }

    }

    fun hideMenu() {
        findViewById<NavigationView>(R.id.navigationView).findViewById<NavigationView>(R.id.navigationViewItems).menu.clear()
        // Resetting this field is what lets a later showMenu with the previously loaded kind
        // inflate again.
        navigationMenuLoaded = null
    }

    private fun processTaskEvent(jsonObj: JSONObject) {
        if( jsonObj.has( "List" ) ) {
            fun updateTasklist(list:JSONArray) {
                val dstList = Global.getTasklist()

                // An empty array clears the whole list. A non-empty array only sets entries by
                // TaskID, so tasks missing from it stay in the list. A missing TaskID reads as 0.
                if( list.length() == 0 )
                    dstList.clear()
                else {
                    for (i in 0..(list.length() - 1)) {
                        val task = list.optJSONObject(i)
                        dstList.set(task.optInt("TaskID"), MusicXDefs.TaskInfo(task.optString("TaskName"), task.optInt("State")))
                    }
                }
                val fragment = getShowingFragment()
                if (fragment is SetupFragment) {
                    fragment.setBackgroundTasks(dstList)
                }
            }

            // A message that has a List object is treated as a full snapshot; any other message
            // goes to the per-event branch below.
            updateTasklist( jsonObj.optJSONObject( "List" ).optJSONArray( MusicXDefs.TaskEventKey_List_Data ) )
        } else {
            when(jsonObj.optString(MusicXDefs.TaskEventKey_list.Type.toString())) {
                MusicXDefs.TaskEventKey_List_Type_EVT_TASK_START -> {
                    val taskID = jsonObj.optInt(MusicXDefs.TIDKey)

                    val tasklist = Global.getTasklist()

                    // The task is stored as STARTED under its ID; an entry with the same ID is
                    // replaced.
                    tasklist.put(taskID, MusicXDefs.TaskInfo(jsonObj.optString(MusicXDefs.NameKey), MusicXDefs.STARTED))
                    val fragment = getShowingFragment()
                    if (fragment is SetupFragment) {
                        fragment.setBackgroundTasks(tasklist)
                    }

                    if( jsonObj.has( MusicXDefs.DataKey ) ) {
                        val data = jsonObj.optJSONObject(MusicXDefs.DataKey)
                        // Only tasks named NEW, Update or Restore that carry a data object open
                        // the firmware progress dialog.
                        when( jsonObj.optString(MusicXDefs.NameKey) ) {
                            "NEW",
                            "Update",
                            "Restore" -> {
                                updateFirmwareDialog = ProgressDialog().apply {
                                    arguments = Bundle().also { bundle ->
                                        bundle.putString( MusicXDefs.TitleKey, "Update Firmware" )
                                        bundle.putInt( MusicXDefs.ProgressTypeKey, ProgressDialog.type_progress )

                                        data.optInt( MusicXDefs.StepKey  ).let {
                                            bundle.putInt( MusicXDefs.StepKey, it )
                                            // The maximum is the step count times 100 plus 1, so a
                                            // step of 3 gives 301.
                                            bundle.putInt( MusicXDefs.MaximumKey, it * 100 + 1 )
                                        }
                                        bundle.putInt( MusicXDefs.SubSizeKey, 1 )
                                    }
                                }
                                // The dialog is kept in updateFirmwareDialog so that later message
                                // events can update its progress.
                                updateFirmwareDialog!!.show(supportFragmentManager, "UpdateFirmwareDialog")
                            }
                        }
                    }
                }
                MusicXDefs.TaskEventKey_List_Type_EVT_TASK_EXIT -> {
                    val taskID = jsonObj.optInt(MusicXDefs.TIDKey)

                    val tasklist = Global.getTasklist()

                    // The task is dropped by ID and the refreshed list is shown the same way as
                    // for a start event.
                    tasklist.remove(taskID)
                    val fragment = getShowingFragment()
                    if (fragment is SetupFragment) {
                        fragment.setBackgroundTasks(tasklist)
                    }
                }
                MusicXDefs.TaskEventKey_List_Type_EVT_TASK_MESSAGE -> {
                    // Message events that arrive before any firmware dialog has been opened are
                    // ignored.
                    if( updateFirmwareDialog != null ) {
                        if( jsonObj.has( MusicXDefs.DataKey ) ) {
                            val data = jsonObj.optJSONObject(MusicXDefs.DataKey)
                            // Progress is taken from the units value, which reads as 0 when
                            // absent, and is passed with sync set to true.
                            updateFirmwareDialog!!.setProgress(
                                data.optInt(MusicXDefs.UnitsKey),
                                sync = true
                            )
                        }
                    }
                }
            }
        }
    }

}
