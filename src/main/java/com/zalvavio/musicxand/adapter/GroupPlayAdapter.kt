/*
 * Shows a list of group-play devices and runs an options dialog for each one, which sends JSON
 * control commands to that device over HTTP. setDevList replaces the list, and CheckDevSet then
 * compares any open dialog with the fresh data and rebuilds the dialog through createPopupMenu
 * when the two differ. The open dialog, the device it edits and the chosen server are kept in
 * m_DlgOption, m_DevSet and m_DevServer. These are cleared together, either by CloseOptionDlg or
 * by the dismiss listener, with m_blDlgSetNull coordinating the two paths. Each request method
 * changes the local item first, posts the command, and restores the old value and the form control
 * if the post fails or reports no success.
 */
package com.zalvavio.musicxand.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.zalvavio.musicxand.GlideApp
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.HttpRequestPostJson.Companion.buildJsonObjectCmd1
import com.zalvavio.musicxand.common.HttpRequestPostJson.HHttpRequestPostJsonListener
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.common.Util.getMainActivity
import com.zalvavio.musicxand.common.Util.toast
import com.zalvavio.musicxand.dialog.FormDialog
import com.zalvavio.musicxand.fragment.view.FormView
import java.util.Locale
import org.json.JSONObject

class GroupPlayAdapter(val context: Context) : RecyclerView.Adapter<ViewHolderGroupPlayItem>()
{
    /**
     * Backing list for the rows. It is replaced as a whole by setDevList, and CheckDevSet,
     * isDevSetUnchanged and createPopupMenu search it by index or MAC address.
     */
    val m_lsDev: ArrayList<GroupPlayItemData> = arrayListOf()

    override fun getItemCount(): Int
    {
        return m_lsDev.size
    }

    /**
     * The incoming list is copied into m_lsDev rather than kept as a reference, so later changes
     * to the caller's list do not reach the adapter.
     */
    fun setDevList(devList: ArrayList<GroupPlayItemData>)
    {
        m_lsDev.clear()
        m_lsDev.addAll(devList)

        // CheckDevSet runs after the copy so that it compares an open options dialog against the
        // new data, not the old.
        CheckDevSet()

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderGroupPlayItem
    {
        return ViewHolderGroupPlayItem(LayoutInflater.from(parent.context).inflate(
            R.layout.row_groupplay, parent, false))
    }

    /**
     * Builds the second row line from three parts joined by " / ". For example, status 2, channel
     * 1 and volume 40 give "Server / Left / Vol 40".
     */
    private fun updateTextContent(holder: ViewHolderGroupPlayItem)
    {
        val arSubDesc = arrayListOf<String>()

        val gpDev = holder.gpDev!!
        // groupPlayStatus 1 is shown as client and 2 as server. Any other value, including 0,
        // counts as idle.
        when (gpDev.groupPlayStatus)
        {
            1 -> arSubDesc.add("Client")
            2 -> arSubDesc.add("Server")
            else -> arSubDesc.add("Idle")
        }

        // activeChannel 1 is left and 2 is right. Any other value is stereo, which matches the
        // Stereo/Left/Right order of the spinner built in createPopupMenu.
        when (gpDev.activeChannel)
        {
            1 -> arSubDesc.add("Left")
            2 -> arSubDesc.add("Right")
            else -> arSubDesc.add("Stereo")
        }

        arSubDesc.add("Vol ${gpDev.volume}")

        holder.textContent.text = arSubDesc.joinToString(" / ")
    }

    override fun onBindViewHolder(holder: ViewHolderGroupPlayItem, position: Int)
    {
        val data = m_lsDev.get(position)

        // Disabled devices get a translucent black overlay with alpha 85 of 255. Enabled ones get
        // color 0, which is fully transparent.
        holder.contentLayout.setBackgroundColor(if(data.enabled) 0 else Color.argb(85, 0, 0, 0))
        // The holder keeps its item so that updateTextContent can read it through gpDev.
        holder.gpDev = data

        holder.textTitle.text = data.caName
        // The row for this device itself is drawn in blue. All other rows are black.
        holder.textTitle.setTextColor(if(data.blSelf) Color.rgb(0, 61, 255) else Color.BLACK)

        holder.contentLayout.setOnClickListener {
            // The position captured when the row is bound is the one used to open the options
            // dialog for that row.
            createPopupMenu(position)
        }

        updateTextContent(holder)

        // Client rows (status 1) are indented by 25 dp, so they appear nested under their server.
        // All other rows have no indent.
        val margin = if (data.groupPlayStatus == 1) 25.0f else 0.0f
        val clp = holder.contentLayout.layoutParams as LinearLayout.LayoutParams
        clp.leftMargin = Util.dpToPx(context, margin)
        holder.contentLayout.layoutParams = clp

        if (data.strArtUrl.isNotEmpty())
        {
            GlideApp.with(holder.imageView.context)
                .load(data.strArtUrl)
                .signature(Global.getGlideSignature())
                .apply(RequestOptions().centerCrop())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imageView)
        }
        else
        {
            holder.imageView.setImageDrawable(context.resources.getDrawable(R.drawable.noart))
        }

        // Exactly one of the two mute icons is visible, chosen by the item's current muted flag.
        holder.imageMute.visibility = if (data.muted) View.VISIBLE else View.GONE
        holder.imageUnmute.visibility = if (data.muted) View.GONE else View.VISIBLE
        holder.muteControl.setOnClickListener {
            // Passing null as the form means a failed request only rolls back the item. There is
            // no dialog control to reset.
            requestMute(data, null, !data.muted)
        }

        // The "more" area is hidden and its width is set to 0, so it takes no space in the row.
        holder.imageMore.visibility = View.GONE
        holder.moreLayout.layoutParams.width = 0
    }

