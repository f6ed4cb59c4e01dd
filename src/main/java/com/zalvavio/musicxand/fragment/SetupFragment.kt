/*
 * Shows one settings group from the server as a scrolling list. newInstance and setPage choose a
 * menu id, which gives both the title resource and the group key. onActivityCreated sets up the
 * back button and calls init, which builds the RecyclerView, creates the play-state observer and
 * calls reload. reload posts a Setup/Group JSON request, and createSetupPage turns the reply's
 * Result array into adapter rows. onStart needs the observer that init creates; this holds because
 * onActivityCreated runs before onStart.
 */
package com.zalvavio.musicxand.fragment

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.adapter.SetupGroupAdapter
import com.zalvavio.musicxand.adapter.SetupItemData
import com.zalvavio.musicxand.adapter.ViewHolderSetupItem
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import org.json.JSONObject

class SetupFragment: Fragment() {
    private lateinit var adapter: SetupGroupAdapter
    private var setupMenu = R.id.setup_musicdb
    /**
     * Starts on the group that matches the default setupMenu, so both fields stay consistent until
     * setPage changes them.
     */
    private var setupGroup = setup_musicdb
    /**
     * Handed to the adapter after each load; when it is called, the whole group is requested
     * again.
     */
    private val mSetupChangedHandler = object : SetupChangedHandler {
        override fun onChange() {
            reload()
        }
    }
    /**
     * Assigned only in init. onStart and onStop both use it.
     */
    private lateinit var playStateObserver: MainActivity.PlayStateObserver

