package com.ralvavex.app.ui.main

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.navOptions
import com.ralvavex.app.R
import com.ralvavex.app.databinding.ActivityMainBinding
import com.ralvavex.app.network.WebSocketService

/**
 * The main screen: the chats, contacts and profile tabs of the nav graph behind the bottom
 * navigation. It keeps the connection service running, and opens the tab named by the
 * "open_tab" extra ("contacts" from the friend-request notification).
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        navController = binding.navHostFragment.getFragment<NavHostFragment>().navController
        // A tab switch replaces the current tab instead of stacking tabs on the back stack.
        binding.bottomNav.setOnItemSelectedListener { item ->
            if (navController.currentDestination?.id != item.itemId) {
                navController.navigate(item.itemId, null, navOptions {
                    launchSingleTop = true
                    popUpTo(R.id.chatsFragment) {}
                })
            }
            true
        }
        navController.addOnDestinationChangedListener { _, destination, _ ->
            binding.bottomNav.menu.findItem(destination.id)?.isChecked = true
        }
        if (savedInstanceState == null) openRequestedTab(intent)

        // Started here too, for the auto-login and unlock paths; a running service ignores it.
        startService(Intent(this, WebSocketService::class.java))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openRequestedTab(intent)
    }

    private fun openRequestedTab(intent: Intent?) {
        if (intent?.getStringExtra("open_tab") == "contacts") binding.bottomNav.selectedItemId = R.id.contactsFragment
    }
}