    /**
     * Returns the index of the first device with status 2 (server), or -1 if there is none. Only
     * the first server is ever offered for joining.
     */
    fun GetFirstServerIndex(): Int
    {
        return m_lsDev.indexOfFirst { dev -> dev.groupPlayStatus == 2 }
    }

    /**
     * The options dialog stays open across list refreshes. It is reused, not recreated, while this
     * field is non-null.
     */
    private var m_DlgOption: FormDialog? = null
    /**
     * The device being edited by the open dialog. The request methods read it when a control
     * fires, not when the control was built.
     */
    private var m_DevSet: GroupPlayItemData? = null
    /**
     * The server that the "join" switch targets. It is stored when the menu is built so the switch
     * callback can reach it.
     */
    private var m_DevServer: GroupPlayItemData? = null

    /**
     * Returns false when no dialog is open. Otherwise it closes the dialog and clears all three
     * dialog fields.
     */
    fun CloseOptionDlg(): Boolean
    {
        WLog.e("0")
        var formDlg = m_DlgOption

        if (formDlg == null)
            return false

        WLog.e("1")

        // Setting the flag to false makes the dismiss listener skip its own clearing and reset the
        // flag to true, so the next user dismiss clears the state again.
        m_blDlgSetNull = false

        m_DevSet = null
        m_DevServer = null
        // dismiss is called after m_DevSet and m_DevServer are cleared, and m_DlgOption is cleared
        // right after it. This method does the clearing itself.
        formDlg.dismiss()

        WLog.e("2")

        m_DlgOption = null

        WLog.e("3")

        return true
    }

    /**
     * Keeps an open dialog in step with new device data, keyed by MAC address.
     */
    fun CheckDevSet()
    {
        var formDlg = m_DlgOption

        if (formDlg == null)
            return

        var devSet = m_DevSet

        if (devSet == null)
            return

        var nIndex = m_lsDev.indexOfFirst { dev -> dev.macAddr == devSet.macAddr }

        if (nIndex < 0)
        {
            // The edited device has left the list, so the dialog is closed instead of being
            // rebuilt.
            CloseOptionDlg()
            return
        }

        var dev = m_lsDev.get(nIndex)

        // m_DevSet still holds the old item here, so a change of group-play status is detected by
        // comparing the old item with the new one.
        var blChanged = (devSet.groupPlayStatus != dev.groupPlayStatus)

        if (!blChanged)
        {
            var formView = formDlg.getFormView()

            // When the status has not changed, the form controls are checked one by one against
            // the new item.
            blChanged = !isDevSetUnchanged(formView, dev)
        }

        if (blChanged)
        {
            // Rebuilding through createPopupMenu reuses the open dialog, replaces its entries and
            // points m_DevSet at the new item.
            createPopupMenu(nIndex)
        }
    }

