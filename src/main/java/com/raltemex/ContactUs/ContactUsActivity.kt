/*
 * Places phone calls to fixed numbers and asks for the CALL_PHONE runtime permission first on
 * Android 6.0 (M) and later. A click handler passes a tel: URI to checkCallPermission. That method
 * stores the URI in phoneNumberFMT and then either dials at once or requests the permission, and
 * onRequestPermissionsResult dials the stored URI when the grant arrives. The pending URI is
 * written to the instance-state bundle and read back in onCreate, so it survives recreation of the
 * activity. Another handler opens a web address with ACTION_VIEW.
 */
package com.raltemex.ContactUs

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.raltemex.R

class ContactUsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        // The elvis fallback keeps the current value when there is no saved state, as on a first
        // launch.
        phoneNumberFMT = savedInstanceState?.getString("phoneNumberFMT") ?: phoneNumberFMT
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("phoneNumberFMT", phoneNumberFMT)
    }

    val REQUEST_CODE = 1
    // Number to dial once the call permission has been granted
    var phoneNumberFMT = ""

    fun checkCallPermission(uriString: String) {
        // This is stored before the check because the permission request is asynchronous. The
        // later dial in onRequestPermissionsResult has only this field to go on.
        phoneNumberFMT = uriString
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this@ContactUsActivity,
                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {


                makeRequest()
            } else {

                makeCall(uriString)

            }
        } else {
            // Below API 23 the permission is granted at install time, so the call is placed
            // directly.
            makeCall(uriString)
        }
    }

    private fun makeRequest() {
        ActivityCompat.requestPermissions(this@ContactUsActivity,
                arrayOf(Manifest.permission.CALL_PHONE),
                REQUEST_CODE)
    }

    private fun makeCall(uriString: String) {
        val i = Intent(Intent.ACTION_CALL)
        i.data = Uri.parse(uriString)

        startActivity(i)
    }

    fun onBackButtonClicked(view: View) {
        super.onBackPressed()
    }

    fun onWhatsappClicked(view: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("http://wa.me/15550100002")
        startActivity(intent)
    }

    fun onCallMuymbaiNumber(view: View) {
        checkCallPermission("tel:+15550100001")
    }

    fun onCallMalayalamNumber(view: View) {
        checkCallPermission("tel:+15550100002")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results for other request codes are ignored, and only the single CALL_PHONE entry at
        // index 0 is checked. An empty grant array, as from a cancelled request, counts as denied.
        if (requestCode != REQUEST_CODE) return
        if (!(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED))
            Toast.makeText(applicationContext, "Permission denied!!!", Toast.LENGTH_LONG).show()
        else
            makeCall(phoneNumberFMT)
    }




}
