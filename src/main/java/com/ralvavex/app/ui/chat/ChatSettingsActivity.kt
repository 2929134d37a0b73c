/*
 * Lets the user set up one chat: its nickname, mute, bubble colour, text colour, font, background
 * colour, an image or video background, and a chat-head image for groups. onCreate loads the
 * current values from a per-contact SharedPreferences file (contactPrefs) and wires each control.
 * Most controls write at once, while nickname, mute and background colour are also written
 * together by the Save button, which then finishes. Some values go to the per-contact file, some
 * to PreferenceManager and some to both. Picked media is copied into filesDir under names built
 * from contactUsername. The companion helpers open the same per-contact file by the same name
 * pattern, so other screens can read these settings without opening the activity.
 */
package com.ralvavex.app.ui.chat

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.ralvavex.app.databinding.ActivityChatSettingsBinding
import com.ralvavex.app.ui.common.HsvColorPickerDialog
import com.ralvavex.app.utils.AccentColorHelper
import com.ralvavex.app.utils.FontHelper
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.toast
import com.google.android.material.card.MaterialCardView
import java.io.File

class ChatSettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatSettingsBinding

    /**
     * Read once, on first access. A missing extra gives an empty string, and this value forms part
     * of every preference-file name and media file name this screen uses.
     */
    private val contactUsername: String by lazy {
        intent.getStringExtra(EXTRA_CONTACT) ?: ""
    }

    // Full list of possible font families — only curated available ones shown in picker.
    private val ALL_FONT_FAMILIES = listOf(
        "sans-serif"        to "Default (Sans-Serif)",
        "serif"             to "Serif",
        "monospace"         to "Monospace",
        "cursive"           to "Cursive",
        "sans-serif-condensed" to "Condensed",
        "sans-serif-light"  to "Light",
        "sans-serif-medium" to "Medium"
    )

    // Only families that actually exist on this device
    private val FONT_FAMILIES by lazy {
        // Filtered on first access, so FontHelper is asked about each family once per activity
        // instance. The order of ALL_FONT_FAMILIES is kept, and it becomes the picker's order
        // after its Default row.
        ALL_FONT_FAMILIES.filter { FontHelper.isFamilyAvailable(it.first) }
    }

    /**
     * The first entry is the bubble colour shown as selected when nothing is saved. Tapping any
     * entry saves it and redraws the row.
     */
    private val BUBBLE_COLORS  = listOf(
        "#2D3250", "#3A4A2F", "#4A2F2F", "#2F3A4A",
        "#3A2F4A", "#2F4A3A", "#1A1A1A", "#4A3A2F"
    )
    private val BG_COLORS = listOf(
        "#1C1A17" to "Default (Dark)",
        "#0D1117" to "Midnight",
        "#0A1628" to "Deep Ocean",
        "#1A0A28" to "Void Purple",
        "#0F1F0A" to "Forest Night",
        "#1F0A0A" to "Ember",
        "#0A1A1A" to "Teal Dark",
        "#1A1410" to "Warm Brown",
        "#2A2A2A" to "Graphite",
        "#000000" to "Pure Black"
    )

    /**
     * Background colour chosen on this screen, as a hex string. Null means none is set and hides
     * the swatch. The picker and the reset button persist changes at once, and Save writes it
     * again alongside nickname and mute.
     */
    private var selectedBgColor: String? = null

    /**
     * Copies the picked image to contact_pics/<contactUsername>.jpg, the same path the preview and
     * the clear button use, replacing any earlier file. A cancelled pick gives a null uri and does
     * nothing. A stream that can't be opened returns silently, while read or write errors only
     * show a toast.
     */
    private val groupChatHeadPicker = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri ?: return@registerForActivityResult
        try {
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@registerForActivityResult
            val dir   = File(filesDir, "contact_pics"); dir.mkdirs()
            val file  = File(dir, "$contactUsername.jpg")
            file.writeBytes(bytes)
            updateGroupChatHeadPreview()
            toast("Chat head image set")
        } catch (e: Exception) { toast("Failed to save image") }
    }

    /**
     * Saves the picked video as chat_bg_<contactUsername>.mp4 and stores its absolute path through
     * PreferenceManager.
     */
    private val videoPicker = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri ?: return@registerForActivityResult
        try {
            // Copied through a buffer, not read whole into memory: a video can be larger than the heap.
            // It goes to a side file first, so a failed read leaves the current background whole.
            val outFile = File(filesDir, "chat_bg_$contactUsername.mp4")
            val partFile = File(filesDir, "chat_bg_$contactUsername.part")
            contentResolver.openInputStream(uri)?.use { input -> partFile.outputStream().use { input.copyTo(it) } }
                ?: return@registerForActivityResult
            // If the rename fails, the IOException reaches the catch below, so neither background
            // preference is touched and only the failure toast shows.
            if (!partFile.renameTo(outFile)) throw java.io.IOException("rename failed")
            // Clear any image bg — only one can be active at a time
            PreferenceManager.setChatImageBg(contactUsername, null)
            PreferenceManager.setChatVideoBg(contactUsername, outFile.absolutePath)
            toast("Video background set")
        } catch (e: Exception) { toast("Failed to save background video") }
    }

    /**
     * Reads the whole image into memory, then writes it straight to its final file,
     * chat_img_bg_<contactUsername>.jpg.
     */
    private val imagePicker = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri ?: return@registerForActivityResult
        try {
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@registerForActivityResult
            val outFile = File(filesDir, "chat_img_bg_$contactUsername.jpg")
            outFile.writeBytes(bytes)
            // Clear any video bg — only one can be active at a time
            PreferenceManager.setChatVideoBg(contactUsername, null)
            PreferenceManager.setChatImageBg(contactUsername, outFile.absolutePath)
            toast("Image background set")
        } catch (e: Exception) { toast("Failed to save background image") }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        val groupName = intent.getStringExtra(EXTRA_GROUP_NAME).orEmpty()
        // A non-blank group name takes precedence over the contact. For example, group "Team"
        // gives "Team — Settings", and with neither name the generic title is used.
        val toolbarTitle = when {
            groupName.isNotBlank() -> "$groupName — Settings"
            contactUsername.isNotBlank() -> "$contactUsername — Settings"
            else -> "Chat Settings"
        }
        supportActionBar?.title = toolbarTitle
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val prefs = contactPrefs()
        binding.etNickname.setText(prefs.getString(KEY_NICKNAME, ""))
        binding.switchMute.isChecked = prefs.getBoolean(KEY_MUTED, false)

        // Restore saved bubble colour and build swatches
        val savedBubble = prefs.getString(KEY_BUBBLE_COLOR, BUBBLE_COLORS[0]) ?: BUBBLE_COLORS[0]
        buildColorSwatches(savedBubble)

        // Chat font picker
        updateChatFontLabel()
        binding.btnPickChatFont.setOnClickListener { showChatFontPicker() }

        // Chat text colour picker
        updateChatTextColorSwatch()
        binding.btnPickChatTextColor.setOnClickListener {
            // Seeds the picker with the saved text colour, or a default when none is saved. A
            // saved string that fails to parse falls back to the same default as an int.
            val current = try {
                Color.parseColor(PreferenceManager.getChatTextColor(contactUsername) ?: "#F0F0F5")
            } catch (e: Exception) { 0xFFF0F0F5.toInt() }
            // The picker returns an ARGB int. Masking with 0xFFFFFF drops the alpha before
            // formatting, so 0xFF336699 becomes "#336699". The background and bubble pickers below
            // format their results the same way.
            HsvColorPickerDialog(this, current) { pickedColor ->
                val hex = "#%06X".format(0xFFFFFF and pickedColor)
                PreferenceManager.setChatTextColor(contactUsername, hex)
                updateChatTextColorSwatch()
                // Marks the result OK for a caller that launched this screen for a result. The
                // text colour is already stored, so no Save tap is needed.
                setResult(RESULT_OK)
            }.show()
        }
        binding.btnResetChatTextColor.setOnClickListener {
            PreferenceManager.setChatTextColor(contactUsername, null)
            updateChatTextColorSwatch()
            setResult(RESULT_OK)
            toast("Chat text color reset")
        }

        // Restore saved bg colour
        selectedBgColor = prefs.getString(KEY_CHAT_BG_COLOR, null)
        updateBgColorSwatch()

        // Wire the color picker button
        binding.btnPickChatBgColor.setOnClickListener {
            showBgColorPicker()
        }

        // Clears both the in-memory choice and the stored key at once, so a later Save removes the
        // key instead of writing an old colour back.
        binding.btnResetChatBg.setOnClickListener {
            selectedBgColor = null
            prefs.edit().remove(KEY_CHAT_BG_COLOR).apply()
            updateBgColorSwatch()
            toast("Background reset to default")
        }

        binding.btnSaveChatSettings.setOnClickListener {
            val nickname       = binding.etNickname.text?.toString()?.trim().orEmpty()
            val muted          = binding.switchMute.isChecked
            // The first apply { } is Kotlin's scope function on the Editor and returns it, so the
            // background key is set or removed in the same edit. The final apply() is the Editor's
            // own, which writes asynchronously.
            prefs.edit()
                .putString(KEY_NICKNAME, nickname)
                .putBoolean(KEY_MUTED, muted)
                .apply {
                    if (selectedBgColor != null) putString(KEY_CHAT_BG_COLOR, selectedBgColor)
                    else remove(KEY_CHAT_BG_COLOR)
                }
                .apply()
            // Sync nickname to global store so it shows everywhere
            if (nickname.isBlank()) {
                PreferenceManager.clearNickname(contactUsername)
            } else {
                PreferenceManager.setNickname(contactUsername, nickname)
            }
            // Runs after either branch, so the notification follows the stored change.
            PreferenceManager.notifyNamesChanged(contactUsername)
            toast("Settings saved")
            setResult(RESULT_OK)
            // Closes the screen right after the result is set, so the caller receives RESULT_OK.
            finish()
        }

        // Quick nickname edit — removes nickname if left empty
        binding.btnClearNickname.setOnClickListener {
            // Clears the field as well as both stores, so a later Save keeps the nickname empty
            // rather than writing the old text back.
            binding.etNickname.setText("")
            prefs.edit().remove(KEY_NICKNAME).apply()
            PreferenceManager.clearNickname(contactUsername)
            toast("Nickname removed")
        }
        // Uses the same blank/non-blank split as Save, but writes only the nickname, leaves the
        // screen open and does not call notifyNamesChanged.
        binding.btnSaveNickname.setOnClickListener {
            val nick = binding.etNickname.text?.toString()?.trim().orEmpty()
            if (nick.isBlank()) {
                prefs.edit().remove(KEY_NICKNAME).apply()
                PreferenceManager.clearNickname(contactUsername)
                toast("Nickname removed")
            } else {
                prefs.edit().putString(KEY_NICKNAME, nick).apply()
                PreferenceManager.setNickname(contactUsername, nick)
                toast("Nickname saved")
            }
            setResult(RESULT_OK)
        }

        // Group chat head image — only shown when launched from a group chat
        val isGroup = intent.getStringExtra(EXTRA_GROUP_NAME) != null
        if (isGroup) {
            binding.cardGroupChatHead.visibility = View.VISIBLE
            updateGroupChatHeadPreview()
            binding.btnSetGroupChatHeadImage.setOnClickListener {
                groupChatHeadPicker.launch("image/*")
            }
            binding.btnClearGroupChatHeadImage.setOnClickListener {
                // The delete is skipped when no file exists, and the preview then falls back to
                // the stock gallery icon.
                val file = File(filesDir, "contact_pics/$contactUsername.jpg")
                if (file.exists()) file.delete()
                updateGroupChatHeadPreview()
                toast("Chat head image cleared")
            }
        }

        // Chat video background — available to all chats
        binding.btnSetChatVideoBg.setOnClickListener {
            videoPicker.launch("video/*")
        }
        binding.btnClearChatVideoBg.setOnClickListener {
            // The preference is cleared before the file is deleted, and takeIf skips the delete
            // when no file exists.
            PreferenceManager.setChatVideoBg(contactUsername, null)
            File(filesDir, "chat_bg_$contactUsername.mp4").takeIf { it.exists() }?.delete()
            toast("Video background cleared")
        }

        // Chat image background — available to all chats
        binding.btnSetChatImageBg.setOnClickListener {
            imagePicker.launch("image/*")
        }
        binding.btnClearChatImageBg.setOnClickListener {
            PreferenceManager.setChatImageBg(contactUsername, null)
            File(filesDir, "chat_img_bg_$contactUsername.jpg").takeIf { it.exists() }?.delete()
            toast("Image background cleared")
        }
    }

    /**
     * Shows the display name for the saved family. A saved family missing from FONT_FAMILIES, such
     * as one this device lacks, is shown by its raw name, and null shows the default label.
     */
    private fun updateChatFontLabel() {
        val prefs  = contactPrefs()
        val saved  = prefs.getString(KEY_FONT_FAMILY, null)
        binding.tvChatFontLabel.text = if (saved == null) {
            "Default (App Font)"
        } else {
            FONT_FAMILIES.firstOrNull { it.first == saved }?.second ?: saved
        }
    }

    private fun showChatFontPicker() {
        val prefs    = contactPrefs()
        val current  = prefs.getString(KEY_FONT_FAMILY, null)
        // The null key at index 0 stands for the app font. indexOfFirst gives -1 when the saved
        // family is not listed, and coerceAtLeast(0) turns that into the Default row. With nothing
        // saved, null matches index 0 directly.
        val entries  = listOf(null to "Default (App Font)") + FONT_FAMILIES
        val names    = entries.map { it.second }.toTypedArray()
        val selected = entries.indexOfFirst { it.first == current }.coerceAtLeast(0)

        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle("Chat Font")
            .setSingleChoiceItems(names, selected) { dialog, which ->
                val chosen = entries[which].first
                // Choosing Default removes the key rather than storing anything, so readers such
                // as getFontFamily see null.
                if (chosen == null) prefs.edit().remove(KEY_FONT_FAMILY).apply()
                else prefs.edit().putString(KEY_FONT_FAMILY, chosen).apply()
                updateChatFontLabel()
                dialog.dismiss()
                toast("Chat font updated")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * When no colour is saved, the swatch is hidden with INVISIBLE, which keeps its layout space.
     * An unparsable saved value leaves the swatch as it was.
     */
    private fun updateChatTextColorSwatch() {
        val hex = PreferenceManager.getChatTextColor(contactUsername)
        if (hex != null) {
            try {
                binding.viewChatTextColor.setBackgroundColor(Color.parseColor(hex))
                binding.viewChatTextColor.visibility = View.VISIBLE
            } catch (_: Exception) {}
        } else {
            binding.viewChatTextColor.visibility = View.INVISIBLE
        }
    }

    /**
     * Follows the same show/hide rule as the text colour swatch, but is driven by selectedBgColor
     * rather than by stored preferences.
     */
    private fun updateBgColorSwatch() {
        selectedBgColor?.let {
            try {
                binding.viewChatBgColor.setBackgroundColor(Color.parseColor(it))
                binding.viewChatBgColor.visibility = View.VISIBLE
            } catch (e: Exception) { /* invalid colour */ }
        } ?: run {
            binding.viewChatBgColor.visibility = View.INVISIBLE
        }
    }

    /**
     * Seeds the picker with the current choice, or a fallback equal to the first BG_COLORS value.
     * The picked colour is saved at once, without waiting for Save.
     */
    private fun showBgColorPicker() {
        val current = try { Color.parseColor(selectedBgColor ?: "#1C1A17") } catch (_: Exception) { 0xFF1C1A17.toInt() }
        HsvColorPickerDialog(this, current) { pickedColor ->
            val hex = "#%06X".format(0xFFFFFF and pickedColor)
            selectedBgColor = hex
            contactPrefs().edit().putString(KEY_CHAT_BG_COLOR, hex).apply()
            updateBgColorSwatch()
        }.show()
    }

    /**
     * Rebuilds the whole row on each call. removeAllViews comes first so taps don't stack
     * duplicate swatches, and each tap calls this again with the new colour so the highlight
     * stroke moves to it. Sizes are dp scaled by density, so 36 dp at density 2.0 gives 72 px. A
     * custom colour not in BUBBLE_COLORS leaves every preset unhighlighted.
     */
    private fun buildColorSwatches(selected: String) {
        val row = binding.containerBubbleColors
        row.removeAllViews()
        val dp      = resources.displayMetrics.density
        val sizePx  = (36 * dp).toInt()
        val marginPx = (6 * dp).toInt()
        val prefs   = contactPrefs()

        // Preset colour swatches
        BUBBLE_COLORS.forEach { hex ->
            val swatch = MaterialCardView(this).apply {
                // Half the side length turns the square card into a circle.
                radius = sizePx / 2f
                setCardBackgroundColor(Color.parseColor(hex))
                layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).also {
                    it.marginEnd = marginPx
                }
                isClickable  = true
                isFocusable  = true
                cardElevation = 2 * dp
                // Only the swatch whose string equals the selected one gets a stroke. The
                // comparison is exact, so letter case must match, and both the list and the
                // picker's format use uppercase.
                if (hex == selected) {
                    strokeWidth = (3 * dp).toInt()
                    strokeColor = 0xFFC9A84C.toInt()
                }
                setOnClickListener {
                    prefs.edit().putString(KEY_BUBBLE_COLOR, hex).apply()
                    // Also sync to global per-contact color
                    PreferenceManager.setContactBubbleColor(contactUsername, hex)
                    buildColorSwatches(hex)
                }
            }
            row.addView(swatch)
        }

        // Custom colour button
        val customBtn = MaterialCardView(this).apply {
            radius = sizePx / 2f
            layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).also {
                it.marginEnd = marginPx
            }
            isClickable  = true
            isFocusable  = true
            cardElevation = 2 * dp
        }
        val plusText = android.widget.TextView(this).apply {
            text = "＋"
            textSize = 16f
            gravity = android.view.Gravity.CENTER
            setTextColor(0xFFC9A84C.toInt())
        }
        customBtn.addView(plusText, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        customBtn.setOnClickListener {
            // Starts from the stored bubble colour, then from the selected argument. A parse
            // failure falls back to the same value as BUBBLE_COLORS[0].
            val current = try {
                Color.parseColor(prefs.getString(KEY_BUBBLE_COLOR, selected) ?: selected)
            } catch (_: Exception) { 0xFF2D3250.toInt() }
            HsvColorPickerDialog(this, current) { pickedColor ->
                val hex = "#%06X".format(0xFFFFFF and pickedColor)
                prefs.edit().putString(KEY_BUBBLE_COLOR, hex).apply()
                PreferenceManager.setContactBubbleColor(contactUsername, hex)
                buildColorSwatches(hex)
            }.show()
        }
        row.addView(customBtn)
    }

    /**
     * Decodes the saved file on every call. With no file, the stock gallery icon is shown.
     */
    private fun updateGroupChatHeadPreview() {
        val file = File(filesDir, "contact_pics/$contactUsername.jpg")
        if (file.exists()) {
            binding.ivGroupChatHeadPreview.setImageBitmap(
                android.graphics.BitmapFactory.decodeFile(file.absolutePath)
            )
        } else {
            binding.ivGroupChatHeadPreview.setImageResource(android.R.drawable.ic_menu_gallery)
        }
    }

    /**
     * One preferences file per contact, named from contactUsername. The companion helpers build
     * the same name, so they read what this screen writes.
     */
    private fun contactPrefs(): SharedPreferences =
        getSharedPreferences("chat_prefs_$contactUsername", Context.MODE_PRIVATE)

    /**
     * Runs on every return to the foreground, so accent, font and text colour settings are
     * reapplied to the whole view tree each time.
     */
    override fun onResume() {
        super.onResume()
        val root = binding.root
        AccentColorHelper.apply(root, PreferenceManager.accentColorInt())
        FontHelper.apply(root, PreferenceManager.getFontFamily())
        AccentColorHelper.applyTextColor(root, PreferenceManager.uiTextColorInt())
    }

    /**
     * Sends the toolbar up arrow through the back dispatcher so it behaves like Back. Returning
     * true marks the event handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    companion object {
        /**
         * Intent extra keys. The presence of EXTRA_GROUP_NAME also switches on the group chat-head
         * card.
         */
        const val EXTRA_CONTACT    = "contact_username"
        const val EXTRA_GROUP_NAME = "group_name"

        /**
         * Keys inside the per-contact preferences file, shared by the activity and the helpers
         * below.
         */
        const val KEY_NICKNAME     = "nickname"
        const val KEY_MUTED        = "muted"
        const val KEY_BUBBLE_COLOR = "bubble_color"
        const val KEY_CHAT_BG_COLOR = "chat_bg_color"
        const val KEY_FONT_FAMILY   = "font_family"

        /**
         * The group name is added only when it is not blank, so its absence is what marks a
         * non-group chat.
         */
        fun start(context: Context, contactUsername: String, groupName: String = "") {
            context.startActivity(
                Intent(context, ChatSettingsActivity::class.java).apply {
                    putExtra(EXTRA_CONTACT, contactUsername)
                    if (groupName.isNotBlank()) putExtra(EXTRA_GROUP_NAME, groupName)
                }
            )
        }

        /**
         * Returns null when no bubble colour has been stored for the contact, unlike onCreate,
         * which falls back to the first preset.
         */
        fun getBubbleColor(context: Context, contactUsername: String): String? =
            context.getSharedPreferences("chat_prefs_$contactUsername", Context.MODE_PRIVATE)
                .getString(KEY_BUBBLE_COLOR, null)

        fun isMuted(context: Context, contactUsername: String): Boolean =
            context.getSharedPreferences("chat_prefs_$contactUsername", Context.MODE_PRIVATE)
                .getBoolean(KEY_MUTED, false)

        /** Returns the effective nickname — checks PreferenceManager first, migrates legacy key. */
        fun getNickname(context: Context, contactUsername: String): String {
            // Primary: global store
            val global = PreferenceManager.getNickname(contactUsername)
            // A non-blank global nickname wins. Otherwise a non-blank legacy value is copied into
            // the global store when read, so later calls return from this first check.
            if (global.isNotBlank()) return global
            // Migrate from legacy per-contact prefs
            val legacy = context.getSharedPreferences("chat_prefs_$contactUsername", Context.MODE_PRIVATE)
                .getString(KEY_NICKNAME, "") ?: ""
            if (legacy.isNotBlank()) {
                PreferenceManager.setNickname(contactUsername, legacy)
                return legacy
            }
            return ""
        }

        fun displayNameFor(context: Context, contactUsername: String): String =
            PreferenceManager.displayNameFor(contactUsername)

        fun getChatBgColor(context: Context, contactUsername: String): String? =
            context.getSharedPreferences("chat_prefs_$contactUsername", Context.MODE_PRIVATE)
                .getString(KEY_CHAT_BG_COLOR, null)

        /**
         * Null removes the key rather than storing a value, the same way the reset button clears
         * it.
         */
        fun setChatBgColor(context: Context, contactUsername: String, color: String?) {
            val prefs = context.getSharedPreferences("chat_prefs_$contactUsername", Context.MODE_PRIVATE)
            if (color == null) prefs.edit().remove(KEY_CHAT_BG_COLOR).apply()
            else prefs.edit().putString(KEY_CHAT_BG_COLOR, color).apply()
        }

        /**
         * Null means the app font, which is what the picker's Default row leaves behind.
         */
        fun getFontFamily(context: Context, contactUsername: String): String? =
            context.getSharedPreferences("chat_prefs_$contactUsername", Context.MODE_PRIVATE)
                .getString(KEY_FONT_FAMILY, null)
    }
}
