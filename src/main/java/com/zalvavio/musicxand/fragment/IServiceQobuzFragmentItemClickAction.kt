/*
 * Click handler that ignores the clicked JSON object and removes the activity's last fragment.
 */
package com.zalvavio.musicxand.fragment

import org.json.JSONObject

class IServiceQobuzFragmentItemClickAction(private val fragment: IServiceQobuzFragment) : Function1<JSONObject, Unit> {
    override fun invoke(it: JSONObject) {
        fragment.mainActivity.removeLastFragment()
    }
}
