/*
 * Builds a scrolling form at run time. Each add* call except addHidden inflates one row layout
 * into the inner LinearLayout, wraps the row in a FormEntryHolder and appends that holder to
 * entryList. addHidden adds a holder with no view. The row listeners write the user's current
 * choice into the holder's strValue or intValue, while the holder keeps the original values it was
 * built from. The bulk operations (reset, editable toggling, label alignment, removal) and the
 * keyed getters and setters walk entryList in insertion order and call the functions each row
 * registered. The rows go into a layout found in onFinishInflate, so the form must come from XML
 * before any add* call.
 */
package com.zalvavio.musicxand.fragment.view

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker

import com.zalvavio.musicxand.GlideApp
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.data.cmd.common.Category
import com.zalvavio.musicxand.fragment.MusicDBFragment

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * The XML content must hold a LinearLayout with id formLayout. Rows are added to that layout
 * rather than to the ScrollView, because a ScrollView hosts a single direct child.
 */
class FormView : ScrollView {

    /**
     * Tags each holder with the kind of row that made it. Text and LeabeledText rows are created
     * through readOnly, all others through editable. Hidden entries have no view.
     */
    enum class FormEntryType {
        Text,
        LeabeledText,
        Hidden,
        SeekBar,
        Spinner,
        IpAddress,
        TextInput,
        TimePicker,
        DatePicker,
        Switch,
        Category,
        Coverart,
        FreqStepper,
        CustomSelector,
    }

    /**
     * Per-row record. The constructor values stay fixed after creation. strValue and intValue
     * follow the row's current value, and the three function fields let FormView act on a row
     * without knowing its widgets.
     */
    class FormEntryHolder(
        val type: FormEntryType,
        val readOnly: Boolean,
        val key: String,
        val strOrgValue: String?,
        val intOrgValue: Int?,
        val childView: View?,
        val keyWithID: String?
    ) {
        /**
         * Current value as text, returned by GetStringValue. It starts null. Hidden entries set it
         * directly, and the time, date, switch, image and category rows write it from their own
         * code below.
         */
        var strValue: String? = null
        /**
         * Current numeric value, returned by GetIntValue. The switch writes 1 or 0 into it and the
         * category selector writes the chosen ID.
         */
        var intValue: Int? = null
        /**
         * Null unless the row registers one. resetAllFormEntries and setAllFormEntriesEditable
         * skip entries whose function is null, and the keyed setters ignore entries without a
         * modifier.
         */
        var resetToDefaultFn: (() -> Unit)? = null
        var setEditableFn: (((Boolean) -> Unit))? = null
        var setModifiedValueFn : ((Any) -> Unit)? = null

        /**
         * Each setter returns the holder, so the add* methods can chain the three registrations.
         */
        fun setResetToDefaultFn(fn: () -> Unit): FormEntryHolder {
            resetToDefaultFn = fn
            return this
        }

        fun setSetEditableFn(fn: (Boolean) -> Unit): FormEntryHolder {
            setEditableFn = fn
            return this
        }

        fun setSetModifiedValueFn(fn: (Any) -> Unit): FormEntryHolder {
            setModifiedValueFn = fn
            return this
        }

        companion object {
            /**
             * Read-only holders never carry a keyWithID.
             */
            fun readOnly(
                type: FormEntryType,
                key: String,
                strOrgValue: String?,
                intOrgValue: Int?,
                childView: View?
            ): FormEntryHolder {
                return FormEntryHolder(type, true, key, strOrgValue, intOrgValue, childView, null)
            }

            /**
             * keyWithID defaults to null. Only addCategorySelector passes one.
             */
            fun editable(
                type: FormEntryType,
                key: String,
                strOrgValue: String?,
                intOrgValue: Int?,
                childView: View?,
                keyWithID: String? = null
            ): FormEntryHolder {
                return FormEntryHolder(type, false, key, strOrgValue, intOrgValue, childView, keyWithID)
            }
        }
    }