    /**
     * Returns true only when every control the form holds, and which of the optional entries
     * exist, match what createPopupMenu would build for dev. A null from GetStringValue is read as
     * that entry being absent from the form.
     */
    private fun isDevSetUnchanged(formView: FormView, dev: GroupPlayItemData): Boolean
    {
        WLog.e("enable   = ${formView.GetIntValue("enable") == 1}" +
                "-> ${dev.enabled}")
        WLog.e("autojoin = ${formView.GetIntValue("autojoin") == 1}" +
                "-> ${dev.autoJoinEnabled}")
        WLog.e("allVol   = ${formView.GetIntValue("allVol")}" +
                "-> ${dev.volume}")
        WLog.e("vol      = ${formView.GetIntValue("vol")}" +
                "-> ${dev.volume}")
        WLog.e("ch       = ${formView.GetIntValue("ch")}" +
                "-> ${dev.activeChannel}")
        WLog.e("mute     = ${formView.GetIntValue("mute") == 1}" +
                "-> ${dev.muted}")

        // Switch values are compared as ints, with 1 meaning on, against the item's booleans.
        if (!((formView.GetIntValue("enable") == 1) == dev.enabled))
            return false

        if (!((formView.GetIntValue("autojoin") == 1) == dev.autoJoinEnabled))
            return false

        if (!((formView.GetIntValue("mute") == 1) == dev.muted))
            return false

        // Servers show the "allVol" seek bar and all other devices show "vol", so only the key
        // that exists is compared.
        if (dev.groupPlayStatus == 2)
        {
            if (!(formView.GetIntValue("allVol") == dev.volume))
                return false
        }
        else
        {
            if (!(formView.GetIntValue("vol") == dev.volume))
                return false
        }

        if (!(formView.GetIntValue("ch") == dev.activeChannel))
            return false

        // An idle device must have no "stop" entry. It must have a "join" entry exactly when it is
        // enabled and a server exists. Example: enabled with a server at index 3 means "join" is
        // expected, so a null join returns false.
        if (dev.groupPlayStatus == 0)
        {
            var strValue = formView.GetStringValue("stop")

            if (strValue != null)
                return false

            var blExpected = (dev.enabled && (GetFirstServerIndex() >= 0))
            strValue = formView.GetStringValue("join")

            if (blExpected == (strValue == null))
                return false
        }
        else
        {
            // A client or server must show "stop" and must not show "join".
            var strValue = formView.GetStringValue("stop")

            if (strValue == null)
                return false

            strValue = formView.GetStringValue("join")

            if (strValue != null)
                return false
        }

        var blSelf = dev.blSelf

        if (blSelf)
        {
            var lsDevOther = m_lsDev.filter { dev -> !dev.blSelf }

            // The two filters split the other devices into those with a server (clients) and those
            // without, so together they cover every other device.
            var lsDevClient = lsDevOther.filter { dev -> dev.server != null }
            var lsDevNoneClient = lsDevOther.filter { dev -> dev.server == null }

            // blSelf stays true only if at least one other device exists. For example, with no
            // other devices both lists are empty and the plain "poweroff" check below applies.
            blSelf = !(lsDevClient.isEmpty() && lsDevNoneClient.isEmpty())

            if (blSelf)
            {
                // "poweroffCli" must be present exactly when some other device is a client.
                if (lsDevClient.size > 0)
                {
                    var strValue = formView.GetStringValue("poweroffCli")

                    if (strValue == null)
                        return false
                }
                else
                {
                    var strValue = formView.GetStringValue("poweroffCli")

                    if (strValue != null)
                        return false
                }

                // "poweroffOth" must be present exactly when some other device has no server.
                if (lsDevNoneClient.size > 0)
                {
                    var strValue = formView.GetStringValue("poweroffOth")

                    if (strValue == null)
                        return false
                }
                else
                {
                    var strValue = formView.GetStringValue("poweroffOth")

                    if (strValue != null)
                        return false
                }

                // The self device with other devices offers only the group power-off switches,
                // never the plain one.
                var strValue = formView.GetStringValue("poweroff")

                if (strValue != null)
                    return false
            }
        }

        // Reached for other devices, and for the self device when it is alone. These show only the
        // single "poweroff" switch.
        if (!blSelf)
        {
            var strValue = formView.GetStringValue("poweroffCli")

            if (strValue != null)
                return false

            strValue = formView.GetStringValue("poweroffOth")

            if (strValue != null)
                return false

            strValue = formView.GetStringValue("poweroff")

            if (strValue == null)
                return false
        }

        return true
    }

