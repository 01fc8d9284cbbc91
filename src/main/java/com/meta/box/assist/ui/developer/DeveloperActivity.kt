package com.meta.box.assist.ui.developer

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.meta.box.assist.R

/** Developer screen: activity_developer holds the NavHostFragment whose graph starts at DeveloperEnvFragment. */
class DeveloperActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_developer)
    }
}
