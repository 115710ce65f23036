/*
 * Shows a captured image whose path comes in the "output" extra, so the user can keep it or take
 * it again. OK returns the same path with RESULT_OK. Retry and back both delete the file and close
 * without setting a result, so the caller gets the default RESULT_CANCELED.
 */
package com.quavorix.docscanner.sdk.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.quavorix.docscanner.sdk.R

import java.io.File

class CapturePreviewActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportActionBar?.hide()
        setContentView(R.layout.activity_capture_preview)

        val imageView = findViewById<ImageView>(R.id.imageView)
        val imageUri = intent.getStringExtra("output")
        // Both of Glide's caches are skipped, so a new capture written to the same path never
        // shows an older image.
        Glide.with(applicationContext).load(imageUri).diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true).into(imageView)
        findViewById<Button>(R.id.retry).setOnClickListener(this)
        findViewById<Button>(R.id.ok).setOnClickListener(this)
    }

    override fun onBackPressed() {
        // Leaving with back counts as a rejection, so the file is deleted just as retry does.
        File(intent.getStringExtra("output")).delete()
        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.retry -> {
                File(intent.getStringExtra("output")).delete()
                finish()
            }
            R.id.ok -> {
                val intentData = Intent()
                // Returns the path unchanged; the file stays on disk for the caller.
                intentData.putExtra("output", intent.getStringExtra("output"))
                setResult(RESULT_OK, intentData)
                finish()
            }
        }
    }
}