    companion object {
        /**
         * Group keys sent as the "ID" field of the request; menuGroupMap links each key to a menu
         * id.
         */
        const val setup_musicdb = "MUSICDB"
        const val setup_cdripping = "CDRIPPING"
        const val setup_audio = "AUDIO"
        const val setup_network = "NETWORK"
        const val setup_network_service = "SERVICE"
        const val setup_internet_service = "INTERNET"
        const val setup_system = "SYSTEM"
        const val setup_time = "TIME"
        const val setup_firmware = "FIRMWARE"
        const val setup_bluetooth = "BLUETOOTH"
        const val setup_license = "LICENCE"
        /**
         * Numeric button action codes; iSetupBtnAction_Max equals the highest code, Cancel (4).
         */
        const val iSetupBtnAction_None = 0
        const val iSetupBtnAction_Request = 1
        const val iSetupBtnAction_Event = 2
        const val iSetupBtnAction_OpenWeb = 3
        const val iSetupBtnAction_Cancel = 4
        const val iSetupBtnAction_Max = 4
        /**
         * Bit flags that combine with or, e.g. iAppSetupType_Enum_Select is 1 or 2 = 3.
         */
        const val iAppSetupType_Mask_Enum = 1
        const val iAppSetupType_Mask_Select = 2
        const val iAppSetupType_Mask_List = 4
        const val iAppSetupType_Mask_Exec = 8
        const val iAppSetupType_Mask_App = 0x20
        const val iAppSetupType_Mask_Sub = 0x40
        const val iAppSetupType_Mask_PlayDisable = 0x80
        const val iAppSetupType_Mask_Disable = 0x100
        const val iAppSetupType_Mask_HideValue = 0x200
        const val iAppSetupType_Mask_Browser = 0x0400
        const val iAppSetupType_Mask_Event = 0x0800
        const val iAppSetupType_Enum_Select = iAppSetupType_Mask_Enum or iAppSetupType_Mask_Select
        /**
         * Input kind codes numbered 1 through 12.
         */
        const val iSetupInput_Disp = 1
        const val iSetupInput_Label = 2
        const val iSetupInput_Hidden = 3
        const val iSetupInput_Slider = 4
        const val iSetupInput_List = 5
        const val iSetupInput_IP = 6
        const val iSetupInput_Password = 7
        const val iSetupInput_Text = 8
        const val iSetupInput_Time = 9
        const val iSetupInput_Switch = 10
        const val iSetupInput_CurrDate = 11
        const val iSetupInput_CurrTime = 12

        /**
         * Companion field, so every SetupFragment instance shares this one mutable flag.
         */
        var bUpdateFirmware = false

        /**
         * Every id passed to setPage must also be a key here; otherwise the !! in init throws.
         */
        private val menuTitleMap = hashMapOf(
            R.id.setup_musicdb to R.string.Music_DB,
            R.id.setup_cdripping to R.string.Cd_Ripping,
            R.id.setup_audio to R.string.Audio,
            R.id.setup_network to R.string.Network,
            R.id.setup_networkservice to R.string.Network_Service,
            R.id.setup_internetservice to R.string.Internet_Service,
            R.id.setup_system to R.string.System,
            R.id.setup_time to R.string.Time,
            R.id.setup_firmware to R.string.Firmware,
            R.id.setup_bluetooth to R.string.Bluetooth,
            R.id.setup_license to R.string.License
        )

        private val menuGroupMap = hashMapOf(
            R.id.setup_musicdb to setup_musicdb,
            R.id.setup_cdripping to  setup_cdripping,
            R.id.setup_audio to  setup_audio,
            R.id.setup_network to setup_network,
            R.id.setup_networkservice to  setup_network_service,
            R.id.setup_internetservice to  setup_internet_service,
            R.id.setup_system to  setup_system,
            R.id.setup_time to setup_time,
            R.id.setup_firmware to setup_firmware,
            R.id.setup_bluetooth to setup_bluetooth,
            R.id.setup_license to setup_license
        )

        /**
         * setPage only stores fields, so it is safe to call before the fragment is attached.
         */
        fun newInstance(menuId: Int): SetupFragment {
            val setupFragment = SetupFragment()
            setupFragment.setPage(menuId)
            return setupFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_setup, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Back button
        val btnBack = requireView().findViewById<View>(R.id.btnBack)
        // The back button only appears when there is more than one fragment; with one it is
        // removed from layout entirely.
        val fragmentSize = (requireActivity() as MainActivity).getFragmentSize()
        if (fragmentSize > 1) {
            btnBack.setOnClickListener {
                (requireActivity() as MainActivity).onBackPressed()
            }
        } else {
            btnBack.visibility = View.GONE
        }

        init()
    }

    override fun onStart() {
        super.onStart()
        (requireActivity() as MainActivity).playStateManager.addObserver(playStateObserver)
    }

    override fun onStop() {
        super.onStop()
        (requireActivity() as MainActivity).playStateManager.removeObserver(playStateObserver)
    }

    fun setPage(setupMenu: Int) {
        this.setupMenu = setupMenu
        // An id missing from menuGroupMap throws NullPointerException here.
        setupGroup = menuGroupMap[setupMenu]!!
    }


    private fun init() {
        // Menu title
        val menuTitle = "${requireContext().getString(R.string.Setup)} : ${requireContext().getString(menuTitleMap[setupMenu]!!)}"
        requireView().findViewById<TextView>(R.id.textviewTitle).text = menuTitle

        // Setup RecyclerView
        val ctx = requireContext()
        // Starts with an empty list; rows arrive only after a successful reload.
        adapter = SetupGroupAdapter(ctx, ArrayList())
        requireView().findViewById<RecyclerView>(R.id.setupRecyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.setupRecyclerView).layoutManager = LinearLayoutManager(requireContext(),LinearLayoutManager.VERTICAL,false)
        // The orientation comes from a fresh LinearLayoutManager, whose default is vertical,
        // matching the layout manager above.
        requireView().findViewById<RecyclerView>(R.id.setupRecyclerView).addItemDecoration(MyItemDecoration(
            requireContext().applicationContext,
            LinearLayoutManager(requireContext()).orientation,
            R.drawable.divider_1dp_lightgray
        ))

        playStateObserver = object: MainActivity.PlayStateObserver {
            // Captured once, when the observer is created, to filter out repeated notifications.
            var currentPlayState = (requireActivity() as MainActivity).playStateManager.getPlayState()

            override fun onStateChange(newState: String) {
                // Repeating the same state changes nothing, so it returns early.
                if (currentPlayState == newState) {
                    currentPlayState = newState
                    return
                }

                adapter.setPlayState(newState)

                // Only attached rows exist as child views, so each one is refreshed through its
                // holder in place.
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.setupRecyclerView)
                val count = recyclerView.childCount
                for (i in 0 until count) {
                    val child = recyclerView.getChildAt(i)
                    if (child != null) {
                        // Assumes every child holder is a ViewHolderSetupItem; any other holder
                        // type makes this cast throw.
                        val holder = recyclerView.getChildViewHolder(child) as ViewHolderSetupItem
                        holder.updateEnableState(newState)
                    }
                }
                currentPlayState = newState
            }
        }
        // Gives the adapter the current state before the first rows arrive, so it has one even
        // before any change is reported.
        adapter.setPlayState((requireActivity() as MainActivity).playStateManager.getPlayState())
        reload()
    }

