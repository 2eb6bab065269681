package com.evlalio.leamos.login

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.evlalio.leamos.utils.Network.UrlsFactory

/**
 * Terms and conditions, opened from the register and subscription screens: the page the server
 * publishes, shown in a WebView.
 */
class TyCActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.loadUrl(UrlsFactory.getTermsUrl())
    }
}
