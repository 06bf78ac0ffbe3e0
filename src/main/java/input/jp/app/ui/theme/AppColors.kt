package input.jp.app.ui.theme

import androidx.compose.ui.graphics.Color

// Colours shared by the app's screens. They sit in their own package and are imported by name,
// since ErpBindScreen keeps private colours of the same names.
val Blue = Color(0xFF1A73E8)
val TextDark = Color(0xFF1F1F1F)
val TextGray = Color(0xFF8A8F99)
val TextLight = Color(0xFFB8BCC4)
val PageBg = Color(0xFFF5F6F8)