    /**
     * Builds or rebuilds the options form for the device at position. The set of entries chosen
     * here must match the checks in isDevSetUnchanged, or CheckDevSet would rebuild the dialog on
     * every refresh.
     */
    fun createPopupMenu(position: Int)
    {
        m_DevSet = m_lsDev.get(position)

        var blNew = (m_DlgOption == null)

        WLog.e("blNew = $blNew")

        if (blNew)
        {
            // The first open creates the dialog with Ok and Close labels. Later calls reuse it and
            // only replace its entries.
            m_DlgOption = FormDialog(context,
                m_DevSet!!.caName,
                context.getString(R.string.Ok),
                context.getString(R.string.Close))
        }

        var formDlg = m_DlgOption!!

        if (blNew)
            // The apply button is hidden, because each control sends its own request as soon as it
            // changes.
            formDlg.applyBtn.visibility = View.GONE

        var formView = formDlg.getFormView()

        if (!blNew)
            // When the dialog is reused, the old entries are removed first so that rebuilding does
            // not add duplicate keys.
            formView.removeAllFormEntries()

        formView.addSwitch(context.getString(R.string.GroupPlay_Enabled),
            "enable",
            if(m_DevSet!!.enabled) "On" else "Off")
        {
            bChecked ->
                run()
                {
                    requestEnable(bChecked, formView)
                }
        }

        formView.addSwitch(context.getString(R.string.Autojoin_Enabled),
            "autojoin",
            if(m_DevSet!!.autoJoinEnabled) "On" else "Off")
        {
            bChecked ->
                run()
                {
                    requestAutojoin(bChecked, formView)
                }
        }

        // A server gets the all-volume seek bar, whose callback sends a delta to the whole group.
        // Other devices get a seek bar that sets their own volume.
        if (m_DevSet!!.groupPlayStatus == 2)
        {
            formView.addSeekBar(context.getString(R.string.All_Volume),
                "allVol",
                true,
                0,
                100,
                m_DevSet!!.volume)
            {
                iVolumeDelta ->
                run()
                {
                    requestAllVolumeDelta(iVolumeDelta, formView)
                }
            }
        }
        else
        {
            formView.addSeekBar(context.getString(R.string.Volume),
                "vol",
                true,
                0,
                100,
                m_DevSet!!.volume)
            {
                iVolume ->
                run()
                {
                    requestVolume(iVolume, formView)
                }
            }
        }

        // The spinner index is the channel code itself: 0 stereo, 1 left, 2 right.
        formView.addSpinner(context.getString(R.string.Channels),
            "ch",
            arrayListOf(context.getString(R.string.Stereo),
                context.getString(R.string.Left_Channel),
                context.getString(R.string.Right_Channel)),
            m_DevSet!!.activeChannel)
        {
            iChannel, strSelected -> run()
                {
                    requestChannel(iChannel, formView)
                }
        }

        formView.addSwitch(context.getString(R.string.Mute),
            "mute",
            if(m_DevSet!!.muted) "On" else "Off")
        {
            bChecked -> run()
                {
                    requestMute(m_DevSet, formView, bChecked)
                }
        }

        // Only an enabled idle device is offered a switch to join the first server. Clients and
        // servers get a stop switch instead.
        if (m_DevSet!!.groupPlayStatus == 0)
        {
            if (m_DevSet!!.enabled)
            {
                var iPos = GetFirstServerIndex()
                if (iPos >= 0)
                {
                    // The server is stored at build time, so the join target stays the one shown
                    // in the label even if the list later changes.
                    m_DevServer = m_lsDev.get(iPos)

                    formView.addSwitch(context.getString(R.string.Add_to_1, m_lsDev.get(iPos).caName),
                        "join",
                        "Off")
                    {
                        bChecked -> run()
                        {
                            WLog.e("**********")

                            if (bChecked)
                                // Only turning the switch on sends a request. Turning it back off
                                // does nothing.
                                requestJoinMe(m_DevServer!!)
                        }
                    }
                }
            }
        }
        else
        {
            formView.addSwitch(context.getString(R.string.Stop_Play,
                m_DevSet!!.caName),
                "stop",
                "Off")
            {
                bChecked -> run()
                {
                    WLog.e("**********")

                    if (bChecked)
                        requestStopPlay()
                }
            }
        }

        var blSelf = m_DevSet!!.blSelf

        // The self device is offered group power-off for clients and for devices without a server.
        // That applies only when there is at least one other device.
        if (blSelf)
        {
            var lsDevOther = m_lsDev.filter { dev -> !dev.blSelf }

            var lsDevClient = lsDevOther.filter { dev -> dev.server != null }
            var lsDevNoneClient = lsDevOther.filter { dev -> dev.server == null }

            blSelf = !(lsDevClient.isEmpty() && lsDevNoneClient.isEmpty())

            if (blSelf)
            {
                if (lsDevClient.size > 0)
                {
                    formView.addSwitch(context.getString(R.string.Poweroff_All_Clients),
                        "poweroffCli",
                        "Off")
                    {
                        bChecked -> run()
                        {
                            WLog.e("**********")

                            if (bChecked)
                            {
                                // The lists are computed again at tap time, because m_lsDev may
                                // have been replaced since the menu was built.
                                lsDevOther = m_lsDev.filter {dev -> !dev.blSelf}

                                lsDevClient = lsDevOther.filter { dev -> dev.server != null }

                                if (lsDevClient.size > 0)
                                {
                                    // The options dialog is closed before the power-off dialog
                                    // opens, so only one form is shown at a time.
                                    CloseOptionDlg()
                                    openPoweroffDialog(lsDevClient)
                                }
                            }
                        }
                    }
                }

                if (lsDevNoneClient.size > 0)
                {
                    formView.addSwitch(context.getString(R.string.Poweroff_Others),
                        "poweroffOth",
                        "Off")
                    {
                        bChecked -> run()
                        {
                            WLog.e("**********")

                            if (bChecked)
                            {
                                lsDevOther = m_lsDev.filter {dev -> !dev.blSelf}

                                lsDevNoneClient = lsDevOther.filter { dev -> dev.server == null }

                                if (lsDevNoneClient.size > 0)
                                {
                                    CloseOptionDlg()
                                    openPoweroffDialog(lsDevNoneClient)
                                }
                            }
                        }
                    }
                }
            }
        }

        if (!blSelf)
        {
            formView.addSwitch(context.getString(R.string.Power_Off),
                "poweroff",
                "Off")
            {
                bChecked -> run()
                {
                    WLog.e("**********")

                    if (bChecked)
                    {
                        // m_DevSet is copied first, because CloseOptionDlg sets it to null.
                        var devSet = m_DevSet!!

                        CloseOptionDlg()

                        openPoweroffDialog(devSet)
                    }
                }
            }
        }

        formView.alignLabels()

        // The dismiss listener and show are set up only once, when the dialog is created. Rebuilds
        // keep the listener that is already attached.
        if (blNew)
        {
            formDlg.setOnDismissListener()
            {
                it ->
                    run()
                    {
                        WLog.e("##########")
                        // The flag is true when the user dismissed the dialog, so the shared
                        // fields are cleared here. After CloseOptionDlg it is false, so the flag
                        // is only reset.
                        if (m_blDlgSetNull)
                        {
                            m_DlgOption = null

                            m_DevSet = null
                            m_DevServer = null

                        }
                        else
                        {
                            m_blDlgSetNull = true
                        }
                    }
            }

            WLog.e("<<<<<<<<<<<<<<<<<<<<")

            formDlg.show()

            WLog.e(">>>>>>>>>>>>>>>>>>>>")
        }
    }

