/*
 * Drives a RecyclerView of setup rows and turns a tap on a row into the matching popup or server
 * request, based on bit flags in each item's type. onBindViewHolder shows the row's current value,
 * indents flagged titles and applies the enabled state for the current play state. A tap goes
 * through createInputPopup to a volume form, selector, list, file browser, plain Set request,
 * event or form chooser. Replies go through handleJsonResult, which can open a returned form,
 * offer a choice of forms or call the single change handler so the owner can reload.
 */
package com.zalvavio.musicxand.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.HttpRequestPostJson.Companion.buildLoadingNow
import com.zalvavio.musicxand.common.HttpRequestPostJson.HHttpRequestPostJsonListener
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.common.Util.dpToPx
import com.zalvavio.musicxand.common.Util.getMainActivity
import com.zalvavio.musicxand.common.Util.getTranslatedText
import com.zalvavio.musicxand.common.Util.hasAnyBits
import com.zalvavio.musicxand.common.Util.toast
import com.zalvavio.musicxand.dialog.FormDialog
import com.zalvavio.musicxand.dialog.ProgressDialog
import com.zalvavio.musicxand.dialog.ProgressDialogResultListener
import com.zalvavio.musicxand.fragment.BrowserFragment
import com.zalvavio.musicxand.fragment.SetupFragment
import com.zalvavio.musicxand.fragment.setup.PopupForm
import com.zalvavio.musicxand.fragment.setup.PopupList
import com.zalvavio.musicxand.fragment.setup.PopupSelector
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * The adapter keeps the list instance it was given and changes it in place in
 * setSetupItemDataList, so the caller's list changes with it.
 */
