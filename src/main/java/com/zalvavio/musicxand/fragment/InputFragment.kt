/*
 * Screen that hosts an InputView. It inflates its layout, sets its title, hides the top context
 * menu and keeps the right-hand menu empty, so it offers no context actions. A reload refreshes
 * the InputView only when a url preference has been saved.
 */
package com.zalvavio.musicxand.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.view.InputView

class InputFragment : BaseFragment() {

    companion object {
        /**
         * Factory that attaches the activity and takes the right navigation pair: first becomes
         * the context menu view, second its divider decoration.
         */
        fun newInstance(mainActivity: MainActivity): InputFragment {
            return InputFragment().apply {
                arguments = Bundle()
                this.mainActivity = mainActivity
                mainActivity.getRightNavigationView().let {
                    topContextNavView = it.first
                    menuRightDividerItemDecoration = it.second
                }
            }
        }
    }

    override fun clearCheckedItems() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_input, container, false)
    }

    /**
     * init looks up views through requireView, so it must run after onCreateView has returned the
     * layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
    }

    private fun init() {
        setTitle()
        requireView().findViewById<LinearLayout>(R.id.topContextMenu).visibility = View.GONE
    }

    override fun prepareTopContextMenuForShowing() {
    }

    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        // Reports every item as handled, although loadTopContextMenu leaves the menu empty.
        return true
    }

    override fun loadTopContextMenu() {
        // Clearing the menu removes items left behind by the previously shown fragment.
        topContextNavView.menu.let {
            it.clear()
        }
    }

    override fun reload(onComplete: (() -> Unit)?) {
        // Returns early when no url is saved, and onComplete is not called on either path.
        val url : String? = Util.loadSharedPreferences(requireContext(), "url")
        if (url.isNullOrBlank()) return
        requireView().findViewById<InputView>(R.id.inputView).reload()
    }

    override fun setTitle() {
        requireView().findViewById<TextView>(R.id.textviewTitle).text = mainActivity.getString(R.string.Input)
    }

    override fun recalculateSpanCount() {
    }

}
