/*
 * Shows a fixed news page inside an embedded WebView with pull-to-refresh. onCreate configures the
 * WebView, loads PAGE_URL and wires the swipe layout to reload the page. The inner WebViewClient
 * loads every navigated link into the same view and shows the progress bar when navigation starts.
 * When a page finishes, it hides the progress bar and the refresh spinner.
 */
package com.raltemex

import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlinx.android.synthetic.main.activity_news_and_updates.*

class NewsAndUpdatesActivity : AppCompatActivity() {
    val PAGE_URL = "https://www.news-portal.example/news"

    private fun initWebView() {
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true;
        webView.settings.useWideViewPort = true;
        webView.settings.domStorageEnabled = true;
        // Every SDK above 18 is also at least KITKAT (19), so LOAD_NO_CACHE is the mode that stays.
        if(Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT){
            webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
        webView.webViewClient = myWebClient()
    }

    private fun loadUrl(pageUrl: String) {
        webView.loadUrl(pageUrl)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_and_updates)
        initWebView()
        loadUrl(PAGE_URL)
        refresh_lout.setOnRefreshListener {

            webView.reload()

        }
    }


    fun onBackButtonClicked(view: View) {
        super.onBackPressed()
    }

    inner class myWebClient : WebViewClient() {
        /**
         * Returning true tells the WebView that the client has handled the URL. Loading it here
         * into the same view keeps navigation inside this activity instead of passing it to
         * another app.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            progressBar.visibility = View.VISIBLE
            view.loadUrl(url)
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            progressBar.visibility = View.GONE
            // This clears the spinner shown by a swipe. Without it the refresh indicator would
            // keep spinning after webView.reload() completes.
            refresh_lout.isRefreshing = false
        }
    }

}
