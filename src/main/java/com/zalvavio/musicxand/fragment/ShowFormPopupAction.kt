/*
 * Sends a form that the server describes in inputs and that is shown in the overlay. Each entry
 * with a Type, Name and Key adds one key=value query parameter. Text and select entries read their
 * value from the form view, and hidden entries use Name. When all entries pass, the overlay closes
 * and the parameters are added to jsonObj's Url. The result goes to requestActionForm when an item
 * is given; otherwise it becomes the fragment's serviceUrl, urlNext is cleared and getContent
 * runs.
 */
package com.zalvavio.musicxand.fragment

import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.view.OverlayFormView
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

internal class ShowFormPopupAction(private val inputs: JSONArray, private val view : OverlayFormView,
    private val fragment: IServiceFragment, private val jsonObj : JSONObject, private val item:IServiceItem?)
    : ()->Unit {
    override fun invoke() {
        var isValid = true
        val params = arrayListOf<String>()
        val size = inputs.length()
        for (i in 0 until size) {
            val input = inputs.getJSONObject(i)
            val type = input.optString("Type")
            // Entries lacking Type, Name or Key are skipped and do not fail the form.
            if (type.isNullOrBlank()) continue
            val label = input.optString("Name")
            if (label.isNullOrBlank()) continue
            val key = input.optString("Key")
            if (key.isNullOrBlank()) continue
            when (type) {
                "text" -> {
                    val value = view.getStringValue(key)!!
                    if (input.optBoolean("Required")) {
                        if (value.isNullOrBlank()) {
                            Util.toast(fragment.mainActivity, "$label is required", Toast.LENGTH_LONG)
                            // The first missing required field stops the loop, so only one toast
                            // shows.
                            isValid = false ; break
                        }
                    }
                    params.add("$key=${URLEncoder.encode(value, "UTF-8")}")
                }
                "hidden" -> {
                    val value = label
                    params.add("$key=${URLEncoder.encode(value, "UTF-8")}")
                }
                "select" -> {
                    val value = view.getIntValue(key)!!
                    val keys = input.optJSONArray("Keys")
                    // The select value is an index into Keys, and the chosen key is added without
                    // URL encoding; an index out of range or a missing Keys array fails the whole
                    // form without a message.
                    if (keys != null && value in 0 until keys.length()) {
                        params.add("$key=${keys.getString(value)}")
                    } else {
                        isValid = false ; break
                    }
                }
            }
        }
        // Nothing is sent when no parameters were collected, even if every entry was merely
        // skipped.
        if (params.isEmpty() || !isValid) return
        //hide overlay
        fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
        fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
        //form url with query parameters
        val content = "${jsonObj.optString("Url")}?${params.joinToString(separator="&")}"
        if(item !=null) fragment.requestActionForm(item ,content) else {
            fragment.serviceUrl = content ; fragment.urlNext = "" ; fragment.getContent()
        }
    }
}
