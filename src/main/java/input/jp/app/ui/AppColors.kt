package input.jp.app.ui

import androidx.compose.ui.graphics.Color

// Colours shared by the app's screens (the values the screens already use).
internal val Blue = Color(0xFF1A73E8)
internal val TextDark = Color(0xFF1F1F1F)
internal val TextGray = Color(0xFF8A8F99)
internal val TextLight = Color(0xFFB8BCC4)
internal val PageBg = Color(0xFFF5F6F8)

/** 页面背景 */
internal val ExpressiveBg = PageBg

// Query screens
internal val QGreen = Color(0xFF34A853)
internal val QBlue = Color(0xFF1A73E8)
internal val QPageBg = Color(0xFFF5F6F8)
internal val QTextDark = Color(0xFF1F1F1F)
internal val QTextGray = Color(0xFF8A8F99)
