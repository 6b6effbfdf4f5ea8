/*
 * Hosts a single WebView that loads the address from the url extra, and its WebViewClient keeps
 * link navigation inside the view.
 */
package com.github.kr328.clash

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.rocket.app.R

/** Shows the page of the "url" extra. */
class BrowserActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_browser

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView(savedInstanceState: Bundle?) {
        findViewById<WebView>(R.id.webView).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            // A missing extra loads an empty string instead of failing.
            loadUrl(intent.getStringExtra("url") ?: "")
        }
    }

    /**
     * Back steps through the page history before it closes the screen.
     */
    override fun onBackPressed() {
        val webView = findViewById<WebView>(R.id.webView)
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
