/*
 * Shows the activity_main2 layout; onBackButtonClicked takes the clicked View, as a layout click
 * handler would, and acts like a system back press.
 */
package com.raltemex.AboutFTM

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.raltemex.R

class Main2Activity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)
    }

    fun onBackButtonClicked(view: View) {
        super.onBackPressed()
    }
}
