/*
 * Shows a static terms layout; its only action, onBackButtonClicked, goes straight to the
 * superclass back handling.
 */
package com.raltemex.TermsAndConditions

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.raltemex.R

class TermsAndCondActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_and_cond)
    }

    fun onBackButtonClicked(view: View) {
        super.onBackPressed()
    }
}
