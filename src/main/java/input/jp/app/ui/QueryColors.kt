package input.jp.app.ui

import androidx.compose.ui.graphics.Color

// Colours of the query screens.
internal val QGreen = Color(0xFF34A853)
internal val QBlue = Color(0xFF1A73E8)
internal val QPageBg = Color(0xFFF5F6F8)
internal val QTextDark = Color(0xFF1F1F1F)
internal val QTextGray = Color(0xFF8A8F99)
