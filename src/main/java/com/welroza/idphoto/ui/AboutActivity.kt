/*
 * Shows the about screen as an activity. It fills the version label with "V" plus the package's
 * versionName and wires the privacy, revoke and user-agreement buttons, each link opening in
 * WebActivity.
 */
package com.welroza.idphoto.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.welroza.idphoto.databinding.FragmentAboutBinding
import com.welroza.idphoto.tool.KeyMapUtils

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FragmentAboutBinding.inflate(layoutInflater)
        root.nameText.text =
            "V" + applicationContext.packageManager.getPackageInfo(packageName, 0).versionName


        //隐私政策
        root.privacyButton.setOnClickListener {
            WebActivity.start(this, "https://app.example/yszc.html")
        }
        //撤回同意
        root.revokePrivacyButton.setOnClickListener {
            // The stored false for PRIVACY is what later reads of that key see.
            KeyMapUtils.put(KeyMapUtils.PRIVACY, false)
            // Closes this activity and the activities below it in the task that share its
            // affinity.
            finishAffinity()
        }
        //用户协议
        root.userButton.setOnClickListener {
            WebActivity.start(this, "https://app.example/yhxy.html")
        }


        setContentView(root.root)
    }
}
