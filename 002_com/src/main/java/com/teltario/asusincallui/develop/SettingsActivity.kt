/*
 * Shows the developer settings fragment in the content frame, but only when the launch intent
 * carries the extra "Im" set to "Developer"; any other launch closes at once.
 */
package com.teltario.asusincallui.develop

import android.os.Bundle
import com.teltario.asusincallui.BigTitleBaseActivity
import com.teltario.asusincallui.R

class SettingsActivity : BigTitleBaseActivity() {

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing intent or extra compares as null, so it takes the finish branch.
        if (intent?.getStringExtra("Im") == "Developer") {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, SettingsFragment())
                .commit()
        } else {
            finish()
        }
    }
}
