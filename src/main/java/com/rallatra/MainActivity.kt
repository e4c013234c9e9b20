/*
 * Starts the app by turning on edge-to-edge drawing and then setting RallaTraApp as the activity's
 * whole Compose content.
 */
package com.rallatra

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            RallaTraApp()
        }
    }
}
