/*
 * Records a list choice in a form holder in two forms: value holds the position as text, and
 * valueObject holds a JSON object with Index and Value.
 */
package com.zalvavio.musicxand.fragment.setup

import android.view.View
import android.widget.AdapterView
import org.json.JSONObject

class ListItemSelectedListener(
    private val holder: PopupForm.InputFormHolder,
    private val valueList: ArrayList<String>,
    private val optKeyList: ArrayList<String>?
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val valueObj = JSONObject()
        valueObj.put("Index", position)
        // Value comes from optKeyList when one is given, otherwise from valueList. Whichever list
        // is used needs an entry at every selectable position.
        valueObj.put("Value", optKeyList?.get(position) ?: valueList[position])
        holder.value = position.toString()
        holder.valueObject = valueObj
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
