/*
 * Hosts a web app inside a single WebView and wraps it with native extras: pull-to-refresh, a
 * bottom-sheet menu whose buttons open other screens, PDF views or a share chooser, and a storage
 * permission request. onCreate wires the bottom sheet, configures and loads the WebView, then
 * creates mainHandler. onResume and onPause start and stop a one-minute reload loop that relies on
 * that handler. The web client records each URL in currentUrl, which the reload loop reads to
 * decide whether to act. Back presses and taps outside the sheet collapse it before any other
 * handling.
 */
package com.raltemex.Home

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.raltemex.AboutFTM.Main2Activity
import com.raltemex.BankDetails.BankDetailsActivity
import com.raltemex.BuildConfig
import com.raltemex.ContactUs.ContactUsActivity
import com.raltemex.NewsAndUpdatesActivity
import com.raltemex.PDFView.PDFViewerActivity
import com.raltemex.R
import com.raltemex.TermsAndConditions.TermsAndCondActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior

import java.io.File

class MainActivity : AppCompatActivity() {

    val PAGE_URL = "https://app.example/crm/"
    /**
     * Last URL seen by the web client, set both when a link is intercepted and when a page
     * finishes. It starts empty, so the reload loop does nothing until a page has been recorded.
     */
    var currentUrl = ""
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the storage
     * request made in makeRequest.
     */
    private val STORAGE_PERMISSION_CODE = 1000
    /**
     * Created at the end of onCreate and used by onResume and onPause, which the activity
     * lifecycle always runs after onCreate.
     */
    lateinit var mainHandler: Handler
    // Reloads the dashboard once a minute while it is the current page.
    private val dashboardReloadTask = object : Runnable {
        override fun run() {
            // Exact string match: the same page with a query string or a trailing slash does not
            // trigger a reload, but the loop keeps running either way.
            if(currentUrl == "https://app.example/crm/user/dashboard"){
                findViewById<WebView>(R.id.webView).reload()
            }
            // Reschedules itself every 60000 ms whatever page is shown. One post from onResume
            // therefore starts a chain that lasts until onPause removes it.
            mainHandler.postDelayed(this, 60000)
        }
    }


