/*
 * Shows a bottom sheet with one tab per emoji category above an 8-column grid, plus a close button
 * that dismisses it. Selecting a tab replaces the grid's adapter with one built from that
 * category's emojis. Tapping a cell vibrates and passes the cell's text to the callback given at
 * construction. The tab listener is registered only after all tabs are added, so the first
 * category is shown by a direct call instead.
 */
package com.ralvavex.app.ui.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvavex.app.R
import com.ralvavex.app.util.HapticUtil
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout

/**
 * Categorized emoji picker bottom sheet.
 * Shows a category tab strip and a grid of emojis. Tapping an emoji fires
 * [onEmojiPicked] with the emoji string.
 */
class EmojiPickerBottomSheet(
    private val onEmojiPicked: (String) -> Unit
) : BottomSheetDialogFragment() {

    private var selectedCategory: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.bottom_sheet_emoji_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tabs = view.findViewById<TabLayout>(R.id.tabsEmojiCategories)
        val grid = view.findViewById<RecyclerView>(R.id.rvEmojiGrid)
        val btnClose = view.findViewById<ImageButton>(R.id.btnCloseEmojiPicker)
        btnClose.setOnClickListener { dismiss() }
        // Eight emoji cells per row; each cell's size is fixed by the adapter below.
        grid.layoutManager = GridLayoutManager(requireContext(), 8)

        // Build tabs from categories
        EmojiData.CATEGORIES.forEach { category ->
            tabs.addTab(tabs.newTab().setText(category.icon))
        }

        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tabs were added in the same order as EmojiData.CATEGORIES, so the tab position
                // is also the category index.
                showCategory(grid, tab.position)
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Show first category by default
        showCategory(grid, 0)
    }

    /**
     * Builds a fresh adapter on every switch instead of updating the old one; index must be a
     * valid position in CATEGORIES.
     */
    private fun showCategory(grid: RecyclerView, index: Int) {
        selectedCategory = index
        val cat = EmojiData.CATEGORIES[index]
        grid.adapter = EmojiGridAdapter(cat.emojis, onEmojiPicked)
    }

    private class EmojiGridAdapter(
        private val emojis: List<String>,
        private val onClick: (String) -> Unit
    ) : RecyclerView.Adapter<EmojiGridAdapter.VH>() {
        inner class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)
        /**
         * Cells are plain TextViews built in code, with no layout file.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val tv = TextView(parent.context)
            tv.textSize = 26f
            tv.gravity = android.view.Gravity.CENTER
            /**
             * Converts 44dp to pixels for a square cell; at density 2.0 this gives 88 by 88
             * pixels.
             */
            val cellSize = (44 * parent.context.resources.displayMetrics.density).toInt()
            tv.layoutParams = RecyclerView.LayoutParams(cellSize, cellSize)
            val vh = VH(tv)
            /**
             * Set once per holder and reads the text when clicked, so a recycled cell reports the
             * emoji bound to it last.
             */
            tv.setOnClickListener {
                HapticUtil.vibrate(it.context)
                onClick(tv.text.toString())
            }
            return vh
        }
        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.tv.text = emojis[position]
        }
        override fun getItemCount(): Int = emojis.size
    }
}
