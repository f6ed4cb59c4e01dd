/*
 * Runs when the delete, move or copy progress dialog completes and, when there is no destination
 * or the files were moved, reloads the browser list while keeping the scroll position.
 */
package com.zalvavio.musicxand.fragment

import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.dialog.ProgressDialogResultListener
import kotlin.math.min
import org.json.JSONObject

internal class DeleteMoveCopyDialogListener(
    private val dstPath: String?,
    private val bMove: Boolean,
    private val fragment: BrowserFragment
) : ProgressDialogResultListener {
    override fun onComplete(jsonObject: JSONObject?) {
        // With a destination and no move, the current listing is kept as it is.
        if (dstPath == null || bMove) {
            // Read before the reload so that the first visible row can be restored afterwards.
            val lastPos = fragment.gridLayoutManager.findFirstVisibleItemPosition()
            fragment.reload {
                // post waits until the reloaded items are laid out; min clamps to the last index,
                // so 40 first visible with 30 items left scrolls to 29.
                fragment.view!!.findViewById<RecyclerView>(R.id.mRecyclerView).post {
                    fragment.view!!.findViewById<RecyclerView>(R.id.mRecyclerView).scrollToPosition(
                        min(fragment.arrayList.size - 1, lastPos)
                    )
                }
            }
        }
    }
}