    lateinit var bottomSheetBehavior: BottomSheetBehavior<View>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Must be set before any touch or key event arrives, because dispatchTouchEvent and
        // onKeyDown read this lateinit field.
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.main_bottomsheet))

        initWebView()
        handlePullToRefresh()
        loadUrl(PAGE_URL)

        // The swipe gesture only reloads the page; the spinner is turned off later in
        // onPageFinished, once the reload completes.
        findViewById<SwipeRefreshLayout>(R.id.refresh_lout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                findViewById<WebView>(R.id.webView).reload()
            }

        })

        checkPermission()
        mainHandler = Handler(Looper.getMainLooper())
    }

    private fun onReceiveValue(callback: Any?, resultsArray: Array<Uri>?) {
    }

    private fun initWebView() {
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webView).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webView).settings.savePassword = true
        findViewById<WebView>(R.id.webView).isSaveEnabled = true
        findViewById<WebView>(R.id.webView).settings.allowFileAccessFromFileURLs = true

        // On any API level above 18, the WebView bypasses its cache, so every load is fetched from
        // the network.
        if(Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT){
            findViewById<WebView>(R.id.webView).settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            findViewById<WebView>(R.id.webView).settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // Both clients are inner classes, so they can reach the activity's views and write
        // currentUrl directly.
        findViewById<WebView>(R.id.webView).webViewClient = myWebClient()
        findViewById<WebView>(R.id.webView).webChromeClient = myChromeClient()
    }

    private fun loadUrl(pageUrl: String) {
        findViewById<WebView>(R.id.webView).loadUrl(pageUrl)
    }

    private fun checkPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Check whether the external storage read permission has been granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // If the external storage read permission has not been granted, request it.
                makeRequest()
            }
        }
    }

    private fun makeRequest() {
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            STORAGE_PERMISSION_CODE
        )
    }


    inner class myWebClient: WebViewClient(){
        /**
         * Keeps every navigation inside this WebView. It shows the progress bar, loads the link
         * here and records it. Returning true tells the WebView that the URL has been handled.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            view.loadUrl(url)
            currentUrl = url
            return true
        }

        /**
         * Overwrites currentUrl with the URL that finished loading and hides both loading
         * indicators, the progress bar and the pull-to-refresh spinner.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            currentUrl = url
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            findViewById<SwipeRefreshLayout>(R.id.refresh_lout).isRefreshing = false
        }
    }

    inner class myChromeClient: WebChromeClient()

    /**
     * The short type code tells PDFViewerActivity which document to show. The menu handlers pass
     * "b", "l", "bp", "w" or "a".
     */
    private fun loadPDF(type : String){
        val intent = Intent(applicationContext, PDFViewerActivity::class.java)
        intent.putExtra("type", type)
        startActivity(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // An empty grantResults array means the request was interrupted, so it is treated as a
            // denial along with an explicit refusal.
            STORAGE_PERMISSION_CODE -> if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(applicationContext, "Permission Denied", Toast.LENGTH_LONG)
                .show();
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first collapses an expanded menu sheet, then steps back through the WebView
        // history. Only when neither applies does it fall through to the default handling, which
        // closes the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED){
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true
        }
        if(keyCode == KeyEvent.KEYCODE_BACK && findViewById<WebView>(R.id.webView).canGoBack()){
            findViewById<WebView>(R.id.webView).goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the start of a gesture is checked. A press outside the expanded sheet's global
        // visible rectangle collapses it. The event is still passed on, so the view under the
        // finger also receives it.
        if(ev.action == MotionEvent.ACTION_DOWN) {
            if(bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                val outRect = Rect()
                findViewById<LinearLayout>(R.id.main_bottomsheet).getGlobalVisibleRect(outRect)
                if(!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt()))
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
            }
        }
        return super.dispatchTouchEvent( ev)
    }


    /**
     * Click handler named from the layout. It only expands the sheet; collapsing is left to the
     * back key and to outside taps.
     */
    fun onMenuButtonClicked(view: View) {
        if(bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    fun onAboutFTMClicked(view: View) {
        startActivity(Intent(applicationContext, Main2Activity::class.java))
    }

    fun onBusinessToolClicked(view: View) {
        loadPDF("b")
    }

    fun onContactUsClicked(view: View) {
        startActivity(Intent(applicationContext, ContactUsActivity::class.java))
    }

    fun onBankDetailsClicked(view: View) {
        startActivity(Intent(applicationContext, BankDetailsActivity::class.java))
    }

    fun onTermsAndCondClicked(view: View) {
        startActivity(Intent(applicationContext, TermsAndCondActivity::class.java))
    }

    fun onLegalClicked(view: View) {
        loadPDF("l")
    }

    /**
     * Builds a plain-text message that ends with a store link made from the application id, then
     * lets the user pick the target app. Any exception thrown while building or starting the
     * chooser is silently ignored.
     */
    fun onShareClicked(view: View) {
        try {

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Acme Corp")
            var shareMessage= "\nAcme Corp's new app is here. You can avail vehicle bonanza plans, housing plans and, many more products. Refer and win amazing prizes. Download now and get going\n\n"
            shareMessage = "${shareMessage}https://play.google.com/store/apps/details?id=${BuildConfig.APPLICATION_ID}\n\n"
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            startActivity(Intent.createChooser(shareIntent, "choose one"))
        } catch (e: Exception) {
        }
    }

    fun onBusinessPlanClicked(view: View) {
        loadPDF("bp")
    }

    fun onNewsAndUpdates(view: View) {
        startActivity(Intent(applicationContext, NewsAndUpdatesActivity::class.java))
    }

    override fun onPause() {
        super.onPause()
        // Stops the reload loop while the activity is not in the foreground, so the dashboard is
        // not reloaded in the background.
        mainHandler.removeCallbacks(dashboardReloadTask)
    }

    override fun onResume() {
        super.onResume()
        // post runs the task at once, so returning to the activity while on the dashboard reloads
        // it immediately and then restarts the one-minute cycle.
        mainHandler.post(dashboardReloadTask)
    }

    fun onJoinWhatsappClicked(view: View) {
        loadPDF("w")
    }

    fun onAgreementClicked(view: View) {
        loadPDF("a")
    }

    /**
     * Requests a fixed PDF into the public Downloads folder through DownloadManager. The request
     * is skipped when a file of that name already exists. The transfer runs in the background, and
     * nothing here waits for it or reports when it completes.
     */
    fun downloadFile(){

        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ftmdatafile000232330002323000.pdf")
        if(!file.exists()){
            val uri = Uri.parse("https://drive.google.com/uc?export=download&id=1xfQlRaA6o2jhmCx2mvAhacZaCQh31wdj")
            val request = DownloadManager.Request(uri)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ftmdatafile000232330002323000.pdf")
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
        }
    }

    private fun handlePullToRefresh() {
    }

}
