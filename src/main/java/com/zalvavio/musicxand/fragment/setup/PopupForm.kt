/*
 * Builds a setup dialog from a JSON description and returns the entered values as a JSON command.
 * On construction the title, the Ok and Cancel buttons and one row per entry of the "Inputs" array
 * are created, with the row kind chosen by the numeric "Type" field. Every input that can be
 * submitted registers an InputFormHolder in one shared list, and the listeners attached to its
 * widgets write the user's edits into that holder as they happen. When Ok is pressed, the holders
 * are read in creation order into a "Setup"/"Set" command, which goes to the registered
 * OnFormOkListener along with the action number from the "Ok" object.
 */
package com.zalvavio.musicxand.fragment.setup

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.BaseDialog
import com.zalvavio.musicxand.fragment.SetupFragment
import java.util.Calendar
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * The Ok and Cancel buttons inherited from BaseDialog stay hidden unless formData describes them,
 * and formID is echoed back as "ID" in the submitted command.
 */
class PopupForm(
    context: Context,
    private val formID: String,
    private val formData: JSONObject)
    : BaseDialog(context, R.layout.setup_form_base, "", false,
                -1, -2)
{
    /**
     * Optional: when it is unset, Ok still dismisses the dialog and builds the command, but
     * nothing receives it.
     */
    private var formOkListener: OnFormOkListener? = null




    /**
     * Receives the built command and the "Action" number taken from the form's "Ok" object, which
     * is 0 when that object or its field is absent.
     */
    interface OnFormOkListener {
        fun onOk(formData: JSONObject, action: Int)
    }




    /**
     * One submitted field: key becomes the JSON name, and value holds the current text form. When
     * valueObject is not null it is sent in place of value. layout is null for hidden inputs,
     * which have no row.
     */
    inner class InputFormHolder(val layout: LinearLayout?, val key: String, var value: String, var valueObject: JSONObject? = null)




    /**
     * Holds every input row. It is assigned in init before createForm runs, because each create
     * method adds its row here.
     */
    private val rootLayout: LinearLayout
    /**
     * Filled in the order of the "Inputs" array. JSONObject.put replaces earlier entries, so when
     * two holders share a key the later one's value is the one submitted.
     */
    private val inputFormHolderList = ArrayList<InputFormHolder>()
    private var okAction = 0




    /**
     * The buttons are hidden first so that createForm can reveal only those that formData names.
     */
    init {
        applyBtn.visibility = View.GONE
        cancelBtn.visibility = View.GONE
        rootLayout = findViewById(R.id.popup_container)
        createForm()
    }




    fun setFormOkListener(formOkListener: OnFormOkListener) {
        this.formOkListener = formOkListener
    }




    /**
     * Blank keys are skipped, and an object value wins over the string. Example: a holder with key
     * "Mode" and valueObject {"Index":1,"Value":"B"} plus a holder with key "Name" and value "abc"
     * give {..., "ID":formID, "Ok":true, "Mode":{"Index":1,"Value":"B"}, "Name":"abc"}.
     */
    override fun onApplyBtnClicked() {
        dismiss()
        val formDataObj = HttpRequestPostJson.buildJsonObjectCmd1(context, "Setup", "Set")
        formDataObj.put("ID", formID)
        formDataObj.put("Ok", true)
        for (holder in inputFormHolderList) {
            if ((holder.key.isNotBlank()) && (holder.valueObject != null)) {
                formDataObj.put(holder.key, holder.valueObject!!)
            } else if (holder.key.isNotBlank()){
                formDataObj.put(holder.key, holder.value)
            }
        }
        // This static flag on SetupFragment is set only for this form ID and only when Ok is
        // pressed.
        if (formID == "SY_FIRMWARE") {
            SetupFragment.bUpdateFirmware = true
        }
        if (formOkListener != null)
            formOkListener!!.onOk(formDataObj, okAction)
    }




    override fun onCancelBtnClicked() {
        dismiss()
    }




    /**
     * Titles and button names pass through Util.getTranslatedText. Without an "Inputs" array the
     * method returns early, before the rows are cleared and before alignLabels runs. A missing
     * Type (read as -1) or an unlisted one adds nothing. Types 7 and 8 share one builder, which
     * tells them apart later, and types 9 and 12 produce identical time pickers.
     */
    private fun createForm() {
        val titleTextView: TextView = findViewById(R.id.dialog_title)
        val title = formData.optString("Title")
        titleTextView.text = Util.getTranslatedText(context, title)
        val okObj = formData.optJSONObject("Ok")
        if (okObj != null) {
            val name = okObj.optString("Name", "Ok")
            applyBtn.text = Util.getTranslatedText(context, name)
            applyBtn.visibility = View.VISIBLE
            okAction = okObj.optInt("Action", 0)
        }
        val cancelObj = formData.optJSONObject("Cancel")
        if (cancelObj != null) {
            val name = cancelObj.optString("Name", "Cancel")
            cancelBtn.text = Util.getTranslatedText(context, name)
            cancelBtn.visibility = View.VISIBLE
        }
        val inputsArr = formData.optJSONArray("Inputs")
        if (inputsArr == null) return
        // Both the holders and the views are cleared, so running the form again does not leave
        // stale or duplicated fields.
        inputFormHolderList.clear()
        rootLayout.removeAllViewsInLayout()
        for (i in 0 until inputsArr.length()) {
            val inputObj = inputsArr.getJSONObject(i)
            when (inputObj.optInt("Type", -1)) {
                1 -> createDisp(inputObj)
                2 -> createText(inputObj)
                3 -> createHidden(inputObj)
                4 -> createSlider(inputObj)
                5 -> createList(inputObj)
                6 -> createIP(inputObj)
                7 -> createEditableText(inputObj)
                8 -> createEditableText(inputObj)
                9 -> createTimePicker(inputObj)
                10 -> createSwitch(inputObj)
                11 -> createDatePicker(inputObj)
                12 -> createTimePicker(inputObj)
            }
        }
        alignLabels()
    }




    // Gives every visible label the width of the widest one so the inputs line up.
    fun alignLabels() {
        // Label widths are floats but the maximum is kept as an int rounded up, so no label is cut
        // short. Example: widths 40.2 and 55.6 give 56, and each visible label is then set to its
        // own horizontal padding plus 56.
        var maxLabelWidth = 0
        for (idx in 0 until rootLayout.childCount) {
            val formRow = rootLayout.getChildAt(idx)
            val labelTextView = formRow.findViewById<TextView>(R.id.text_label) ?: continue
            if (labelTextView.visibility != View.VISIBLE) continue
            val width = labelTextView.paint.measureText(labelTextView.text.toString())
            if (maxLabelWidth < width) {
                maxLabelWidth = Math.ceil(width.toDouble()).toInt()
            }
        }
        for (idx in 0 until rootLayout.childCount) {
            val formRow = rootLayout.getChildAt(idx)
            val labelTextView = formRow.findViewById<TextView>(R.id.text_label) ?: continue
            if (labelTextView.visibility != View.VISIBLE) continue
            val layoutParams = labelTextView.layoutParams
            layoutParams.width = labelTextView.paddingLeft + labelTextView.paddingRight + maxLabelWidth
        }
    }




    /**
     * A display-only row with no holder, so nothing from it is submitted. Its Value is shown
     * translated, or "???" when missing.
     */
    private fun createDisp(inputObj: JSONObject){
        val formRow = LayoutInflater.from(context).inflate(R.layout.setup_form_01_disp, rootLayout, false) as LinearLayout
        rootLayout.addView(formRow)
        val value = inputObj.optString("Value", "???")
        val textView: TextView = formRow.findViewById(R.id.text_view)
        textView.text = Util.getTranslatedText(context, value)
    }




    /**
     * A read-only label and value pair. The value is shown untranslated and, having no holder, is
     * not submitted.
     */
    private fun createText(inputObj: JSONObject){
        val formRow = LayoutInflater.from(context).inflate(R.layout.setup_form_02_label, rootLayout, false) as LinearLayout
        rootLayout.addView(formRow)
        val key = inputObj.optString("Key", "")
        val labelTextView: TextView = formRow.findViewById(R.id.text_label)
        labelTextView.visibility = View.VISIBLE
        labelTextView.text = Util.getTranslatedText(context, key)
        val textView: TextView = formRow.findViewById(R.id.text_view)
        val value = inputObj.optString("Value", "???")
        textView.text = value
        textView.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
        textView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    }




    /**
     * SeekBar progress starts at zero, so the bar runs from 0 to Max-Min and every value is offset
     * by Min. Example: Min 10 and Max 30 with no Value give a range of 20, a default of 20 and a
     * starting progress of 10. SliderSeekBarListener receives lower so it can map progress back
     * into the holder. The label appears only when ShowLabel is true.
     */
    private fun createSlider(inputObj: JSONObject){
        val formRow = LayoutInflater.from(context).inflate(R.layout.setup_form_04_slider, rootLayout, false) as LinearLayout
        rootLayout.addView(formRow)
        val key = inputObj.optString("Key", "")
        val upper = inputObj.optInt("Max", 100)
        val lower = inputObj.optInt("Min", 0)
        val range = upper - lower
        val defaultVal = inputObj.optInt("Value", range/2 + lower)
        val holder = InputFormHolder(formRow, key, defaultVal.toString())
        inputFormHolderList.add(holder)
        val labelTextView: TextView = formRow.findViewById(R.id.text_label)
        if (inputObj.optBoolean("ShowLabel", false)) {
            labelTextView.visibility = View.VISIBLE
            labelTextView.text = Util.getTranslatedText(context, key)
        }
        val seekBar: SeekBar = formRow.findViewById(R.id.slider_view)
        seekBar.max = range
        val valueTextView: TextView = formRow.findViewById(R.id.text_value)
        valueTextView.text = defaultVal.toString()
        seekBar.progress = defaultVal - lower
        val listener = SliderSeekBarListener(lower, holder, valueTextView)
        seekBar.setOnSeekBarChangeListener(listener)
    }




    /**
     * "Value" is an index into "Values", and the holder's valueObject records both that index and
     * its text. For example, Values ["Low","High"] with Value 1 submit {"Index":1,"Value":"High"}.
     * The optional "Keys" list is passed on to ListItemSelectedListener, and unlike the other rows
     * the label shows the raw key untranslated.
     */
    private fun createList(inputObj: JSONObject){
        val formRow = LayoutInflater.from(context).inflate(R.layout.setup_form_05_list, rootLayout, false) as LinearLayout
        rootLayout.addView(formRow)
        val key = inputObj.optString("Key", "")
        val defaultIndex = inputObj.optInt("Value", 0)
        val valueList = ArrayList<String>()
        val valueArray = inputObj.optJSONArray("Values")
        for (i in 0 until valueArray.length()) {
            valueList.add(valueArray.getString(i))
        }
        var optKeyList: ArrayList<String>? = null
        val keyArray = inputObj.optJSONArray("Keys")
        if (keyArray != null) {
            optKeyList = ArrayList()
            for (i in 0 until keyArray.length()) {
                optKeyList.add(keyArray.getString(i))
            }
        }
        val defaultObj = JSONObject()
        defaultObj.put("Index", defaultIndex)
        defaultObj.put("Value", valueList[defaultIndex])
        val holder = InputFormHolder(formRow, key, defaultIndex.toString(), defaultObj)
        inputFormHolderList.add(holder)
        val labelTextView: TextView = formRow.findViewById(R.id.text_label)
        labelTextView.visibility = View.VISIBLE
        labelTextView.text = key
        val arrayAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, valueList)
        val spinner: Spinner = formRow.findViewById(R.id.spinner_view)
        spinner.adapter = arrayAdapter
        spinner.setSelection(defaultIndex)
        val listener = ListItemSelectedListener(holder, valueList, optKeyList)
        spinner.onItemSelectedListener = listener
    }




    private fun createIP(inputObj: JSONObject){
        val formRow = LayoutInflater.from(context).inflate(R.layout.setup_form_06_ipaddr, rootLayout, false) as LinearLayout
        rootLayout.addView(formRow)
        val key = inputObj.optString("Key", "")
        val ip = inputObj.optString("Value", "0.0.0.0")
        val holder = InputFormHolder(formRow, key, ip.toString())
        inputFormHolderList.add(holder)
        val etField1 = formRow.findViewById<EditText>(R.id.text_ip1)
        val etField2 = formRow.findViewById<EditText>(R.id.text_ip2)
        val etField3 = formRow.findViewById<EditText>(R.id.text_ip3)
        val etField4 = formRow.findViewById<EditText>(R.id.text_ip4)
        var ipArr = arrayOf("0", "0", "0", "0")
        try {
            val pattern = Pattern.compile("(\\d+).(\\d+).(\\d+).(\\d+)")
            val matcher = pattern.matcher(ip)
            if (matcher.find()) {
                ipArr = arrayOf(matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4))
            }
        } catch (ignore: Exception) {
            ipArr = arrayOf("0", "0", "0", "0")
        }
        etField1.setText(ipArr[0])
        etField2.setText(ipArr[1])
        etField3.setText(ipArr[2])
        etField4.setText(ipArr[3])
        // All four watchers receive the same ipArr instance together with the shared holder, and
        // each first-three watcher also gets the next field.
        etField1.addTextChangedListener(IpFirstWatcher(ipArr, etField1, etField2, holder))
        etField2.addTextChangedListener(IpSecondWatcher(ipArr, etField2, etField3, holder))
        etField3.addTextChangedListener(IpThirdWatcher(ipArr, etField3, etField4, holder))
        etField4.addTextChangedListener(IpFourthWatcher(ipArr, etField4, holder))
    }




    /**
     * Value is read twice with the same "???" default, once for the holder and once for the field,
     * so both start equal.
     */
    private fun createEditableText(inputObj: JSONObject){
        val formRow = LayoutInflater.from(context).inflate(R.layout.setup_form_07_08_text, rootLayout, false) as LinearLayout
        rootLayout.addView(formRow)
        val key = inputObj.optString("Key", "")
        val defaultValue = inputObj.optString("Value", "???")
        val holder = InputFormHolder(formRow, key, defaultValue.toString())
        inputFormHolderList.add(holder)
        val labelTextView: TextView = formRow.findViewById(R.id.text_label)
        labelTextView.visibility = View.VISIBLE
        labelTextView.text = Util.getTranslatedText(context, key)
        val editText: EditText = formRow.findViewById(R.id.text_edit)
        editText.setText(inputObj.optString("Value", "???"))
        val listener = EditableTextWatcher(holder)
        editText.addTextChangedListener(listener)
        // Type 7 masks the text as a password, and any other type is plain text.
        val type = inputObj.optInt("Type", 8)
        if (type == 7)
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        else
            editText.inputType = InputType.TYPE_CLASS_TEXT
    }




    /**
     * "Value" is read as "H:M", with the hour kept only in 0 to 23 and the minute only in 0 to 59,
     * otherwise both fall back to -1. Example: "7:5" sets the picker to 7:05 and the holder to
     * "07:05".
     */
    private fun createTimePicker(inputObj: JSONObject){
        val formRow = LayoutInflater.from(context).inflate(R.layout.setup_form_09_12_timepicker, rootLayout, false) as LinearLayout
        rootLayout.addView(formRow)
        val timePickerView: TimePicker = formRow.findViewById(R.id.timepicker_view)
        var defaultHour = -1
        var defaultMinute = -1
        val initValue = inputObj.optString("Value")
        if (initValue.isNotBlank()) {
            try {
                val pattern = Pattern.compile("(\\d+):(\\d+)")
                val matcher = pattern.matcher(initValue)
                if (matcher.find()) {
                    defaultHour = matcher.group(1).toInt()
                    defaultMinute = matcher.group(2).toInt()
                }
                if (defaultHour < 0 || defaultHour > 23) defaultHour = -1
                if (defaultMinute < 0 || defaultMinute > 59) defaultMinute = -1
            } catch (ignore: Exception) {
                defaultHour = -1
                defaultMinute = -1
            }
        }
        // Missing or invalid value: start at the current time.
        if (defaultHour < 0 || defaultMinute < 0) {
            val calendar = Calendar.getInstance()
            defaultHour = calendar.get(Calendar.HOUR_OF_DAY)
            defaultMinute = calendar.get(Calendar.MINUTE)
        }
        // The 12-hour display only changes the widget. The listener still gets hourOfDay from 0 to
        // 23, so the submitted value is always zero-padded 24-hour time.
        timePickerView.setIs24HourView(false)
        timePickerView.hour = defaultHour
        timePickerView.minute = defaultMinute
        val key = inputObj.optString("Key", "")
        val defaultValue = String.format("%02d:%02d", timePickerView.hour, timePickerView.minute)
        val holder = InputFormHolder(formRow, key, defaultValue.toString())
        inputFormHolderList.add(holder)
        timePickerView.setOnTimeChangedListener { view, hourOfDay, minute ->
            holder.value = String.format("%02d:%02d", hourOfDay, minute)
        }
    }




    /**
     * Any "Value" in inputObj is ignored: the picker and holder always start at today's date, and
     * the init callback rewrites the holder on each change.
     */
    private fun createDatePicker(inputObj: JSONObject){
        val formRow = LayoutInflater.from(context).inflate(R.layout.setup_form_11_datepicker, rootLayout, false) as LinearLayout
        rootLayout.addView(formRow)
        val c = Calendar.getInstance()
        val key = inputObj.optString("Key", "")
        // Calendar.MONTH and the picker's month are zero-based, so one is added: March is written as 03.
        val defaultValue = String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
        val holder = InputFormHolder(formRow, key, defaultValue.toString())
        inputFormHolderList.add(holder)
        val datePickerView: DatePicker = formRow.findViewById(R.id.datepicker_view)
        datePickerView.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)) { view, year, month, day ->
            holder.value = String.format("%04d-%02d-%02d", year, month + 1, day)
        }
    }




    /**
     * Only the exact string "On" switches it on, so "on", "true" or a missing Value all become
     * "Off". Only "On" or "Off" is ever submitted.
     */
    private fun createSwitch(inputObj: JSONObject){
        val formRow = LayoutInflater.from(context).inflate(R.layout.setup_form_10_switch, rootLayout, false) as LinearLayout
        rootLayout.addView(formRow)
        val key = inputObj.optString("Key", "")
        val onOff = inputObj.optString("Value", "Off")
        val valueOnOff = if (onOff == "On") "On" else "Off"
        val holder = InputFormHolder(formRow, key, valueOnOff.toString())
        inputFormHolderList.add(holder)
        val labelTextView: TextView = formRow.findViewById(R.id.text_label)
        labelTextView.visibility = View.VISIBLE
        labelTextView.text = Util.getTranslatedText(context, key)
        val switchView: Switch = formRow.findViewById(R.id.switch_view)
        switchView.isChecked = (valueOnOff == "On")
        switchView.setOnCheckedChangeListener { buttonView, isChecked ->
            holder.value = if (isChecked) "On" else "Off"
        }
    }




    /**
     * Adds no row, and its Value is submitted unchanged, or as "???" when missing. alignLabels
     * never sees it because it has no view.
     */
    private fun createHidden(inputObj: JSONObject){
        val key = inputObj.optString("Key", "")
        val defaultValue = inputObj.optString("Value", "???")
        val holder = InputFormHolder(null, key, defaultValue.toString())
        inputFormHolderList.add(holder)
    }


}
