/*
 * Shows a single web page: start() puts the URL into the launch intent, and onCreate reads it back
 * and loads it into the bound web view before setting the content.
 */
package com.welroza.idphoto.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.welroza.idphoto.databinding.ActivityWebBinding

class WebActivity : AppCompatActivity() {
    companion object {
        /**
         * 启动WebActivity
         * @param context 上下文
         * @param url 网址
         */
        fun start(context: Context, url: String) {
            context.startActivity(Intent(context, WebActivity::class.java).apply {
                putExtra("url", url)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityWebBinding.inflate(layoutInflater)
        binding.lollipopWebView.run {
            // A missing extra loads an empty string rather than failing.
            loadUrl(intent.getStringExtra("url") ?: "")
        }

        setContentView(binding.root)
    }
}
