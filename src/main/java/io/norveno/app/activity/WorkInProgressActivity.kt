/*
 * Shows a static placeholder layout, with the window's decor view painted white before the content
 * is inflated.
 */
package io.norveno.app.activity

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.norveno.app.R

internal class WorkInProgressActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.setBackgroundColor(Color.WHITE)
        this.setContentView(R.layout.activity_indevelopment)
    }
}
