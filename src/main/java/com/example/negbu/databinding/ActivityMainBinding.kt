/*
 * Inflates activity_main with no parent and binds its views: the root must be a SwipeRefreshLayout
 * and is exposed as both root and main, and the WebView is looked up by id.
 */
package com.example.negbu.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.negbu.R

/** View binding for res/layout/activity_main.xml, in the form the view-binding generator gives. */
class ActivityMainBinding private constructor(
    val root: SwipeRefreshLayout,
    val main: SwipeRefreshLayout,
    val webView: WebView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val rootView = inflater.inflate(R.layout.activity_main, null, false)
            // A root of any other view type fails here with ClassCastException, before the WebView
            // is looked up.
            val main = rootView as SwipeRefreshLayout
            val webView = rootView.findViewById<WebView>(R.id.webView)
                ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.webView))
            return ActivityMainBinding(main, main, webView)
        }
    }
}
