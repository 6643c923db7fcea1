/*
 * Shows one of five bundled PDF assets, chosen by the "type" intent extra, under an overlay that
 * hides after a delay set per type, and offers share and download actions.
 * downloadPDFForVariousType repeats the same type ladder, so the on-screen asset and the
 * downloaded file follow one extra; keep both ladders in step when adding a type. A download goes
 * through checkPermission, which either downloads at once or requests storage permission and
 * resumes in onRequestPermissionsResult. Sharing copies an asset to the cache dir and hands it out
 * through a FileProvider URI.
 */
package com.raltemex.PDFView

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.raltemex.R
import kotlinx.android.synthetic.main.activity_pdfviewer.*
import java.io.File

class PDFViewerActivity : AppCompatActivity() {

    /**
     * Echoed back to onRequestPermissionsResult and must match the case it handles there.
     */
    private val STORAGE_PERMISSION_CODE: Int = 1000
    var downloadID: Long = 0
    /**
     * Milliseconds the overlay stays up; onCreate overwrites it before posting the hide, e.g. type
     * "b" sets 7 * 1000 = 7000, so the overlay goes 7 s after creation.
     */
    var time : Long = 3000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdfviewer)
        // A missing "type" extra gives null, which == compares unequal to each type, so it
        // falls through to the legal document branch.
        if (intent.getStringExtra("type") == "b") {
            time = 7 * 1000
            pdfViewer.fromAsset("ftm_official.pdf").show()
        } else if (intent.getStringExtra("type") == "bp") {
            // Only the "bp" branch hides the share button.
            floating_sharewhatsapp.visibility = View.GONE
            time = 4 * 1000
            pdfViewer.fromAsset("ftm_plans.pdf").show()
        } else if (intent.getStringExtra("type") == "w") {
            time = 4 * 1000
            pdfViewer.fromAsset("ftm_whatsapp_share.pdf").show()
        } else if (intent.getStringExtra("type") == "a") {
            time = 4 * 1000
            pdfViewer.fromAsset("ftm_agreement.pdf").show()
        } else {
            time = 4 * 1000
            pdfViewer.fromAsset("legal_official.pdf").show()
        }
        // Overlay is shown first and hidden by a delayed post; Handler() with no arguments uses
        // the current thread's looper, which in onCreate is the main thread's.
        rel_hide.visibility = View.VISIBLE
        Handler().postDelayed({
            rel_hide.visibility = View.GONE
        }, time)
    }

    fun onBackButtonClicked(view: View) {
        super.onBackPressed()
    }

    fun onShareWhatsappClicked(view: View) {
        // Other apps can't read the app's assets: share a copy through the FileProvider.
        var mediaFile = File(cacheDir, "ftm_plans.pdf")
        // Each tap overwrites the cached copy; use closes both streams even if the copy throws.
        assets.open("ftm_plans.pdf").use { input -> mediaFile.outputStream().use { input.copyTo(it) } }
        // The authority must match a provider declared as package name plus ".fileprovider", or
        // getUriForFile throws IllegalArgumentException.
        var mediaPath = FileProvider.getUriForFile(this, "$packageName.fileprovider", mediaFile)
        var shareWhatsApp = Intent()
        shareWhatsApp.setAction(Intent.ACTION_SEND)
        shareWhatsApp.setType("application/pdf")
        shareWhatsApp.putExtra(Intent.EXTRA_STREAM, mediaPath)
        // Lets the receiving app open the content URI, which it could not read otherwise.
        shareWhatsApp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Restricts the intent to one package; if that package is not installed, startActivity
        // throws ActivityNotFoundException.
        shareWhatsApp.setPackage("com.whatsapp")
        startActivity(shareWhatsApp)
    }

    fun onFileDownloadButtonClicked(view: View) {
        // The download may not start here: when permission must be requested it resumes in
        // onRequestPermissionsResult.
        checkPermission()
    }

    private fun copyFile() {
    }

    /**
     * Queues the file on the system DownloadManager; the saved name appends the current millis, so
     * "Legal Documents" becomes "Legal Documents" plus those digits plus ".pdf" and repeat
     * downloads don't collide.
     */
    private fun downloadPDF(downloadURL: String, fileTitle: String) {
        Toast.makeText(applicationContext, "Downloading...", Toast.LENGTH_LONG).show()
        val uri = Uri.parse(
                downloadURL
        )
        val request = DownloadManager.Request(uri)
        // Either mobile or Wi-Fi may carry the download.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
        request.setTitle(fileTitle)
        request.setDescription("The file is downloading...")
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "$fileTitle${System.currentTimeMillis()}.pdf"
        )
        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request) // enqueue puts the download request in the queue.
    }

    private fun checkPermission() {
        // Checking if permission is not granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) !=
                    PackageManager.PERMISSION_GRANTED
            ) {
                makeRequest()
            } else {
                downloadPDFForVariousType()
            }
        } else {
            downloadPDFForVariousType()
        }
    }

    private fun makeRequest() {
        ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                STORAGE_PERMISSION_CODE
        )
    }

    /**
     * Same type mapping as onCreate; a missing or unknown type falls through to the legal
     * documents download.
     */
    private fun downloadPDFForVariousType() {
        if (intent.getStringExtra("type") == "b") {
            downloadPDF(
                    "https://drive.google.com/uc?export=download&id=YOUR_BUSINESS_TOOL_FILE_ID",
                    "Buisiness Tool Document"
            )
        } else if (intent.getStringExtra("type") == "bp") {
            downloadPDF(
                    "https://drive.google.com/uc?export=download&id=YOUR_BUSINESS_PLAN_FILE_ID",
                    "Buisiness Plan Document"
            )
        } else if (intent.getStringExtra("type") == "w") {
            downloadPDF("https://drive.google.com/uc?export=download&id=YOUR_GROUP_FILE_ID",
                    "Join Acme Official group")
        } else if (intent.getStringExtra("type") == "a") {
            downloadPDF(
                    "https://drive.google.com/uc?export=download&id=YOUR_AGREEMENT_FILE_ID",
                    "Agreement against investment"
            )
        } else {
            downloadPDF(
                    "https://drive.google.com/uc?export=download&id=YOUR_LEGAL_FILE_ID",
                    "Legal Documents"
            )
        }
    }

    // This function is called when the user decides on allowing or denying the permission access.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            STORAGE_PERMISSION_CODE -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadPDFForVariousType()
                } else {
                    Toast.makeText(applicationContext, "Permission Denied", Toast.LENGTH_LONG).show()
                }
                // Other request codes fall out of the when and are ignored.
                return
            }
        }
    }
}
