/*
 * Shows the page at the intent's data address in a WebView with JavaScript on. The page title
 * appears in the top bar, and back walks the page history before it leaves the activity.
 */
package com.zy.callrecord.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.zy.callrecord.R
import com.zy.callrecord.utils.webview.WebViewJavaScriptFunction

/**
 * 网页浏览：打开 intent 的 data 地址
 */
class BrowserActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QMUIStatusBarHelper.setStatusBarDarkMode(this)
        setContentView(R.layout.activity_browser)
        val topBar = findViewById<QMUITopBarLayout>(R.id.top_bar)
        topBar.addLeftBackImageButton().setOnClickListener { onBackPressed() }
        webView = findViewById(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        // Pages reach the WebViewJavaScriptFunction object as "android", built with this activity
        // and the intent's "extraData" text.
        webView.addJavascriptInterface(WebViewJavaScriptFunction(this, intent.getStringExtra("extraData")), "android")
        // Setting a plain WebViewClient keeps followed links inside this WebView instead of
        // handing them to another app.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                topBar.setTitle(title ?: "")
            }
        }
        // A missing data address loads an empty URL.
        webView.loadUrl(intent.dataString ?: "")
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
