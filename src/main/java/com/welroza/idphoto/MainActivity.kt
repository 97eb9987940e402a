/*
 * Inflates the settings layout and, only on a fresh start, places a NavHostFragment for nav_graph
 * in its settings container as the primary navigation fragment, so system back goes through the
 * graph first. The options menu comes from main_menu; its about item opens AboutActivity and every
 * other item goes to the default handling.
 */
package com.welroza.idphoto

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.welroza.idphoto.databinding.SettingsActivityBinding
import com.welroza.idphoto.ui.AboutActivity

/**
 * Hosts the navigation graph (main screen, then the edit screen). The fragments share this
 * activity's MainViewModel.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = SettingsActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // After recreation the fragment manager restores the host itself, so adding another here
        // would leave two hosts.
        if (savedInstanceState == null) {
            val host = NavHostFragment.create(R.navigation.nav_graph)
            supportFragmentManager.beginTransaction()
                .replace(binding.settings.id, host)
                .setPrimaryNavigationFragment(host)
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.about) {
            startActivity(Intent(this, AboutActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
