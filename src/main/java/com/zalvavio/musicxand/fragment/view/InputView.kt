/*
 * Shows a single-column list of input entries read from the JSON array in Global.devInput, each
 * row holding its "Left" and "Right" strings. When a row is tapped, it posts a "Play"/"Input"
 * command with that row's position to the server. After inflation, the view creates one
 * GridLayoutManager, which the divider decoration and the list both use, and then calls reload.
 * reload builds a fresh InputAdapter from the current array. Each InputHolder sends its own
 * request and reports the reply through toasts.
 */
package com.zalvavio.musicxand.fragment.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import org.json.JSONObject

class InputView : RecyclerView {
    private var mAdapter: InputAdapter? = null
    /**
     * Assigned only in onFinishInflate, so reading it on a view built in code and never inflated
     * throws.
     */
    private lateinit var gridLayoutManager: GridLayoutManager


    constructor(context: Context) : this(context, null) {}
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * One span, vertical and not reversed, so rows stack as a plain list and the decoration's
     * spanCount <= 1 check holds.
     */
    private fun getGridLayoutManager() : GridLayoutManager {
        return GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Created before the decoration because the decoration keeps this same instance to read
        // its orientation and span count.
        gridLayoutManager = getGridLayoutManager()
        this.addItemDecoration(InputItemDecoration(context, gridLayoutManager, R.drawable.divider_1dp_lightgray))
        this.layoutManager = gridLayoutManager
        reload()
    }

    fun reload() {
        // With no stored "url", nothing is rebuilt, and any adapter set earlier stays in place.
        if(Util.loadSharedPreferences(context, "url").isNullOrBlank()) { return }
        val devInput = Global.devInput
        // A null devInput gives an empty list, so the adapter still gets set, with zero rows.
        val inputs = ArrayList<Pair<String, String>>(devInput?.length() ?: 0)
        if(devInput != null) {
            for(i in 0 until devInput.length()) {
                val obj = devInput.getJSONObject(i)
                // optString yields an empty string for a missing key, so a row shows blank text
                // instead of throwing.
                inputs.add(Pair<String, String>(obj.optString("Left"), obj.optString("Right")))
            }
        }
        // A new adapter replaces the old one on every reload, rather than updating it in place.
        this.mAdapter = InputAdapter(inputs)
        this.adapter = this.mAdapter
    }

    class InputItemDecoration(private val context: Context, private val gridLayoutManager: GridLayoutManager, dividerId: Int) : DividerItemDecoration(context, gridLayoutManager.orientation) {
        private val mDrawable: Drawable = context.getDrawable(dividerId)!!

        /**
         * Replaces the base class drawing, since super is not called. The loop stops before the
         * last visible child, so with 4 children dividers go under children 0, 1 and 2 only.
         */
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.childCount

            if(childCount > 0) {
                for(i in 0 until childCount - 1) {
                    val child = parent.getChildAt(i)
                    val spanCount = gridLayoutManager.spanCount
                    if(child != null && spanCount <= 1) {
                        // The divider starts below the child's bottom margin and is as tall as the
                        // drawable's intrinsic height.
                        val params = child.layoutParams as LayoutParams
                        var top = child.bottom + params.bottomMargin
                        var bottom = top + mDrawable.intrinsicHeight // divider drawn right below the item
                        mDrawable.setBounds(child.left, top, child.right, bottom)
                        mDrawable.draw(c)
                    }
                }
            }
        }
    }



    class InputAdapter(private val inputs: ArrayList<Pair<String, String>>) : RecyclerView.Adapter<InputHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, position: Int): InputHolder {
            val row = LayoutInflater.from(parent.context).inflate(R.layout.row_input, parent, false)
            return InputHolder(row)
        }

        override fun getItemCount() : Int {
            return inputs.size
        }

        override fun onBindViewHolder(holder: InputHolder, position: Int) {
            holder.textLeft.text = inputs[position].first
            holder.textRight.text = inputs[position].second
        }
    }


    class InputHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val textLeft : TextView = itemView.findViewById(R.id.text_left)
        val textRight : TextView = itemView.findViewById(R.id.text_right)

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * "Desc" wins over "msg", and "msg" is shown only when it is not "OK" in any case. For
         * example, {"msg":"ok"} shows nothing, and {"Desc":"x","msg":"fail"} shows "x".
         */
        private fun toastMsgDesc(parsingJsonObj: JSONObject) {
            val desc = parsingJsonObj.optString("Desc")
            val msg = parsingJsonObj.optString("msg")
            if(desc.isNotBlank()) {
                Util.toast(itemView.context, desc, Toast.LENGTH_LONG)
            } else {
                if(msg.isNotBlank()) {
                    if(msg.uppercase() != "OK") {
                        Util.toast(itemView.context, msg, Toast.LENGTH_LONG)
                    }
                }
            }
        }

        /**
         * The message toast runs for every completed response, but success runs only when
         * "success" is true. A missing "success" counts as false.
         */
        private fun newHttpResultHandler(success: ((obj: JSONObject?) -> Unit)? = null): HttpRequestPostJson.HHttpRequestPostJsonListener {
            return object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    toastMsgDesc(parsingJsonObj)
                    if(parsingJsonObj.optBoolean("success")) {
                        success?.invoke(parsingJsonObj)
                    }
                }

                override fun httpRequestError() {
                    Util.toast(itemView.context, itemView.context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                }
            }
        }

        /**
         * The row's adapter position is sent as "Index", which matches the element's place in
         * devInput. A null success callback means the only feedback is toasts.
         */
        override fun onClick(v: View) {
            val obj = HttpRequestPostJson.buildJsonObjectCmd1(itemView.context, "Play", "Input")
            obj.put("Index", adapterPosition)
            HttpRequestPostJson.buildDefault(itemView.context, obj, newHttpResultHandler(null))
        }
    }
}
