/*
 * Shows the about screen. The layout is inflated without attaching it to the container, because
 * the fragment manager attaches the returned view, and the version label is filled from the
 * build's version name.
 */
package com.zalvavio.musicxand.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zalvavio.musicxand.BuildConfig
import com.zalvavio.musicxand.R

class AboutFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_about, container, false)
        view.findViewById<TextView>(R.id.aboutVersion).text = BuildConfig.VERSION_NAME
        return view
    }
}
