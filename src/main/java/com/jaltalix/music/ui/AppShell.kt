/*
 * Builds the app's root TV screen: a dark full-screen box holding a navigation host for the
 * Discover, Library, Search, Now Playing, Settings and Collection routes, with a top tab bar laid
 * over it. Player and navigation view models are created once here and passed into the routes,
 * while effects started on first composition restore player state, forward navigation requests,
 * show toasts and poll for updates. The current back stack entry drives which tab is highlighted,
 * whether the nav bar and its top inset appear, and which back handler is active. Helper
 * extensions on the nav controller put tab switches, collection pushes and the player route on one
 * shared back-stack policy.
 */
package com.jaltalix.music.ui

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text
import com.jaltalix.music.BuildConfig
import com.jaltalix.music.data.model.Album
import com.jaltalix.music.ui.components.TopNavBar
import com.jaltalix.music.ui.navigation.LocalNavBarFocus
import com.jaltalix.music.ui.navigation.LocalNavBarHasFocus
import com.jaltalix.music.ui.navigation.Screen
import com.jaltalix.music.ui.navigation.TopNavTab
import com.jaltalix.music.ui.viewmodel.NavigationViewModel
import com.jaltalix.music.ui.viewmodel.PlayerViewModel
import com.jaltalix.music.util.UpdateChecker
import com.jaltalix.music.util.UpdatePreferences
import com.jaltalix.music.util.UpdateResult
import java.net.URLDecoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Composable
fun AppShell(modifier: Modifier = Modifier) {
    // The controller, both view models and the focus requesters are created outside the NavHost,
    // so one instance of each is shared by every route it is passed to.
    val navController = rememberNavController()
    // The highlighted tab; set by the tab routes themselves, so a pushed Collection keeps the origin tab.
    var selectedTab by remember { mutableStateOf(TopNavTab.Discover) }
    val playerVm = hiltViewModel<PlayerViewModel>()
    val navVm = hiltViewModel<NavigationViewModel>()
    val entry by navController.currentBackStackEntryAsState()
    // Before the first back stack entry exists the route counts as Discover, so the exit-dialog
    // back handler is the active one from the start.
    val currentRoute = entry?.destination?.route ?: Screen.Discover.route
    val isOnNowPlaying = currentRoute == Screen.NowPlaying.route
    // Written on every recomposition, so the view model always sees whether the full player is the
    // current route.
    navVm.isOnNowPlaying = isOnNowPlaying
    LaunchedEffect(Unit) { playerVm.restoreState() }
    LaunchedEffect(Unit) {
        // Each value of goToNowPlaying goes to NowPlayingNavCollector together with the view model
        // and controller; the collection lasts as long as AppShell stays composed.
        navVm.goToNowPlaying.collect(NowPlayingNavCollector(navVm, navController))
    }
    // Switches to the Search tab when a search keyword is set.
    LaunchedEffect(Unit) {
        navVm.searchKeyword.collect(SearchKeywordCollector(navVm, navController))
    }
    // Player errors and navigation messages surface as toasts.
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        // Long toasts for player messages and short ones for navigation messages; both use the
        // context captured above.
        playerVm.toasts.collect { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }
    LaunchedEffect(Unit) {
        navVm.messages.collect { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }
    // Remembering the mapped flow per view model keeps it from being rebuilt on recomposition, and
    // distinctUntilChanged stops the nav bar from updating unless the NavBarInfo derived from the
    // state actually changes; until the first value arrives it shows not playing with no title.
    val navBarInfo by remember(playerVm) {
        playerVm.state
            .map { it.toNavBarInfo() }
            .distinctUntilChanged()
    }.collectAsState(initial = NavBarInfo(false, null))
    // Checks for a newer release every three hours; the result marks the nav bar.
    var updateAvailable by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        while (true) {
            // A failed check leaves updateAvailable at its last value. A newer result whose tag,
            // for example "v1.4.0", trims to "1.4.0" and equals VERSION_NAME is still treated as
            // no update.
            UpdateChecker.check(
                UpdatePreferences.betaEnabled(context),
                UpdatePreferences.githubProxy(context),
            ).onSuccess { result ->
                updateAvailable = result is UpdateResult.Newer &&
                    result.info.version.trimStart('v', 'V') != BuildConfig.VERSION_NAME
            }
            delay(10_800_000L)
        }
    }
    // Backing out of the Discover root asks for confirmation instead of leaving the app.
    var showExitDialog by remember { mutableStateOf(false) }
    val navBarFocus = remember { FocusRequester() }
    val nowPlayingPlayFocus = remember { FocusRequester() }
    val navBarHasFocus = remember { mutableStateOf(false) }

    // The Box stacks the Column and the TopNavBar; the bar is composed after the Column, so it
    // draws on top of the reserved inset.
    Box(modifier = modifier.fillMaxSize().background(Color(0xFF08080A)), contentAlignment = Alignment.TopStart) {
    CompositionLocalProvider(LocalNavBarFocus provides navBarFocus, LocalNavBarHasFocus provides navBarHasFocus) {
        // A top slot (0 on the full player, else the nav bar height) above the NavHost filling the rest.
        val topInset = if (isOnNowPlaying) 0.dp else 56.dp
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Spacer(Modifier.height(topInset))
            Box(Modifier.weight(1f)) {
                NavHost(navController = navController, startDestination = Screen.Discover.route) {
                    composable(Screen.Discover.route) {
                        // Each tab route sets selectedTab when it enters composition; Collection
                        // and Now Playing do not, so the highlight stays on the tab they were
                        // reached from.
                        LaunchedEffect(Unit) { selectedTab = TopNavTab.Discover }
                        DiscoverRoute(onOpenAlbum = { album -> navController.openCollection(album) })
                    }
                    composable(Screen.Library.route) {
                        LaunchedEffect(Unit) { selectedTab = TopNavTab.Library }
                        LibraryRoute(playerVm)
                    }
                    composable(Screen.Search.route) {
                        LaunchedEffect(Unit) { selectedTab = TopNavTab.Search }
                        SearchRoute(playerVm)
                    }
                    composable(Screen.NowPlaying.route) { NowPlayingRoute(playerVm, navVm, nowPlayingPlayFocus) }
                    composable(Screen.Settings.route) {
                        LaunchedEffect(Unit) { selectedTab = TopNavTab.Settings }
                        SettingsRoute(playerVm)
                    }
                    composable(
                        route = Screen.Collection.route,
                        arguments = listOf(
                            navArgument("collectionId") { type = NavType.StringType },
                            navArgument("title") { type = NavType.StringType },
                            navArgument("artwork") { type = NavType.StringType },
                        ),
                    ) { backStackEntry ->
                        CollectionRoute(
                            collectionId = backStackEntry.decode("collectionId"),
                            title = backStackEntry.decode("title"),
                            artwork = backStackEntry.decode("artwork"),
                            playerVm = playerVm,
                        )
                    }
                }
            }
        }

            // On the full player the bar is removed and the inset is 0, so the player takes the
            // whole screen.
            if (!isOnNowPlaying) {
                TopNavBar(
                    selected = selectedTab,
                    onSelect = { tab -> navController.navigateTab(tab) },
                    isPlaying = navBarInfo.isPlaying,
                    nowPlayingTitle = navBarInfo.currentSongTitle,
                    updateAvailable = updateAvailable,
                    beatAnalyzer = playerVm.beatAnalyzer,
                    upEntryFocus = navBarFocus,
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            }

            // Back on Discover opens the exit dialog; on other routes it returns to Discover.
            // While the dialog is shown these are off, so back dismisses the dialog.
            BackHandler(!showExitDialog && currentRoute == Screen.Discover.route) {
                // The three handler conditions exclude one another: Discover, any route other than
                // Discover or Now Playing, and Now Playing. Only one is ever enabled, and none
                // while the dialog is open.
                showExitDialog = true
            }
            BackHandler(!showExitDialog && currentRoute != Screen.Discover.route && !isOnNowPlaying) {
                // Popping Discover inclusively and then pushing it as single top leaves a back
                // stack holding only a fresh Discover, whatever was stacked before.
                navController.navigate(Screen.Discover.route) {
                    popUpTo(Screen.Discover.route) { inclusive = true }
                    launchSingleTop = true
                }
            }
            // On the full player, back collapses to Discover.
            BackHandler(!showExitDialog && isOnNowPlaying) {
                navController.navigate(Screen.Discover.route) {
                    popUpTo(Screen.Discover.route) { inclusive = true }
                    launchSingleTop = true
                }
            }
            if (showExitDialog) {
                ExitDialog(
                    onDismiss = { showExitDialog = false },
                    onExit = {
                        showExitDialog = false
                        (context as? Activity)?.moveTaskToBack(true)
                    },
                )
            }
    }
    }
}

