package input.jp.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One bottom-navigation tab. It holds its label and the icon for each selection state.
 */
private data class MainNavTab(
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
)
