/*
 * Validates and sends the recording reservation form. It reads the Active, Date, Time and Length
 * fields from the overlay form and parses the start and the duration with the caller's formatter.
 * A start less than five minutes ahead is rejected with a toast; otherwise a RecordSet command
 * with the item's name, art, url and description is posted. The item's ID is added when editing,
 * and ReserveRecordSetResultAction handles the result.
 */
package com.zalvavio.musicxand.fragment

import android.widget.Toast
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.view.OverlayFormView
import java.text.SimpleDateFormat
import java.util.Calendar

internal class ReserveRecordSetAction(private val view : OverlayFormView, private val dateFormat: SimpleDateFormat,
    private val fragment: IServiceFragment, private val item:IServiceItem, private val isEditMode: Boolean)
    : ()->Unit {
    override fun invoke() {
        val isActive = view.getStringValue("Active") == "On"
        val recordingDate = view.getStringValue("Date")!!
        val recordingTime = view.getStringValue("Time")!!
        // applyPattern changes the caller's formatter in place, and it is left set to HH:mm when
        // this method returns.
        dateFormat.applyPattern("yyyy-MM-dd HH:mm")
        val recordingStart = Calendar.getInstance()
        // parse throws ParseException when Date and Time don't fit the pattern, and a null Date or
        // Time field throws above.
        recordingStart.setTime(dateFormat.parse("${recordingDate} ${recordingTime}"))
        val oneHourAndAHalfFromNow = Calendar.getInstance()
        oneHourAndAHalfFromNow.add(Calendar.MINUTE, 5)
        val recordingDuration = view.getStringValue("Length")
        dateFormat.applyPattern("HH:mm")
        val calLength = Calendar.getInstance()
        calLength.time = dateFormat.parse(recordingDuration)
        // Only the parsed hour and minute are used; for example, a Length of "01:30" gives 1 * 60
        // + 30 = 90 minutes.
        val actualRecordingDuration =
            calLength.get(Calendar.HOUR_OF_DAY) * 60 + calLength.get(Calendar.MINUTE)
        // A start exactly five minutes ahead is accepted, since only a strictly earlier time
        // fails.
        if (recordingStart.before(oneHourAndAHalfFromNow)) {
            Util.toast(fragment.mainActivity, fragment.mainActivity.getString(R.string.Recording_Time_Error_Msg),
                Toast.LENGTH_LONG)
        } else {
            var json = HttpRequestPostJson.buildJsonObjectCmd1(fragment.mainActivity, "Airable", "RecordSet")
            json.put("Name", item.top)
            json.put("Time", "$recordingDate $recordingTime")
            json.put("Duration", actualRecordingDuration)
            json.put("Active", isActive)
            json.put("LogoUrl", item.art)
            json.put("Url", item.url)
            json.put("Desc", item.bot1)
            if (isEditMode) json.put("ID", item.jsonObj.optInt("ID"))
            HttpRequestPostJson.buildDefault(fragment.mainActivity, json,
                fragment.newHttpResultHandler(ReserveRecordSetResultAction(fragment, isEditMode)))
        }
    }
}
