/*
 * Shows a dropdown list of values fetched from the server for one setup item. The constructor
 * inflates the popup layout and prepares a vertical RecyclerView with a divider decoration, but
 * nothing appears until load() is called. load() posts a "Setup"/"Set" request carrying the item's
 * ID. Only a successful reply whose Result is a JSON array fills a PopupListAdapter and opens the
 * popup under the anchor; every other outcome ends in a toast instead.
 */
package com.zalvavio.musicxand.fragment.setup

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.adapter.SetupItemData
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import org.json.JSONArray
import org.json.JSONObject

class PopupList(private val context: Context, private val anchor: ViewGroup?, private val itemData: SetupItemData) :
    PopupWindow(context) {
    /**
     * Set once in init. load() attaches the adapter later, so the list stays empty until a reply
     * arrives.
     */
    private val recyclerView: RecyclerView

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.setup_popup_select, null)
        setContentView(view)
        recyclerView = view.findViewById<View>(R.id.setup_select_recyclerview) as RecyclerView
        recyclerView.setLayoutManager(LinearLayoutManager(context, RecyclerView.VERTICAL, false))
        // The orientation comes from a fresh LinearLayoutManager, which defaults to vertical and
        // so matches the layout manager set just above.
        recyclerView.addItemDecoration(
            MyItemDecoration(
                context.applicationContext, LinearLayoutManager(
                    context
                ).orientation, R.drawable.divider_1dp_lightgray
            )
        )
    }

    /**
     * Call after construction. Each call sends a new request and, on success, replaces the adapter
     * and shows the popup again; the failure paths never show it.
     */
    fun load() {
        var jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(context, "Setup", "Set")
        jsonObj.put("ID", itemData.ID)
        HttpRequestPostJson.buildDefault(
            context.applicationContext,
            jsonObj,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    if (parsingJsonObj.optBoolean("success")) {
                        // Result is checked for being an array before any list is built. A success
                        // reply whose Result is missing or of another type falls through to the
                        // toast below.
                        val result = parsingJsonObj.opt("Result")
                        if (result is JSONArray) {
                            val list = ArrayList<String>()
                            val array = parsingJsonObj.optJSONArray("Result")
                            // Copies each array entry into list in index order. For three entries,
                            // i runs 0, 1, 2 and the loop stops when i1 reaches 3. An empty array
                            // skips the loop, so an empty popup is still shown.
                            var i = 0
                            val j = array.length()
                            if (j > 0) {
                                while (true) {
                                    list.add(array.getString(i))
                                    val i1 = i + 1

                                    if (i1 >= j)
                                        break
                                    i = i1
                                }
                            }
                            val adapter: PopupListAdapter =
                                PopupListAdapter(list, itemData.rightAlign)
                            recyclerView.setAdapter(adapter)
                            showAsDropDown(anchor)
                        } else {
                            Util.toast(
                                context,
                                parsingJsonObj.optString("msg", context.getString(R.string.No_Result)),
                                2
                            )
                        }
                    } else {
                        Util.toast(
                            context,
                            parsingJsonObj.optString("msg", context.getString(R.string.No_Result)),
                            2
                        )
                    }
                }

                // Called when the request fails. No server message is available here, so the fixed
                // No_Result text is shown.
                override fun httpRequestError() {
                    Util.toast(context, context.getString(R.string.No_Result), 2)
                }
            })
    }

    /**
     * Draws its own divider drawable between rows. Because onDraw is overridden, the base class no
     * longer draws, while item offsets still come from DividerItemDecoration.
     */
    private inner class MyItemDecoration(context: Context, orientation: Int, dividerId: Int) : DividerItemDecoration(context, orientation) {
        /**
         * Starts null and is filled by the init block below, which runs after this initializer, so
         * onDraw always sees a drawable.
         */
        private var mDrawable: Drawable? = null
        // Draws a divider below every child except the last one
        override fun onDraw(
            canvas: Canvas,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val childCount = parent.childCount
            val lastIndex = childCount - 1
            // Zero or one child needs no divider, so drawing stops here.
            if (lastIndex <= 0) return
            var i = 0
            val len = lastIndex
            while (true) {
                val view = parent.getChildAt(i)
                if (view != null) {
                    val childLayoutParams: RecyclerView.LayoutParams =
                        view.layoutParams as RecyclerView.LayoutParams
                    // The divider sits just under the child's bottom margin and spans the child's
                    // width. For a child with bottom 120, bottomMargin 4 and a 1 px drawable, it
                    // covers 124 to 125.
                    val top = view.bottom + childLayoutParams.bottomMargin
                    val bottom = top + mDrawable!!.intrinsicHeight
                    val left = view.left
                    val right = view.right
                    mDrawable!!.setBounds(left, top, right, bottom)
                    mDrawable!!.draw(canvas)
                }
                // With three children len is 2, so i takes 0 and 1 and the last child gets no
                // divider.
                i++
                if (i < len) {
                    continue
                } else {
                    break
                }
            }
            return
        }

        init {
            mDrawable = context.getDrawable(dividerId)!!
        }
    }
}