    /**
     * Tells the dismiss listener whether it must clear the dialog state or whether CloseOptionDlg
     * has already done so.
     */
    private var m_blDlgSetNull = true

    /**
     * Asks the edited device to join devServer, sending the server's MAC address. Failure only
     * shows a toast, because no local state was changed.
     */
    fun requestJoinMe(devServer: GroupPlayItemData)
    {
        // Without an edited device the dialog is stale, so it is closed and nothing is sent.
        if (m_DevSet == null)
        {
            CloseOptionDlg()
            return
        }

        var jsonObject = buildJsonObjectCmd1(context, "GroupPlay", "Join")

        jsonObject.put("Join", devServer.macAddr)

        val request = HttpRequestPostJson(
            context,
            m_DevSet!!.GetUrl(),
            0,
            jsonObject.toString(),
            object : HHttpRequestPostJsonListener
            {
                override fun httpRequestComplete(parsingJsonObj: JSONObject)
                {
                    if (!parsingJsonObj.optBoolean("success", false))
                    {
                        toast(context, context.getString(R.string.Request_Error_Msg), 1)
                    }
                }

                override fun httpRequestError()
                {
                    toast(context, context.getString(R.string.Request_Error_Msg), 1)
                }
            },
            100L)

        request.start()
    }

    /**
     * Sends a stop-play command to the edited device. As with joining, failure only shows a toast.
     */
    fun requestStopPlay()
    {
        if (m_DevSet == null)
        {
            CloseOptionDlg()
            return
        }

        var jsonObject = buildJsonObjectCmd1(context, "Play", "Play")

        jsonObject.put("Play", "Stop")

        var request = HttpRequestPostJson(
            context,
            m_DevSet!!.GetUrl(),
            0,
            jsonObject.toString(),
            object : HHttpRequestPostJsonListener
            {
                override fun httpRequestComplete(parsingJsonObj: JSONObject)
                {
                    if (!parsingJsonObj.optBoolean("success", false))
                    {
                        toast(context, context.getString(R.string.Request_Error_Msg), 1)
                    }
                }

                override fun httpRequestError()
                {
                    toast(context, context.getString(R.string.Request_Error_Msg), 1)
                }
            },
            100L)

        request.start()
    }