    private fun reload() {
        // A missing or blank stored url skips the request entirely, and the list keeps its
        // previous contents.
        val serverIp = Util.loadSharedPreferences(requireContext(), "url")

        if (serverIp == null || serverIp.isBlank()) {
            return
        }

        // E.g. for the audio page the body is
        // {"ID":"AUDIO","EventID":…,"Cmd0":"Setup","Cmd1":"Group"}.
        val requestJsonObject = JSONObject()
        requestJsonObject.put("ID", setupGroup)
        requestJsonObject.put("EventID", Global.getEventId(requireContext().applicationContext))
        requestJsonObject.put("Cmd0", "Setup")
        requestJsonObject.put("Cmd1", "Group")

        // 데이터 요청
        HttpRequestPostJson(Util.loadSharedPreferences(requireContext().applicationContext, "url")!!, 0, requestJsonObject, object: HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                // The reply may arrive after the fragment is detached; a null context then drops
                // it without touching views.
                val ctx = context ?: return
                // optString coerces values to text, so both a boolean true and the string "true"
                // count as success.
                if (parsingJsonObj.optString("success") == "true")
                    createSetupPage(parsingJsonObj)
                else
                    Util.toast(ctx.applicationContext, "Not available", Toast.LENGTH_LONG)
            }

            override fun httpRequestError() {
                val ctx = context ?: return
                Util.toast(ctx.applicationContext, ctx.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * With no Result array the list is empty, which replaces and clears any rows shown before.
     */
    private fun createSetupPage(jsonObj: JSONObject) {
        val innerDataList = ArrayList<SetupItemData>()

        val items = jsonObj.optJSONArray("Result")
        if (items != null) {
            for (index in 0 until items.length()) {
                // getJSONObject throws JSONException if an element of Result is not an object.
                val item = items.getJSONObject(index)
                innerDataList.add(SetupItemData.from(item))
            }
        }

        adapter.setSetupItemDataList(innerDataList)
        adapter.setOnChangeHandler(mSetupChangedHandler)
    }

    /**
     * Paints the divider directly below each attached child, as wide as the child. For example, a
     * child bottom of 200 with margin 0 and a 1px drawable gives bounds from 200 to 201.
     */
    private inner class MyItemDecoration(context: Context,
                                         orientation: Int,
                                         dividerId: Int) : DividerItemDecoration(context, orientation) {
        /**
         * getDrawable returns null for a missing resource, and the !! then throws when the
         * decoration is built.
         */
        private val mDrawable: Drawable = context.getDrawable(dividerId)!!

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val count = parent.childCount
            for (i in 0 until count) {
                val child = parent.getChildAt(i)
                if (child != null) {
                    val params = child.layoutParams as RecyclerView.LayoutParams
                    // Places the divider after the child's bottom margin so it does not overlap
                    // the row.
                    val top = child.bottom + params.bottomMargin
                    val bottom = top + mDrawable.intrinsicHeight
                    val left = child.left
                    val right = child.right
                    mDrawable.setBounds(left, top, right, bottom)
                    mDrawable.draw(c)
                }
            }
        }

    }

    /**
     * Callback the adapter receives through setOnChangeHandler; this fragment implements it by
     * reloading.
     */
    interface SetupChangedHandler {
        fun onChange()
    }
}
