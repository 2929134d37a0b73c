package com.ralvavex.app.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.navOptions
import com.ralvavex.app.R
import com.ralvavex.app.databinding.ActivityMainBinding
import com.ralvavex.app.network.WebSocketService
import com.ralvavex.app.ui.identity.CreateIdentityActivity
import com.ralvavex.app.utils.AppUpdateHelper
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.VideoBackgroundHelper
import kotlinx.coroutines.launch
import java.io.File

/**
 * The main screen: the chats, contacts and profile tabs of the nav graph behind the bottom
 * navigation, in the saved tab order, with the bar at the top or the bottom and each tab's
 * background image or video. It keeps the connection service running, opens the tab named by the
 * "open_tab" extra ("contacts" from the friend-request notification), goes back to sign-up when
 * the service reports the account deleted, and shows the update prompt when told of one. A wipe
 * ends where its own path sends it (the service for account_wiped, the profile tab for a panic wipe).
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var navController: NavController
    private lateinit var videoBg: VideoBackgroundHelper

    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_UPDATE_AVAILABLE -> lifecycleScope.launch { AppUpdateHelper.checkAndPrompt(this@MainActivity) }
                else -> {
                    startActivity(Intent(this@MainActivity, CreateIdentityActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        putExtra("error", intent.getStringExtra("message") ?: "This account has been permanently wiped.")
                    })
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        applyTabOrder()
        if (PreferenceManager.getNavBarAtTop()) {
            binding.layoutMainContent.removeView(binding.bottomNav)
            binding.layoutMainContent.addView(binding.bottomNav, 0)
        }
        videoBg = VideoBackgroundHelper(this, binding.svTabVideoBg)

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
            TABS.firstOrNull { it.second == destination.id }?.let { applyTabBackground(it.first) }
        }
        if (savedInstanceState == null) openRequestedTab(intent)

        // Started here too, for the auto-login and unlock paths; a running service ignores it.
        startService(Intent(this, WebSocketService::class.java))

        val filter = IntentFilter().apply {
            addAction(ACTION_ACCOUNT_DELETED); addAction(ACTION_UPDATE_AVAILABLE)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(serviceReceiver, filter)
        }
    }

    override fun onDestroy() {
        unregisterReceiver(serviceReceiver)
        videoBg.release()
        super.onDestroy()
    }

    /** Rebuilds the bottom navigation in the saved tab order (unknown keys are skipped). */
    private fun applyTabOrder() {
        val menu = binding.bottomNav.menu
        val items = TABS.associate { (key, id) -> key to Triple(id, menu.findItem(id).title, menu.findItem(id).icon) }
        val order = PreferenceManager.getTabOrder().split(",").map { it.trim() }.filter { it in items }.distinct()
        if (order.size != TABS.size) return
        menu.clear()
        order.forEachIndexed { i, key ->
            val (id, title, icon) = items.getValue(key)
            menu.add(Menu.NONE, id, i, title).icon = icon
        }
    }

    /** Shows the tab's background video, else its background image, else neither. */
    private fun applyTabBackground(tab: String) {
        val video = PreferenceManager.getTabVideoBg(tab)?.takeIf { File(it).exists() }
        videoBg.applyPath(video)
        val image = if (video == null) PreferenceManager.getTabImageBg(tab)?.let { BitmapFactory.decodeFile(it) } else null
        binding.ivTabImageBg.setImageBitmap(image)
        binding.ivTabImageBg.visibility = if (image != null) android.view.View.VISIBLE else android.view.View.GONE
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openRequestedTab(intent)
    }

    private fun openRequestedTab(intent: Intent?) {
        if (intent?.getStringExtra("open_tab") == "contacts") binding.bottomNav.selectedItemId = R.id.contactsFragment
    }

    companion object {
        private const val ACTION_ACCOUNT_DELETED = "com.ralvavex.ACCOUNT_DELETED"
        private const val ACTION_UPDATE_AVAILABLE = "com.ralvavex.UPDATE_AVAILABLE"

        /** The tab keys of the tab_order, tab_imagebg_* and tab_videobg_* settings, with their menu ids. */
        private val TABS = listOf("chats" to R.id.chatsFragment, "contacts" to R.id.contactsFragment, "profile" to R.id.profileFragment)
    }
}