    /**
     * Sends the change as a difference from the stored volume. For example, old 40 and new 55 send
     * VolumeDelta 15, and the item's volume is set to 55 before the reply.
     */
    fun requestAllVolumeDelta(iVolNew: Int, formView: FormView)
    {
        // devSet is captured so the failure callback rolls back this item, even if m_DevSet has
        // changed or been cleared by then.
        val devSet = m_DevSet!!
        var iVolOld = m_DevSet!!.volume

        // Equal values send nothing. This also keeps setIntValue in the failure path from starting
        // a second request when it restores the seek bar.
        if (iVolNew == iVolOld)
            return

        m_DevSet!!.volume = iVolNew

        var jsonObject = buildJsonObjectCmd1(context, "GroupPlay", "AllVolume")

        jsonObject.put("VolumeDelta", iVolNew - iVolOld)

        var request = HttpRequestPostJson(
            context,
            m_DevSet!!.GetUrl(),
            0,
            jsonObject.toString(),
            object : HHttpRequestPostJsonListener
            {
                override fun httpRequestComplete(parsingJsonObj: JSONObject)
                {
                    if (!parsingJsonObj.optBoolean("success", false))
                    {
                        httpRequestError()
                    }
                }

                // Restores the old volume on both the item and the seek bar, so the next delta is
                // again computed from the value the device last accepted.
                override fun httpRequestError()
                {
                    devSet.volume = iVolOld

                    formView.setIntValue("allVol", iVolOld)

                    toast(context, context.getString(R.string.Request_Error_Msg), 1)
                }
            })

        request.start()
    }

    /**
     * Sets an absolute volume on the edited device, with the same optimistic update and rollback
     * as the all-volume request.
     */
    fun requestVolume(iVolNew: Int, formView: FormView)
    {
        val devSet = m_DevSet!!
        var iVolOld = m_DevSet!!.volume

        if (iVolNew == iVolOld)
            return

        m_DevSet!!.volume = iVolNew

        var jsonObject = buildJsonObjectCmd1(context, "Play", "SetVol")

        jsonObject.put("Volume", iVolNew)

        var request = HttpRequestPostJson(
            context,
            m_DevSet!!.GetUrl(),
            0,
            jsonObject.toString(),
            object : HHttpRequestPostJsonListener
            {
                override fun httpRequestComplete(parsingJsonObj: JSONObject)
                {
                    if (!parsingJsonObj.optBoolean("success", false))
                    {
                        httpRequestError()
                    }
                }

                override fun httpRequestError()
                {
                    devSet.volume = iVolOld

                    formView.setIntValue("vol", iVolOld)

                    toast(context, context.getString(R.string.Request_Error_Msg), 1)
                }
            })

        request.start()
    }

