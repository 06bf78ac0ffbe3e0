/*
 * Builds the app's bottom navigation bar from a fixed, ordered list of tabs, each with a label and
 * a filled and outlined icon. MainNavBar draws one item per tab, shows the filled icon only for
 * the index in selected, and reports clicks by index. The caller owns the selection and must pass
 * the new index back for the highlight to move.
 */
package input.jp.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class MainNavTab(
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
)

/**
 * List order defines the indices used by selected and onSelect. A selected value outside 0..4
 * highlights no tab.
 */
private val mainNavTabs = listOf(
    MainNavTab("首页", Icons.Filled.Home, Icons.Outlined.Home),
    MainNavTab("VIN查询", Icons.Filled.Search, Icons.Outlined.Search),
    MainNavTab("OE查询", Icons.Filled.Build, Icons.Outlined.Build),
    MainNavTab("快捷短语", Icons.AutoMirrored.Filled.List, Icons.AutoMirrored.Outlined.List),
    MainNavTab("我的", Icons.Filled.Person, Icons.Outlined.Person),
)

/** 底部导航栏，selected 为 mainNavTabs 的下标 */
@Composable
internal fun MainNavBar(selected: Int, onSelect: (Int) -> Unit) {
    NavigationBar(containerColor = Color.White) {
        mainNavTabs.forEachIndexed { i, tab ->
            NavigationBarItem(
                selected = selected == i,
                onClick = { onSelect(i) },
                icon = { Icon(if (selected == i) tab.selectedIcon else tab.unselectedIcon, contentDescription = null) },
                label = { Text(tab.label) },
            )
        }
    }
}