    /**
     * The constructors chain down to the four-argument one, using the platform scrollViewStyle as
     * the default style attribute. The four-argument View constructor requires API level 21.
     */
    constructor(context: Context) : this(context, null)
    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : this(context, attrs, android.R.attr.scrollViewStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(
        context,
        attrs,
        defStyleAttr,
        0
    )

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Assigned in onFinishInflate. Any add* or removeAllFormEntries call before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var layout: LinearLayout
    /**
     * Insertion order equals on-screen row order. Keys are not checked for uniqueness, so several
     * entries may share one key.
     */
    private val entryList = ArrayList<FormEntryHolder>()

    override fun onFinishInflate() {
        super.onFinishInflate()
        val view = findViewById<LinearLayout>(R.id.formLayout)
        layout = view
    }

    /**
     * Hidden and plain text rows register no editable function, so they are left as they are.
     */
    fun setAllFormEntriesEditable(editable: Boolean) {
        entryList.forEach{
            if (it.setEditableFn != null) it.setEditableFn?.invoke(editable)
        }
    }

    /**
     * Each row's reset helper is given the row's original value at creation, so this returns the
     * whole form to how it was built.
     */
    fun resetAllFormEntries() {
        entryList.forEach{
            if (it.resetToDefaultFn != null) it.resetToDefaultFn?.invoke()
        }
    }

    /**
     * Returns the live list itself. Adding or removing holders through it changes what every other
     * method iterates.
     */
    fun getAllFormEntries() : ArrayList<FormEntryHolder> {
        return entryList
    }

    /**
     * Runs in two passes. The first finds the widest visible label text, measured with that
     * label's own paint. The second sets every visible label's width to that text width plus the
     * label's own left and right padding. For example, labels measuring 80.2 and 120.6 px give
     * 121, so a label with 8 px padding on each side becomes 137 px wide. Rows added after the
     * call are not aligned.
     */
    fun alignLabels() {
        var maxLabelWidth: Int = 0
        entryList.forEach{
            // Hidden entries have no view. Inside forEach, return@forEach skips to the next entry,
            // like continue.
            if(it.childView == null) return@forEach
            val textlabelControl =it.childView.findViewById<TextView>(R.id.text_label)

            // Labels set to GONE (blank seek bar or stepper labels, empty spinner or text input
            // labels) take no part in the width.
            if (textlabelControl != null && textlabelControl.visibility == View.VISIBLE) {
                val width: Float =
                    textlabelControl.paint.measureText(textlabelControl.text.toString())

                if (maxLabelWidth < width) {
                    // Rounding up keeps the widest text from being clipped by a fraction of a
                    // pixel.
                    maxLabelWidth = ceil(width).toInt()
                }
            }
        }

        entryList.forEach{
            if(it.childView == null) return@forEach
            val textlabelControl =it.childView.findViewById<TextView>(R.id.text_label)
            if (textlabelControl != null && textlabelControl.visibility == View.VISIBLE) {
                val totalwidth = textlabelControl.paddingLeft + textlabelControl.paddingRight + maxLabelWidth
                textlabelControl.layoutParams.width =
                    totalwidth
            }
        }
    }

    fun addText(key: String, value: String): FormEntryHolder {
        val layoutInflater = LayoutInflater.from(context)
        // Passing layout as root with attachToRoot false lets the row's layout_ attributes be
        // resolved against the LinearLayout. addView then appends the row at the bottom. Every
        // add* method that has a view follows this pattern.
        val child = layoutInflater.inflate(R.layout.setup_form_01_disp, layout, false)
        layout.addView(child)

        // The value is stored only as strOrgValue. No modifier is registered, so setStringValue
        // has no effect here, and strValue stays null, so GetStringValue returns null for this
        // row.
        val entry = FormEntryHolder.readOnly(FormEntryType.Text, key, value,null, child)
        entryList.add(entry)

        val textView = child.findViewById<TextView>(R.id.text_view)
        textView.text = value
        return entry
    }

    fun addLabeledText(label: String, key: String, value: String): FormEntryHolder {
        val layoutInflater = LayoutInflater.from(context)
        val child = layoutInflater.inflate(R.layout.setup_form_02_label, layout, false)
        layout.addView(child)

        val entry = FormEntryHolder.readOnly(FormEntryType.LeabeledText, key, value, null, child)
        entryList.add(entry)

        val textView = child.findViewById<TextView>(R.id.text_label)
        textView.text = label

        val valView = child.findViewById<TextView>(R.id.text_view)
        valView.text = value
        // setStringValue and setIntValue calls for this key go to LabeledTextModifier, which is
        // given the value view.
        entry.setSetModifiedValueFn(LabeledTextModifier(valView))
        return entry
    }

    /**
     * With no view, this entry is skipped by alignment, editable toggling and view removal. It has
     * no modifier, so the keyed setters cannot change it, but GetStringValue returns the value set
     * below.
     */
    fun addHidden(key: String, value: String): FormEntryHolder {
        val entry = FormEntryHolder.editable(FormEntryType.Hidden, key, value, null, null)
        entryList.add(entry)
        entry.strValue = value
        return entry
    }

    /**
     * A SeekBar holds one change listener, so this replaces the listener that addSeekBar
     * installed. The holder must come from addSeekBar, because the slider and value views are
     * looked up inside its view.
     */
    fun setOnProgressChangedHandler(
        holder: FormEntryHolder,
        minValue: Int,
        maxValue: Int,
        onProgressChangedByUser: (progress: Int) -> Unit
    )
    {
        // Throws NullPointerException for a holder without a view, such as a Hidden entry.
        val child = holder.childView!!
        val seekBar = child.findViewById<SeekBar>(R.id.slider_view)!!
        val seekValue = child.findViewById<TextView>(R.id.text_value)

        seekBar.setOnSeekBarChangeListener(
            SeekBarProgressListener(
                minValue,
                holder,
                seekValue,
                onProgressChangedByUser
            )
        )
    }

    fun addSeekBar(
        label: String, key: String, showLabel: Boolean,
        minValue: Int, maxValue: Int, value: Int,
        onChange: ((progress: Int) -> Unit)? = null
    ): FormEntryHolder {
        // creating view wrapper
        val layoutInflater = LayoutInflater.from(context)
        val child = layoutInflater.inflate(R.layout.setup_form_04_slider, layout, false)
        layout.addView(child)

        val entry = FormEntryHolder.editable(FormEntryType.SeekBar, key, null, value, child)
        entryList.add(entry)

        val textView = child.findViewById<TextView>(R.id.text_label)
        // A blank label is hidden, so alignLabels ignores this row.
        if (label.isNotBlank()) {
            textView.text = label
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
        val seekTextView = child.findViewById<TextView>(R.id.text_value)

        // setting sliders change listener
        val seekBar = child.findViewById<SeekBar>(R.id.slider_view)!!
        // A SeekBar's progress always runs from 0 to max, so the bar spans only the width of the
        // range. For example, a setting from -10 to 10 gives a bar max of 20. minValue is passed
        // to each helper below to account for the offset.
        seekBar.max = maxValue - minValue
        seekBar.setOnSeekBarChangeListener(
            SeekBarChangeListener(
                minValue,
                entry,
                seekTextView,
                onChange
            )
        )

        entry.setResetToDefaultFn(
            SeekBarReset(
                entry,
                value,
                seekTextView,
                seekBar,
                minValue
            )
        )
            .setSetEditableFn(SeekBarEditable(seekBar))
            .setSetModifiedValueFn(SeekBarModifier(minValue, maxValue, entry, seekTextView, seekBar))

        // Invoked once before returning, so the row starts in whatever state its reset helper sets
        // up from the initial value. The other add* methods end the same way.
        entry.resetToDefaultFn?.invoke()
        return entry
    }

    /**
     * index is the initially selected position and is stored as intOrgValue. The same values list
     * backs the adapter, the listener, the reset helper and the modifier.
     */
    fun addSpinner(
        label: String, key: String, values: ArrayList<String>, index: Int,
        onSelected : ((position: Int, selValue: String) -> Unit)? = null
    ): FormEntryHolder {
        // creating view wrapper
        val layoutInflater = LayoutInflater.from(context)
        val child = layoutInflater.inflate(R.layout.setup_form_05_list, layout, false)
        layout.addView(child)

        val entry = FormEntryHolder.editable(FormEntryType.Spinner, key, null, index, child)
        entryList.add(entry)

        val textView = child.findViewById<TextView>(R.id.text_label)

        // Only an empty label is hidden here. A label made of spaces stays visible, unlike the
        // blank check in addSeekBar.
        if (label.isEmpty()) {
            textView.visibility = View.GONE
        } else {
            textView.text = label
        }

        // No separate drop-down resource is set, so the dropdown item layout is used for both the
        // closed spinner and its list.
        val adapter = ArrayAdapter<String>(
            context,
            android.R.layout.simple_spinner_dropdown_item, values
        )
        val spinner = child.findViewById<Spinner>(R.id.spinner_view)
        spinner.adapter = adapter

        // The listener gets the same list as the adapter, so a selected position can be turned
        // back into its string.
        spinner.onItemSelectedListener = SpinnerItemListener(entry, values, onSelected)

        entry.setResetToDefaultFn(
            SpinnerReset(
                spinner,
                index,
                entry,
                values
            )
        )
            .setSetEditableFn(SpinnerEditable(spinner))
            .setSetModifiedValueFn(SpinnerModifier(values, spinner, entry))

        entry.resetToDefaultFn?.invoke()
        return entry
    }

    fun addIpAddress(key: String, value: String): FormEntryHolder {
        // creating view wrapper
        val layoutInflater = LayoutInflater.from(context)
        val child = layoutInflater.inflate(R.layout.setup_form_06_ipaddr, layout, false)
        layout.addView(child)

        val entry = FormEntryHolder.editable(FormEntryType.IpAddress, key, value, null, child)
        entryList.add(entry)

        // The four octet fields, in order. Every watcher gets the whole array along with its own
        // index.
        val et = arrayOf(
            child.findViewById<EditText>(R.id.text_ip1),
            child.findViewById<EditText>(R.id.text_ip2),
            child.findViewById<EditText>(R.id.text_ip3),
            child.findViewById<EditText>(R.id.text_ip4)
        )
        // Very simple pattern of the form xxxx.xxxx.xxxx.xxxx.
        val pattern = Pattern.compile("(\\d+).(\\d+).(\\d+).(\\d+)")
        // Starts at all zeros. Fields parsed before an exception keep their values. If nothing
        // matches, find() returns false and group() throws IllegalStateException, leaving all
        // zeros. For "1.2.3.99999999999", the last toInt throws NumberFormatException, which gives
        // 1, 2, 3, 0.
        var ipint = intArrayOf(0, 0, 0, 0)
        try {
            val matcher = pattern.matcher(value)
            matcher.find()
            ipint[0] = matcher.group(1).toInt()
            ipint[1] = matcher.group(2).toInt()
            ipint[2] = matcher.group(3).toInt()
            ipint[3] = matcher.group(4).toInt()
        } catch (e: Exception) { // catches a number of exceptions
        }

        // one copy shared by all four watchers
        val ipintCopy = ipint.copyOf()
        for (i in et.indices) {
            et[i].addTextChangedListener(
                IpAddressWatcher(
                    ipintCopy,
                    i,
                    et[i],
                    et,
                    entry
                )
            )
        }

        // The reset helper gets ipint itself, not the watchers' copy, so whatever the watchers
        // write into their array leaves the parsed original intact. No modifier is registered, so
        // the keyed setters do not reach this row.
        entry.setResetToDefaultFn(IpAddressReset(entry, et, ipint))
            .setSetEditableFn(IpAddressEditable(et))

        entry.resetToDefaultFn?.invoke()
        return entry
    }

    fun addTextInput(label: String, key: String, value: String, textInputType: TextInputType): FormEntryHolder {
        // creating view wrapper
        val layoutInflater = LayoutInflater.from(context)
        // The cast throws ClassCastException if the layout's root is not a LinearLayout.
        val child = layoutInflater.inflate(
            R.layout.setup_form_07_08_text,
            layout,
            false
        ) as LinearLayout
        layout.addView(child)

        val entry = FormEntryHolder.editable(FormEntryType.TextInput, key, value, null, child)
        entryList.add(entry)

        val textView = child.findViewById<TextView>(R.id.text_label)

        if (label.isEmpty()) {
            textView.visibility = View.GONE
        } else {
            textView.text = label
        }

        val textEntry = child.findViewById<EditText>(R.id.text_edit)
        // Registered before the reset call at the end, so any text that reset writes also passes
        // through this watcher.
        textEntry.addTextChangedListener(TextInputWatcher(entry))
        // Password masks the text. Digits brings up a numeric keyboard and restricts keys to the
        // ten ASCII digits, so no sign or decimal point can be typed. Normal falls to plain text.
        when (textInputType) {
            TextInputType.Password ->
                textEntry.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            TextInputType.Digits -> {
                textEntry.inputType = InputType.TYPE_CLASS_NUMBER
                textEntry.keyListener = DigitsKeyListener.getInstance("0123456789")
            }
            else -> textEntry.inputType = InputType.TYPE_CLASS_TEXT
        }

        entry.setResetToDefaultFn(TextInputReset(entry, textEntry, value))
            .setSetEditableFn(TextInputEditable(textEntry))
            .setSetModifiedValueFn(TextInputModifier(textInputType, textEntry, entry))

        entry.resetToDefaultFn?.invoke()
        return entry
    }

    fun addTimePicker(key: String, value: String, militaryTime: Boolean = false): FormEntryHolder {
        // creating view wrapper
        val layoutInflater = LayoutInflater.from(context)
        val child = layoutInflater.inflate(R.layout.setup_form_09_12_timepicker, layout, false)
        layout.addView(child)

        val entry = FormEntryHolder.editable(FormEntryType.TimePicker, key, value, null, child)
        entryList.add(entry)

        val timePicker = child.findViewById<TimePicker>(R.id.timepicker_view)
        // Affects only the display. The stored text is always 24-hour, because the listener's
        // hourOfDay runs from 0 to 23.
        timePicker.setIs24HourView(militaryTime)
        // Formats as two-digit hours and minutes, so 9:05 in the evening is stored as "21:05".
        timePicker.setOnTimeChangedListener { _, hourOfDay, minute ->
            entry.strValue = String.format(
                "%02d:%02d",
                hourOfDay, minute
            )
        }

        // The reset helper also receives this FormView.
        entry.setResetToDefaultFn(TimePickerReset(entry, value, this, timePicker))
            .setSetEditableFn(TimePickerEditable(timePicker))

        entry.resetToDefaultFn?.invoke()
        return entry
    }

    fun addDatePicker(key: String, value: String): FormEntryHolder {
        // creating view wrapper
        val layoutInflater = LayoutInflater.from(context)
        val child = layoutInflater.inflate(R.layout.setup_form_11_datepicker, layout, false)
        layout.addView(child)

        val entry = FormEntryHolder.editable(FormEntryType.DatePicker, key, value, null, child)
        entryList.add(entry)

        // Expects yyyy-MM-dd. SimpleDateFormat is lenient by default, so an out-of-range month
        // such as 13 rolls over into the next year instead of failing.
        val formatter = SimpleDateFormat("yyyy-MM-dd")
        var date: Date
        try {
            // Text that does not match throws ParseException, and the picker then falls back to
            // the current date.
            date = formatter.parse(value)
        } catch (e: Exception) {
            date = Date()
        }
        val calendar = Calendar.getInstance()
        calendar.time = date

        val datePicker = child.findViewById<DatePicker>(R.id.datepicker_view)
        // Calendar.MONTH is zero-based, as is the DatePicker month, so the month is passed through
        // unchanged.
        datePicker.init(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ) { _, year, monthOfYear, dayOfMonth ->
            val calendarApi26 = Calendar.getInstance()
            // Kotlin's indexed-assignment form of Calendar.set(year, month, day). The fresh
            // calendar keeps the current time of day, which the date-only format then drops.
            calendarApi26[year, monthOfYear] = dayOfMonth
            // Writes back in the same yyyy-MM-dd pattern as the input, so the value round-trips.
            entry.strValue = formatter.format(calendarApi26.time)
        }

        entry.setResetToDefaultFn(DatePickerReset(entry, datePicker, calendar))
            .setSetEditableFn(DatePickerEditable(datePicker))

        entry.resetToDefaultFn?.invoke()
        return entry
    }

    fun addSwitch(label: String, key: String, value: String, onChange: ((isOn: Boolean) -> Unit)? = null): FormEntryHolder {
        // creating view wrapper
        val layoutInflater = LayoutInflater.from(context)
        val child = layoutInflater.inflate(R.layout.setup_form_10_switch, layout, false)
        layout.addView(child)

        val entry = FormEntryHolder.editable(FormEntryType.Switch, key, value, null, child)
        entryList.add(entry)

        val textView = child.findViewById<TextView>(R.id.text_label)
        textView.text = label

        val switch = child.findViewById<Switch>(R.id.switch_view)
        // Writes 1 or 0 and "On" or "Off" before calling onChange, so onChange can already read
        // the new values from the holder. It is installed before the reset call below, so if that
        // reset changes the checked state, onChange fires during construction.
        switch.setOnCheckedChangeListener { _, isChecked ->
            entry.intValue = if (isChecked) 1 else 0
            entry.strValue = if (isChecked) "On" else "Off"
            onChange?.invoke(isChecked)
        }

        entry.setResetToDefaultFn(SwitchReset(switch, value, entry))
        entry.setSetEditableFn(SwitchEditable(switch))
        entry.setSetModifiedValueFn(SwitchModifier(switch, entry))

        entry.resetToDefaultFn?.invoke()
        return entry
    }

    /**
     * Replaces the click listener set in addImage. The safe calls make this do nothing for a
     * holder without a view or without a form_image view.
     */
    fun setImageClickHandler(holder: FormEntryHolder, onClick: (()->Unit)) {
        holder.childView?.findViewById<ImageView>(R.id.form_image)?.setOnClickListener {
            onClick.invoke()
        }
    }

    fun addImage(label: String, key: String, value: String, onClick: (()->Unit)? = null): FormEntryHolder {
        // creating view wrapper
        val layoutInflater = LayoutInflater.from(context)
        val child = layoutInflater.inflate(R.layout.setup_form_12_image, layout, false)
        layout.addView(child)

        // The row type is Coverart, and the image view is the click target.
        val entry = FormEntryHolder.editable(FormEntryType.Coverart, key, value, null, child)
        entryList.add(entry)

        val textView = child.findViewById<TextView>(R.id.text_label)
        textView.text = label

        val imageView = child.findViewById<ImageView>(R.id.form_image)
        imageView.setOnClickListener {
            onClick?.invoke()
        }

        entry.setResetToDefaultFn(
            ImageReset(
                entry,
                this,
                value,
                imageView
            )
        ).setSetEditableFn(ImageEditable(child))
            .setSetModifiedValueFn ({
                // The modifier accepts either a Pair of full name and file path or a single
                // String. Values of any other type are ignored. Every request carries
                // Global.getGlideSignature() as its cache signature, and a null model shows the
                // noart drawable.
                when(it) {
                    is Pair<*,*> -> {
                        // This is an unchecked cast, so a Pair whose parts are not Strings throws
                        // ClassCastException here.
                        val (fullName: String, filePath: String) = it as Pair<String,String>
                        // A non-blank file path is tried first. If it fails to load, the error
                        // request loads fullName instead.
                        if (!filePath.isBlank()) {
                            GlideApp.with(context)
                                .load(filePath)
                                .signature(Global.getGlideSignature())
                                .error(
                                    GlideApp.with(context)
                                        .load(fullName)
                                        .signature(Global.getGlideSignature())
                                )
                                .fallback(R.drawable.noart)
                                .apply(RequestOptions().fitCenter())
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(imageView)
                        } else {
                            GlideApp.with(context)
                                .load(fullName)
                                .signature(Global.getGlideSignature())
                                .fallback(R.drawable.noart)
                                .apply(RequestOptions().fitCenter())
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(imageView)
                        }
                        // Both parts are kept, joined by a newline. For example, ("Cover",
                        // "/img/a.jpg") is stored as "Cover\n/img/a.jpg".
                        entry.strValue = fullName + "\n" + filePath
                    }
                    is String -> {
                        GlideApp.with(context)
                            .load(it)
                            .signature(Global.getGlideSignature())
                            .fallback(R.drawable.noart)
                            .apply(RequestOptions().fitCenter())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(imageView)
                        entry.strValue = it
                    }
                }
            })
        entry.resetToDefaultFn?.invoke()
        return entry
    }

    fun addCategorySelector(label: String, key: String, value: String, category: Category, keyWithID: String?): FormEntryHolder {
        // creating view wrapper
        val layoutInflater = LayoutInflater.from(context)
        val child = layoutInflater.inflate(R.layout.setup_form_13_catetory_selector, layout, false)
        layout.addView(child)

        // Of all the rows, only this one passes keyWithID into its holder.
        val entry = FormEntryHolder.editable(FormEntryType.Category, key, value, null, child, keyWithID)
        entryList.add(entry)

        val textView = child.findViewById<TextView>(R.id.text_label)
        textView.text = label

        val textEntry = child.findViewById<EditText>(R.id.text_edit)
        textEntry.addTextChangedListener(CategoryWatcher(entry))

        val choiceButton = child.findViewById<ImageButton>(R.id.btn_selector)
        choiceButton.setOnClickListener {
            // The !! throws if no main activity can be obtained from this view's context.
            val activity = Util.getMainActivity(context)!!
            val parameters = Bundle()
            val fragment =
                MusicDBFragment.newCategorySelector(
                    activity,
                    parameters,
                    category,
                    { dic ->
                        val id = dic.getStringToInt("ID")
                        val selected = dic.getString("Top")
                        // setText also fires the CategoryWatcher added above. strValue and the
                        // numeric ID are then set explicitly before the selector is removed.
                        textEntry.setText(selected)
                        entry.strValue = selected
                        entry.intValue = id
                        activity.removeSelector()
                    })
            activity.addAndShowFragment(fragment)
        }

        entry.setResetToDefaultFn(CategoryReset(entry, textEntry, value))
            .setSetEditableFn(CategoryEditable(textEntry, choiceButton))

        entry.resetToDefaultFn?.invoke()
        return entry
    }

    fun addCustomSelector(label: String, key: String, value: String, editable: Boolean,
                          onClickMore: ((key: String, onStrListFn : (strList: ArrayList<String>)->Unit)->Unit),
                          onSelected: ((String) -> Unit)? = null
    ): FormEntryHolder {
        // creating view wrapper
        val layoutInflater = LayoutInflater.from(context)
        // Reuses the category selector layout. Choices come from the caller instead of a
        // MusicDBFragment.
        val child = layoutInflater.inflate(R.layout.setup_form_13_catetory_selector, layout, false)
        layout.addView(child)

        val entry = FormEntryHolder.editable(FormEntryType.CustomSelector, key, value, null, child)
        entryList.add(entry)

        val textView = child.findViewById<TextView>(R.id.text_label)
        textView.text = label

        val textEntry = child.findViewById<EditText>(R.id.text_edit)
        textEntry.addTextChangedListener(CustomSelectorWatcher(entry))

        // Passed to onClickMore together with the key. The caller supplies the choices, possibly
        // later, by calling this function, which shows them in a popup anchored to the text field.
        // Picking an item writes its title into the field, which updates the holder through the
        // watcher, then reports the title to onSelected.
        val onStrListFn = { strList: ArrayList<String>->
            // called with the list of choices, shown as a popup menu
            val popup = PopupMenu(context, textEntry)
            strList.forEach { popup.menu.add(it) }
            popup.setOnMenuItemClickListener { item ->
                textEntry.setText(item?.title)
                onSelected?.invoke(item?.title.toString())
                popup.dismiss()
                true
            }
            popup.show()
            Unit
        }
        // When not editable, the keyboard is disabled and the field takes no focus, so tapping the
        // field acts like the selector button. When editable, free typing stays possible and the
        // button still offers choices.
        if (!editable) {
            textEntry.inputType = InputType.TYPE_NULL
            textEntry.isFocusable = false
            textEntry.setOnClickListener { onClickMore.invoke(key, onStrListFn) }
        }

        val choiceButton = child.findViewById<ImageButton>(R.id.btn_selector)
        choiceButton.setOnClickListener {
            onClickMore.invoke(key, onStrListFn)
        }

        entry.setResetToDefaultFn(CustomSelectorReset(entry, textEntry, value))
            .setSetEditableFn(CustomSelectorEditable(textEntry, choiceButton))

        entry.resetToDefaultFn?.invoke()
        return entry
    }

    /**
     * value is an integer in units of 1/fmtDiv, shown as a decimal. For example, fmtDiv 100 and
     * value 8950 display as "89.50".
     */
    fun addFreqStepper(label: String, unit: String, key: String, value: Int, minValue: Int, maxValue: Int, stepValue: Int, fmtDiv: Int): FormEntryHolder {
        // creating view wrapper
        val layoutInflater = LayoutInflater.from(context)
        val child = layoutInflater.inflate(R.layout.setup_form_14_freq_stepper, layout, false)
        layout.addView(child)

        val entry = FormEntryHolder.editable(FormEntryType.FreqStepper, key, null, value, child)
        entryList.add(entry)

        val labelView = child.findViewById<TextView>(R.id.text_label)
        if (label.isNotBlank()) {
            labelView.text = label
        } else {
            labelView.visibility = View.GONE
        }

        val textView = child.findViewById<EditText>(R.id.text_freq)
        textView.addTextChangedListener(FreqStepperWatcher(entry, minValue, maxValue, fmtDiv))

        val unitView = child.findViewById<TextView>(R.id.text_unit)
        if (unit.isNotBlank()) {
            unitView.text = unit
        } else {
            unitView.visibility = View.GONE
        }

        val buttonMinus = child.findViewById<Button>(R.id.btn_minus)
        val buttonPlus = child.findViewById<Button>(R.id.btn_plus)

        // Scales the typed decimal by fmtDiv, truncates toward zero, then clamps to the range. For
        // example, "89.5" with fmtDiv 100 gives 8950. Unparseable text gives the low bound.
        fun getFreqFromText(loFreqRange: Int, hiFreqRange: Int, fmtDiv: Int, text: String) :Int {
            val floatValue = text.toFloatOrNull()
            var freq = if (floatValue == null) loFreqRange else (floatValue * fmtDiv).toInt()
            freq = min (freq, hiFreqRange)
            freq = max (freq, loFreqRange)
            return freq
        }

        fun formatFreqText(fmtDiv: Int, freq: Int): String {
            // Only 10, 100 and 1000 map to 1, 2 and 3 decimals. Any other divisor shows no
            // decimals.
            val numDecimal = when(fmtDiv) {
                10 -> 1
                100 -> 2
                1000 -> 3
                else -> 0
            }
            val fmt = "%.${numDecimal}f"
            // Locale.US forces a '.' decimal point, which matches what toFloatOrNull parses back.
            return String.format(Locale.US, fmt, freq.toFloat() / fmtDiv)
        }

        val onClickListener: OnClickListener =
            OnClickListener { v ->
                val freq = getFreqFromText(minValue, maxValue, fmtDiv, textView.text.toString())
                // Both buttons share this listener and are told apart by view identity. The
                // current text is clamped first, then moved one step down or up.
                val newValue = freq + if (v == buttonMinus) -stepValue else stepValue
                textView.setText(formatFreqText(fmtDiv, newValue))
            }
        buttonMinus.setOnClickListener(onClickListener)
        buttonPlus.setOnClickListener(onClickListener)

        entry.setResetToDefaultFn(FreqStepperReset(entry, textView, value, fmtDiv))
            .setSetEditableFn(FreqStepperEditable(textView, buttonMinus, buttonPlus))

        entry.resetToDefaultFn?.invoke()
        return entry
    }

    /**
     * Hidden entries have no view to remove but are still dropped from the list.
     */
    fun removeAllFormEntries() {
        entryList.forEach{
            if (it.childView != null)
                layout.removeView(it.childView)
        }
        entryList.clear()
    }

    /**
     * Every entry with a matching key gets the value, not only the first. Both keyed setters pass
     * the value as Any, so the row's modifier decides what to do based on its type.
     */
    fun setIntValue(key: String, value: Int) {
        for (entry in entryList) {
            if (entry.key == key) {
                entry.setModifiedValueFn?.invoke(value)
            }
        }
    }

    fun setStringValue(key: String, value: String) {
        for (entry in entryList) {
            if (entry.key == key) {
                entry.setModifiedValueFn?.invoke(value)
            }
        }
    }

    /**
     * Returns the first match. null means either that no entry has the key or that its intValue
     * was never set.
     */
    fun GetIntValue(key: String): Int? {
        for (entry in entryList) {
            if (entry.key == key) {
                return entry.intValue
            }
        }
        return null
    }

    /**
     * Same as GetIntValue but for strValue. key is non-null, so the safe call compares exactly
     * like ==.
     */
    fun GetStringValue(key: String): String? {
        for (entry in entryList) {
            if (entry.key?.equals(key) == true)
                return entry.strValue
        }
        return null
    }

    /**
     * addTextInput handles Password and Digits specially, and Normal gets plain text.
     */
    enum class TextInputType {
        Normal,
        Password,
        Digits
    }

}
