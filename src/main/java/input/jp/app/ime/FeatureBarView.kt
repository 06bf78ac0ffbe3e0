/*
 * Lays out five equal-width tappable columns: two with text badges, three with drawable icons,
 * each with a label below. Each column's views are stored in itemViews under its Item, and
 * applyColors walks that map to paint the selected item blue and all others gray. Assigning
 * selectedItem is the only way to change colors. The click handlers passed in are called as they
 * are and do not change the selection themselves.
 */
package input.jp.app.ime

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import input.jp.app.R

/**
 * Feature bar: VIN / OE / 识别车架号 / 快捷回复 / 设置.
 * The item in [selectedItem] renders blue, the rest gray.
 */
class FeatureBarView(
    context: Context,
    onVinQuery: () -> Unit,
    onOeQuery: () -> Unit,
    onVinOcr: () -> Unit,
    onQuickReply: () -> Unit,
    onSettings: () -> Unit,
) : LinearLayout(context) {

    /**
     * Keys into itemViews. init adds exactly one column per value.
     */
    enum class Item { VIN, OE, OCR, REPLY, SETTINGS }

    /**
     * For the columns built in init, a badge column has icon null and an icon column has badge
     * null.
     */
    private class ItemViews(
        val badge: TextView?,
        val icon: ImageView?,
        val label: TextView,
    )

    /** Changing it recolors every item. */
    var selectedItem: Item? = null
        set(value) {
            // A null value leaves every item gray.
            field = value
            applyColors()
        }

    private val blue = Color.parseColor("#1A73E8")
    private val gray = Color.parseColor("#3C4043")

    /**
     * HashMap iteration order need not match column order. Only the coloring walks this map.
     */
    private val itemViews = HashMap<Item, ItemViews>()

    init {
        orientation = HORIZONTAL
        setBackgroundColor(Color.WHITE)

        addBadgeItem(Item.VIN, "VIN", "VIN 查询", onVinQuery)
        addBadgeItem(Item.OE, "OE", "OE 号查询", onOeQuery)
        addIconItem(Item.OCR, R.drawable.ic_scan, "识别车架号", onVinOcr)
        addIconItem(Item.REPLY, R.drawable.ic_bubble, "快捷回复", onQuickReply)
        addIconItem(Item.SETTINGS, R.drawable.ic_gear, "设置", onSettings)
        // The property starts as null without calling its setter, so colors are applied here once
        // every column exists.
        applyColors()
    }

    private fun dp(v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()

    /**
     * Badges switch both text color and background drawable, while labels change text color only.
     */
    private fun applyColors() {
        itemViews.forEach { (item, v) ->
            val isSel = item == selectedItem
            val color = if (isSel) blue else gray
            v.label.setTextColor(color)
            v.badge?.let {
                it.setTextColor(color)
                it.setBackgroundResource(if (isSel) R.drawable.bg_badge_blue else R.drawable.bg_badge_gray)
            }
            // Icons are tinted blue when selected; otherwise the tint is cleared.
            v.icon?.apply {
                if (isSel) setColorFilter(blue) else clearColorFilter()
            }
        }
    }

    private fun addBadgeItem(item: Item, badge: String, label: String, onClick: () -> Unit) {
        val badgeView = TextView(context).apply {
            text = badge
            textSize = 11f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            // Badges use a fixed 34×24 dp box.
            layoutParams = LayoutParams(dp(34f), dp(24f))
        }
        addItem(item, label, onClick, badgeView, ItemViews(badge = badgeView, icon = null, label = labelView(label)))
    }

    private fun addIconItem(item: Item, iconRes: Int, label: String, onClick: () -> Unit) {
        val iconView = ImageView(context).apply {
            setImageResource(iconRes)
            // Icons use a fixed 24×24 dp box.
            layoutParams = LayoutParams(dp(24f), dp(24f))
        }
        addItem(item, label, onClick, iconView, ItemViews(badge = null, icon = iconView, label = labelView(label)))
    }

    private fun labelView(label: String) = TextView(context).apply {
        text = label
        textSize = 11f
        gravity = Gravity.CENTER
        // The 3 dp top padding separates the label from the badge or icon above it.
        setPadding(0, dp(3f), 0, 0)
    }

    private fun addItem(
        item: Item,
        label: String,
        onClick: () -> Unit,
        iconView: View,
        views: ItemViews,
    ) {
        // The whole column is the tap target, so the badge, icon and label all trigger onClick.
        val col = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            isClickable = true
            setOnClickListener { onClick() }
            addView(iconView)
            addView(views.label)
        }
        // Stores the views under the Item key, so a second call for the same Item would replace
        // the entry and leave the earlier column's views outside the map.
        itemViews[item] = views
        // Equal-width cells spanning the full bar width.
        addView(col, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
    }
}