/**
 * Confirmation shown when back is pressed at the Discover root: exit moves the app to the
 * background, cancel dismisses the dialog.
 */
@Composable
private fun ExitDialog(onDismiss: () -> Unit, onExit: () -> Unit) {
    // Back presses and taps outside the dialog reach onDismissRequest and so behave like the
    // cancel button.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            colors = SurfaceDefaults.colors(containerColor = Color(0xFF1C1C22)),
        ) {
            Column(modifier = Modifier.padding(24.dp)) {
                TextButton(label = "退出应用", filled = true, onClick = onExit)
                Spacer(Modifier.height(10.dp))
                TextButton(label = "取消", filled = false, onClick = onDismiss)
            }
        }
    }
}

/** Full-width labeled button, filled or dim. */
@Composable
private fun TextButton(label: String, filled: Boolean, onClick: () -> Unit) {
    // A TV Surface with onClick is focusable by D-pad; the container color switches to its focused
    // variant while it holds focus.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (filled) Color(0xFFFA233B) else Color(0xFF2C2C2E),
            focusedContainerColor = if (filled) Color(0xFFFF3B30) else Color.White,
        ),
    ) {
        Text(
            text = label,
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 11.dp),
        )
    }
}

/** Reads a URL-encoded navigation argument, decoded and trimmed; empty when missing. */
private fun NavBackStackEntry.decode(key: String): String =
    arguments?.getString(key)?.let { URLDecoder.decode(it, "UTF-8") }?.trim() ?: ""