    /**
     * Sends the new channel code and rolls back both the item and the spinner if the request
     * fails.
     */
    fun requestChannel(iChNew: Int, formView: FormView)
    {
        val devSet = m_DevSet!!
        var iChOld = m_DevSet!!.activeChannel

        if (iChNew == iChOld)
            return

        m_DevSet!!.activeChannel = iChNew

        var jsonObject = buildJsonObjectCmd1(context, "GroupPlay", "Channel")

        jsonObject.put("Channels", iChNew)

        var request = HttpRequestPostJson(
            context,
            m_DevSet!!.GetUrl(),
            0,
            jsonObject.toString(),
            object : HHttpRequestPostJsonListener
            {
                override fun httpRequestComplete(parsingJsonObj: JSONObject)
                {
                    if (!parsingJsonObj.optBoolean("success", false))
                    {
                        httpRequestError()
                    }
                }

                override fun httpRequestError()
                {
                    devSet.activeChannel = iChOld

                    formView.setIntValue("ch", iChOld)

                    toast(context, context.getString(R.string.Request_Error_Msg), 1)
                }
            })

        request.start()
    }

    /**
     * _dev may be null, for example when m_DevSet has been cleared. In that case nothing happens.
     * formView is null for the row's mute button.
     */
    fun requestMute(_dev: GroupPlayItemData?, formView: FormView?, blMuteNew: Boolean)
    {
        _dev?.let {

            dev ->

            val blMuteOld = dev!!.muted

            // Repeating the current state returns early, so no request is sent.
            if (blMuteNew == blMuteOld)
                return

            dev.muted = blMuteNew

            val jsonObject = buildJsonObjectCmd1(context, "Play", "SetMute")

            jsonObject.put("Mute", blMuteNew)

            val request = HttpRequestPostJson(
                context,
                dev.GetUrl(),
                0,
                jsonObject.toString(),
                object : HHttpRequestPostJsonListener {

                    override fun httpRequestComplete(parsingJsonObj: JSONObject)
                    {
                        if (!parsingJsonObj.optBoolean("success", false))
                        {
                            httpRequestError()
                        }
                    }

                    override fun httpRequestError()
                    {
                        dev.muted = blMuteOld

                        // Only the dialog switch is reset on failure. The row icons are not
                        // changed by this callback.
                        formView?.setStringValue("mute", if(blMuteOld) "On" else "Off")

                        toast(context, context.getString(R.string.Request_Error_Msg), 1)
                    }
                })

            request.start()

        }
    }

    /**
     * Toggles group play on the edited device and rolls the switch and item back if the request
     * fails.
     */
    fun requestEnable(blEnabledNew: Boolean, formView: FormView)
    {
        val devSet = m_DevSet!!
        var blEnabledOld = m_DevSet!!.enabled

        if (blEnabledNew == blEnabledOld)
            return

        m_DevSet!!.enabled = blEnabledNew

        var jsonObject = buildJsonObjectCmd1(context, "GroupPlay", "Enable")

        jsonObject.put("Enable", blEnabledNew)

        var request = HttpRequestPostJson(
            context,
            m_DevSet!!.GetUrl(),
            0,
            jsonObject.toString(),
            object : HHttpRequestPostJsonListener
            {
                override fun httpRequestComplete(parsingJsonObj: JSONObject)
                {
                    if (!parsingJsonObj.optBoolean("success", false))
                    {
                        httpRequestError()
                    }
                }

                override fun httpRequestError()
                {
                    devSet.enabled = blEnabledOld

                    formView.setStringValue("enable", if(blEnabledOld) "On" else "Off")

                    toast(context, context.getString(R.string.Request_Error_Msg), 1)
                }
            },
            100L)

        request.start()
    }

