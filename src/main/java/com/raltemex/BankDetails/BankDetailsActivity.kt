/*
 * Shows the activity_bank_details layout; onBackButtonClicked takes the clicked View, as a layout
 * click handler would, and acts like a system back press.
 */
package com.raltemex.BankDetails

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.raltemex.R

class BankDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_details)
    }

    fun onBackButtonClicked(view: View) {
        super.onBackPressed()
    }
}