class SetupGroupAdapter(
    private val context: Context,
    private val setupItemDataList : ArrayList<SetupItemData>
) : RecyclerView.Adapter<ViewHolderSetupItem>() {

    /**
     * The !! makes construction throw a NullPointerException when Util.getMainActivity finds no
     * main activity for this context.
     */
    private val mainActivity = Util.getMainActivity(context)!!
    /**
     * isClickable and updateEnableState read this value; setPlayState only stores it, so rows
     * already on screen keep their state until they are bound again.
     */
    private var currentPlayState = mainActivity.getPlayStateManager().getPlayState()
    private var onChangeHandler: SetupFragment.SetupChangedHandler? = null
    /**
     * Set from a freshly inflated row before any setPadding call, so it holds the layout's default
     * left padding, which bind restores on rows that are not indented.
     */
    private var titlePaddingLeft = 0

    fun setPlayState(playState: String) {
        this.currentPlayState = playState
    }

    override fun getItemCount(): Int {
        return setupItemDataList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderSetupItem {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_setup_item, parent, false)
        val holder = ViewHolderSetupItem(itemView)
        titlePaddingLeft = holder.textTitle.paddingLeft
        return holder
    }

    /**
     * Branches run in a fixed order: the volume bit (32) wins over the hidden-content bit (512),
     * which wins over a non-blank value.
     */
    override fun onBindViewHolder(holder: ViewHolderSetupItem, position: Int) {
        val data = setupItemDataList[position]

        holder.type = data.type

        holder.contentLayout.setOnClickListener {
            if (holder.isClickable(currentPlayState)) {
                createInputPopup(holder, position)
            }
        }

        holder.textTitle.text = getTranslatedText(context, data.name)

        // Shows the stored volume clamped to 0..maxVolume, with 30 when "Volume" is missing; for
        // example, a max of 20 with a stored 30 shows "20/20", and -5 shows "0/20".
        if (hasAnyBits(data.type, 32)) {
            val maxVolume = Global.getMaxVolume(context)
            val volume = min(maxVolume, max(0, data.jsonObj.optInt("Volume", 30)))
            holder.textContent.text = "${volume}/${maxVolume}"
            holder.textContent.visibility = View.VISIBLE

        } else if (hasAnyBits(data.type, 512)){
            holder.textContent.text = ""
            holder.textContent.visibility = View.GONE

        }else if (data.value.isNotBlank()) {

            var fixValue :String? = null
            // For select types (bit 1 or 2) with keys, the value is a key and the label comes from
            // values at the same index, falling back to the key itself.
            if (hasAnyBits(data.type, 3) && data.keys!=null) {

                // show the label of the entry whose key matches the current value
                val count = data.keys.length()
                if (count > 0) {
                    var i = 0
                    // The loop does not stop at a match, so when several keys equal the value, the
                    // last one's label is shown.
                    while (true) {
                        if(data.keys.optString(i) == data.value){
                            fixValue = if (data.values == null) null else data.values.optString(i,null)
                            if(fixValue == null){
                                fixValue = data.keys.optString(i,null)
                            }
                        }

                        if (i + 1 >= count) {
                            break
                        } else {
                            i++
                        }
                    }
                }

                // With no match, the first label is shown, then the first key, and only then the
                // raw value. For example, keys ["a","b"], values ["Low","High"] and value "c" show
                // "Low".
                if(fixValue == null){
                    fixValue = if (data.values == null) null else data.values.optString(0,null)
                    if(fixValue == null){
                        fixValue = data.keys.optString(0,null)
                        if(fixValue == null){
                            fixValue = data.value
                        }
                    }
                }

                holder.textContent.text = getTranslatedText(holder.textContent.context, fixValue)
            }else{
                holder.textContent.text = getTranslatedText(holder.textContent.context, data.value)
            }

            holder.textContent.visibility = View.VISIBLE

        } else {
            holder.textContent.text = ""
            holder.textContent.visibility = View.GONE
        }

        // Bit 0x40 indents the title to 50 dp; every other row resets it to the saved default,
        // because a recycled holder may still carry the indent from an earlier item.
        if((data.type and 0x40) != 0) {
            holder.textTitle.setPadding(
                dpToPx(context, 50f),
                holder.textTitle.paddingTop,
                holder.textTitle.paddingRight,
                holder.textTitle.paddingBottom
            )
        } else {
            holder.textTitle.setPadding(
                titlePaddingLeft,
                holder.textTitle.paddingTop,
                holder.textTitle.paddingRight,
                holder.textTitle.paddingBottom
            )
        }

        holder.updateEnableState(currentPlayState)
    }

    /**
     * Copies the new items into the adapter's own list and redraws every row.
     */
    fun setSetupItemDataList(setupItemDataList : ArrayList<SetupItemData>) {
        this.setupItemDataList.clear()
        this.setupItemDataList.addAll(setupItemDataList)
        notifyDataSetChanged()
    }

    /**
     * Only the first matching bit picks the action, in this order: 32, then 1 or 2, then 4, 1024,
     * 8, 2048 and 16. A type of 35 (32 | 3) therefore opens the volume popup, and a type with none
     * of these bits does nothing.
     */
    fun createInputPopup(holder: ViewHolderSetupItem, position: Int){
        val data = setupItemDataList[position]

        if(hasAnyBits(data.type, 32)) {
            createVolumePopup(holder, position)

        }else if (hasAnyBits(data.type, 3)) {
            createSelectPopup(holder, position)

        } else if (hasAnyBits(data.type, 4)) {
            createListPopup(holder, position)

        } else if (hasAnyBits(data.type, 1024)) {
            createBrowserPopup(holder, position)

        } else if (hasAnyBits(data.type, 8)) {
            doExec(holder, position)

        } else if (hasAnyBits(data.type, 2048)) {
            doEvent(holder, position)

        } else if (hasAnyBits(data.type, 16)) {
            doFormSelect(holder, position)
        }
    }

    /**
     * "Desc" takes precedence over "msg". A msg of "OK" in any letter case is not shown, and
     * optString gives an empty string for a missing key, so nothing is shown when both are absent.
     */
    private fun toastMsgDesc(parsingJsonObj: JSONObject){
        val msg = parsingJsonObj.optString("msg")
        val desc = parsingJsonObj.optString("Desc")

        if (!desc.isNullOrBlank()) {
            toast(mainActivity!!, desc, 1)

        } else if (!msg.isNullOrBlank()) {
            if (msg.uppercase() != "OK") {
                toast(mainActivity!!, msg, 1)
            }
        }
    }

    /**
     * The message toast runs on every completed reply, including failures; onSuccess runs only
     * when "success" reads as boolean true.
     */
    private fun newHttpResultHandler(onSuccess : ((JSONObject) -> Unit)? = null)
            : HHttpRequestPostJsonListener {

        return object : HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                toastMsgDesc(parsingJsonObj)
                if (parsingJsonObj.optBoolean("success")) {
                    if(onSuccess!=null) onSuccess(parsingJsonObj)
                }
            }

            override fun httpRequestError() {
                val errorMsg: String = mainActivity!!.getString(R.string.Request_Error_Msg)
                toast(mainActivity!!, errorMsg, 1)
            }
        }
    }

    /**
     * Only the volume popup uses newHttpResultHandler; the other request paths compare the
     * "success" string themselves.
     */
    fun createVolumePopup(holder: ViewHolderSetupItem, position: Int){
        val data = setupItemDataList[position]

        val dialog = FormDialog(context,
            context.getString(R.string.Max_Volume),
            context.getString(R.string.Ok))

        val formView = dialog.getFormView()

        val maxVolume = Global.getMaxVolume(context)
        // Same clamp as in onBindViewHolder, so the slider opens at the value the row shows.
        val volume = min(maxVolume, max(0, data.jsonObj.optInt("Volume", 30)))

        val maxVolumeHolder = formView.addSeekBar(
            context.getString(R.string.Max_Volume),
            "MaxVolume",
            true,
            0,
            100,
            maxVolume
        )

        val volumeHolder = formView.addSeekBar(
            context.getString(R.string.Volume),
            "Volume",
            true,
            0,
            100,
            volume
        )

        // keep the volume at or below the maximum volume
        formView.setOnProgressChangedHandler(maxVolumeHolder, 0, 100){progress: Int ->

            val volume = dialog.getIntValue("Volume")!!

            // Lowering the maximum below the current volume pulls the volume down with it; for
            // example, a volume of 30 becomes 25 when the maximum is dragged to 25.
            if(progress < volume) {
                volumeHolder.setModifiedValueFn?.invoke(progress)
            }
        }

        formView.setOnProgressChangedHandler(volumeHolder, 0, 100){progress: Int ->

            val maxVolume = dialog.getIntValue("MaxVolume")!!

            // Dragging the volume past the maximum snaps it back to the maximum; for example, with
            // a maximum of 40, a drag to 50 resets it to 40.
            if(progress > maxVolume) {
                volumeHolder.setModifiedValueFn?.invoke(maxVolume)
            }
        }

        dialog.show {

            val maxVolume2 = dialog.getIntValue("MaxVolume")!!
            val volume2 = dialog.getIntValue("Volume")!!

            // The maximum is saved locally before the request is sent, so it is kept even if the
            // request fails; only the volume goes to the server.
            Global.saveMaxVolume(context, maxVolume2)

            val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(context, "Play", "SetVol")

            jsonObj.put("Volume", volume2)

            buildLoadingNow(context,
                jsonObj,
                newHttpResultHandler({
                    onChangeHandler?.let {
                        it.onChange()
                    }
                })
            ).start()

            true
        }
    }

    /**
     * Checks in order: a single "Form" opens that form, a "Forms" array offers a choice anchored
     * on the row, and otherwise the change handler is told. When holder is null and "Forms" is
     * present, nothing happens.
     */
    private fun handleJsonResult(holder: ViewHolderSetupItem?, id : String, parsingJsonObj: JSONObject){

        val form = parsingJsonObj.optJSONObject("Form")
        if(form!=null){
            createFormPopup(id, form)

        }else{
            val forms = parsingJsonObj.optJSONArray("Forms")
            if(forms != null){
                if (holder != null) {
                    createFormSelectPopup(id, forms, holder.textContent.text.toString(), holder.contentLayout)
                }
            }else{
                // notify the owner that the setup changed
                onChangeHandler?.let {
                    it.onChange()
                }
            }
        }
    }

    fun createSelectPopup(holder: ViewHolderSetupItem, position: Int) {

        val dataList = setupItemDataList[position]

        // An empty values array is treated like a missing one, so such an item opens no popup at
        // all.
        val valueList = if (dataList.values == null) null else {
            if(dataList.values.length()==0) null else dataList.values
        }

        if(valueList != null){

            val values = ArrayList<String>()
            var count = valueList.length()

            if (count > 0) {
                var i = 0
                while (true) {
                    // getString and getInt throw on a missing element; the indices stay within
                    // length(), so only an element of the wrong type could throw here.
                    values.add(valueList.getString(i))
                    if (i + 1 >= count) {
                        break
                    } else {
                        i++
                    }
                }
            }

            val disables = ArrayList<Int>()
            if(dataList.disables!=null){

                count = dataList.disables.length()

                if (count > 0) {
                    var i = 0
                    while (true) {
                        disables.add(dataList.disables.getInt(i))
                        if (i + 1 >= count) {
                            break
                        } else {
                            i++
                        }
                    }
                }
            }

            val keys = ArrayList<String>()
            if(dataList.keys!=null){

                count = dataList.keys.length()

                if (count > 0) {
                    var i = 0
                    while (true) {
                        keys.add(dataList.keys.getString(i))
                        if (i + 1 >= count) {
                            break
                        } else {
                            i++
                        }
                    }
                }
            }

            // keys and disables are passed alongside values. They are empty lists when the item
            // has none. The selector marks the current label, so a key value is given as its label.
            val selector = PopupSelector(context, values.getOrNull(keys.indexOf(dataList.value)) ?: dataList.value, values, disables, keys)

            selector.height = LinearLayout.LayoutParams.WRAP_CONTENT
            selector.width = LinearLayout.LayoutParams.MATCH_PARENT
            selector.isOutsideTouchable = false
            selector.isFocusable = true

            selector.setOnSelectListener(object : PopupSelector.OnSelectListener {
                override fun onSelect(value: String, key: String, position: Int) {

                    selector.dismiss()

                    val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(context, "Setup", "Set")

                    jsonObj.put("ID", dataList.ID)

                    // The key is sent when the chosen entry has one, otherwise the label itself;
                    // for example, choosing "High" with key "b" sends "b".
                    if (key.isNotBlank()) {
                        jsonObj.put("Value", key)
                    } else {
                        jsonObj.put("Value", value)
                    }

                    buildLoadingNow(context, jsonObj, object : HHttpRequestPostJsonListener {
                        override fun httpRequestComplete(parsingJsonObj: JSONObject) {

                            // A reply without success "true" is dropped with no toast; a transport
                            // error shows the generic request error.
                            if (parsingJsonObj.optString("success") == "true") {
                                handleJsonResult(holder, dataList.ID, parsingJsonObj)
                            }
                        }

                        override fun httpRequestError() {
                            val errorMsg = context.resources.getString(R.string.Request_Error_Msg)
                            toast(context.applicationContext, errorMsg, 1)
                        }
                    }).start()
                }
            })

            selector.showAsDropDown(holder.contentLayout)
        }
    }

    fun createListPopup(holder: ViewHolderSetupItem, position: Int){
        val data = setupItemDataList[position]

        // PopupList receives the whole item and the row's content layout; load() then fills and
        // shows it.
        val list = PopupList(context, holder.contentLayout as ViewGroup, data)

        list.height = LinearLayout.LayoutParams.WRAP_CONTENT
        list.width = LinearLayout.LayoutParams.MATCH_PARENT
        list.isOutsideTouchable = false
        list.isFocusable = true

        list.load()
    }

    fun createBrowserPopup(holder: ViewHolderSetupItem, position: Int){
        val data = setupItemDataList[position]

        // "Ext" is passed to the file selector, with an empty string when the item has none.
        val ext = data.jsonObj.optString("Ext", "")

        val fragment = BrowserFragment.newFileSelector(mainActivity, ext)
        { path, file ->

            val mainActivity = getMainActivity(context)!!
            // The selector is removed before the request so the browser closes whatever the reply.
            mainActivity.removeSelector()

            val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(context, "Setup", "Set")

            jsonObj.put("ID", data.ID)
            // The chosen folder and file path are joined with a slash; for example, "/music" and
            // "a.mp3" give "/music/a.mp3".
            jsonObj.put("Path", path + "/" + file!!.getString("Path"))

            buildLoadingNow(context, jsonObj, object : HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {

                    if (parsingJsonObj.optString("success") == "true") {
                        handleJsonResult(holder, data.ID, parsingJsonObj)
                    } else {
                        toast(context.applicationContext, parsingJsonObj.optString("msg"), 2)
                    }
                }

                override fun httpRequestError() {
                    val errorMsg = context.resources.getString(R.string.Request_Error_Msg)
                    toast(context.applicationContext, errorMsg, 1)
                }
            }).start()
        }

        mainActivity.addAndShowFragment(fragment)
    }

    /**
     * A form carried on the item opens at once with no request; otherwise a Set request with only
     * the ID is sent and its reply goes to handleJsonResult.
     */
    fun doExec(holder: ViewHolderSetupItem, position: Int) {
        val data = setupItemDataList[position]

        if(data.form != null){
            createFormPopup(data.ID, data.form)

        }else {

            val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(context, "Setup", "Set")

            jsonObj.put("ID", data.ID)

            buildLoadingNow(context, jsonObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {

                    if (parsingJsonObj.optString("success") == "true") {
                        handleJsonResult(holder, data.ID, parsingJsonObj)
                    } else {
                        toast(context.applicationContext, parsingJsonObj.optString("msg"), 2)
                    }
                }

                override fun httpRequestError() {
                    val errorMsg = context.resources.getString(R.string.Request_Error_Msg)
                    toast(context.applicationContext, errorMsg, 1)
                }

            }).start()
        }
    }

    /**
     * The progress dialog is shown before the request and is dismissed here only on failure or
     * error; on success it stays up and the reply is not passed on.
     */
    fun doEvent(holder: ViewHolderSetupItem, position: Int) {
        val dialog = ProgressDialog(context, null)
        dialog.show()

        val data = setupItemDataList[position]

        val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(context, "Setup", "Set")

        jsonObj.put("ID", data.ID)

        buildLoadingNow(context, jsonObj, object : HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {

                if (parsingJsonObj.optString("success") != "true") {
                    dialog.dismiss()
                    toast(context.applicationContext, parsingJsonObj.optString("msg"), 1)
                }
            }

            override fun httpRequestError() {
                dialog.dismiss()
                val errorMsg = context.resources.getString(R.string.Request_Error_Msg)
                toast(context.applicationContext, errorMsg, 1)
            }

        }).start()
    }

    /**
     * Nothing opens unless the item has forms and a non-blank current value, which the selector
     * marks as the current label.
     */
    fun doFormSelect(holder: ViewHolderSetupItem, position: Int) {
        val data = setupItemDataList[position]

        if (data.forms==null) {
            return
        }

        if(data.value.isBlank()) {
            return
        }

        createFormSelectPopup(data.ID, data.forms, data.value, holder.contentLayout)
    }

    fun createFormSelectPopup(formID : String, forms: JSONArray, currentValue: String, anchor: View) {

        val options = ArrayList<String>()
        var count = forms.length()

        if (count > 0) {
            var i = 0
            while (true) {

                val form = forms.getJSONObject(i)
                // Options are the translated "Title" of each form, in array order, so an option's
                // position is the index into forms.
                options.add(getTranslatedText(context, form.optString("Title")))

                if (i + 1 >= count) {
                    break
                } else {
                    i++
                }
            }
        }

        // Empty lists mean no entry is disabled and no keys are used, so the selector returns
        // titles only.
        val selector = PopupSelector(context, currentValue, options, ArrayList(), ArrayList())

        selector.height = LinearLayout.LayoutParams.WRAP_CONTENT
        selector.width = LinearLayout.LayoutParams.MATCH_PARENT
        selector.isOutsideTouchable = false
        selector.isFocusable = true

        selector.setOnSelectListener(object : PopupSelector.OnSelectListener {
            override fun onSelect(value: String, key: String, position: Int) {
                //dismiss
                selector.dismiss()

                val form = forms.getJSONObject(position)

                // The form at the chosen position is opened only if its translated title equals
                // the label that was picked.
                if(getTranslatedText(context, form.optString("Title")) == value){
                    createFormPopup(formID, form)
                }
            }
        })

        selector.showAsDropDown(anchor)
    }

    fun createFormPopup(formID : String, form : JSONObject){

        val formPopup = PopupForm(context, formID, form)
        formPopup.setFormOkListener(object : PopupForm.OnFormOkListener {
            override fun onOk(formData: JSONObject, action: Int) {

                var dialog : ProgressDialog? = null

                // Action 2 shows a progress dialog whose completion passes a JSON result to
                // handleJsonResult, or tells the change handler when the result is null.
                if(action == 2){
                    dialog = ProgressDialog(context, object : ProgressDialogResultListener{
                        override fun onComplete(jsonObj: JSONObject?) {

                            if(jsonObj!=null){
                                handleJsonResult(null, formID, jsonObj)
                            }else{
                                onChangeHandler?.let {
                                    it.onChange()
                                }
                            }
                        }
                    })

                    dialog.show()
                }

                // Actions 1 and 2 post the form data as built by PopupForm; a failed reply or an
                // error dismisses the dialog, if there is one, and shows a toast.
                if(action == 1 || action == 2) {
                    buildLoadingNow(context, formData,

                        object: HHttpRequestPostJsonListener {
                            override fun httpRequestComplete(parsingJsonObj: JSONObject) {

                                if (parsingJsonObj.optString("success") == "true") {

                                    handleJsonResult( null, formID, parsingJsonObj)

                                } else {

                                    dialog?.dismiss()
                                    toast(context.applicationContext, parsingJsonObj.optString("msg"), 1)
                                }
                            }

                            override fun httpRequestError() {
                                dialog?.dismiss()
                                val errorMsg = context.resources.getString(R.string.Request_Error_Msg)
                                toast(context.applicationContext, errorMsg, 1)
                            }

                        }).start()

                }else if(action == 3){

                    val url = form.optString("Url")

                    // Action 3 opens "Url" in a viewer only for http or https links and only when
                    // some activity can handle the intent; any other action value does nothing.
                    if (url.startsWith("https://") || url.startsWith("http://")) {

                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

                        if (intent.resolveActivity(context.packageManager) != null) {
                            context.startActivity(intent)
                        }
                    }
                }
            }
        })

        formPopup.show()
    }

    /**
     * Only one handler is kept; a later call replaces the earlier one.
     */
    fun setOnChangeHandler(handler : SetupFragment.SetupChangedHandler){
        onChangeHandler = handler
    }
}