private fun NavHostController.openCollection(album: Album) {
    // A missing artwork URL is passed to the route builder as an empty string; the Collection
    // route then reads all three values back through decode.
    navigate(Screen.Collection.route(album.id, album.title, album.artworkUrl ?: "")) { launchSingleTop = true }
}

// Switches tabs with the standard save/restore of the back stack.
internal fun NavHostController.navigateTab(tab: TopNavTab) {
    // The when is an expression, so it must cover every TopNavTab value; adding a tab will not
    // compile until a route is mapped here.
    val target = when (tab) {
        TopNavTab.Discover -> Screen.Discover.route
        TopNavTab.Library -> Screen.Library.route
        TopNavTab.Search -> Screen.Search.route
        TopNavTab.Settings -> Screen.Settings.route
        TopNavTab.NowPlaying -> Screen.NowPlaying.route
    }
    navigate(target) {
        // Popping to the start destination with saveState stores the leaving tab's stack, and
        // restoreState brings a tab's saved stack back. A Collection opened from Discover
        // reappears when Discover is chosen again.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

internal fun NavHostController.navigateToNowPlaying() {
    // Uses the same save, restore and single-top options as navigateTab, so reaching the player
    // this way keeps the other tabs' saved stacks.
    navigate(Screen.NowPlaying.route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