    /**
     * Sends the autojoin flag under command "Join" and rolls the switch and item back if the
     * request fails.
     */
    fun requestAutojoin(blAutojoinNew: Boolean, formView: FormView)
    {
        val devSet = m_DevSet!!
        var blAutojoinOld = m_DevSet!!.autoJoinEnabled

        if (blAutojoinNew == blAutojoinOld)
            return

        m_DevSet!!.autoJoinEnabled = blAutojoinNew

        var jsonObject = buildJsonObjectCmd1(context, "GroupPlay", "Join")

        jsonObject.put("Autojoin", blAutojoinNew)

        var request = HttpRequestPostJson(
            context,
            m_DevSet!!.GetUrl(),
            0,
            jsonObject.toString(),
            object : HHttpRequestPostJsonListener
            {
                override fun httpRequestComplete(parsingJsonObj: JSONObject)
                {
                    if (!parsingJsonObj.optBoolean("success", false))
                    {
                        httpRequestError()
                    }
                }

                override fun httpRequestError()
                {
                    devSet.autoJoinEnabled = blAutojoinOld

                    formView.setStringValue("autojoin", if(blAutojoinOld) "On" else "Off")

                    toast(context, context.getString(R.string.Request_Error_Msg), 1)
                }
            })

        request.start()
    }

    fun openPoweroffDialog(dev: GroupPlayItemData)
    {
        openPoweroffDialog(arrayListOf(dev))
    }

    /**
     * Resolved when the adapter is constructed. The non-null assertion makes construction throw if
     * no main activity can be found from context.
     */
    private val mainActivity = getMainActivity(context)!!

    private fun toastMsgDesc(parsingJsonObj: JSONObject)
    {
        val strDesc = parsingJsonObj.optString("Desc")
        val msg = parsingJsonObj.optString("msg")
        if (!strDesc.isBlank())
            toast(context, strDesc, 1)
        else if (!msg.isBlank() && (msg.uppercase(Locale.ROOT) != "OK"))
            toast(context, msg, 1)
    }

    /**
     * Lists the target devices, asks whether Wake-on-LAN is wanted, and sends a power-off request
     * to each device when the dialog is confirmed.
     */
    fun openPoweroffDialog(devList: List<GroupPlayItemData>)
    {
        val formDlg = FormDialog(context,
            context.getString(R.string.Power_Off),
            context.getString(R.string.Power_Off))

        val formView = formDlg.getFormView()

        formView.addText("devices", devList.map{ dev -> dev.caName}.joinToString{it})

        formView.addSwitch(context.getString(R.string.Wake_On_Lan),
            "WakeOnLan",
            "Off")

        formDlg.show()
        {
            // A missing switch value counts as off.
            val blWOL = (formDlg.getStringValue("WakeOnLan") ?: "Off") == "On"

            // Each reply adds its device to exactly one of these lists. The two sizes together
            // tell when all replies have arrived.
            val succeededList = ArrayList<GroupPlayItemData>(devList.count())
            val failedList = ArrayList<GroupPlayItemData>(devList.count())

            fun handleCompeletion()
            {
                // Wake-on-LAN records are saved only once, after the last reply. For example, with
                // three devices where two succeed and one errors, the third callback adds the two
                // succeeded devices with the chosen flag and saves.
                if ((succeededList.size + failedList.size) == devList.count())
                {
                    var wolDevices = mainActivity.loadWolDevices();

                    for (dev in succeededList)
                    {
                        mainActivity.wolDevicesAdd(wolDevices, dev.macAddr, dev.caName, blWOL)
                    }

                    mainActivity.saveWolDevices(wolDevices)
                }
            }

            for (dev: GroupPlayItemData in devList)
            {
                // This body is built by hand, with Cmd0 set to "Setup", rather than through
                // buildJsonObjectCmd1 like the other requests.
                val jsonObject = JSONObject()
                jsonObject.put("Cmd0", "Setup")
                jsonObject.put("Cmd1", "PowerOff")
                jsonObject.put("WOL", blWOL)

                val request = HttpRequestPostJson(
                    context,
                    dev.GetUrl(),
                    0,
                    jsonObject.toString(),
                    object : HHttpRequestPostJsonListener {

                        override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                            if (parsingJsonObj.optBoolean("success", false)) {
                                succeededList.add(dev)
                            } else {
                                failedList.add(dev)
                            }

                            handleCompeletion()
                        }

                        override fun httpRequestError() {
                            // A transport error is counted as a failure, so completion is still
                            // reached once every device has answered or failed.
                            toast(context, dev.caName + " not available.", 1)

                            failedList.add(dev)
                            handleCompeletion()
                        }
                    })

                request.start()
            }

            return@show true
        }
    }
}
