/*
 * Builds the app's Compose UI: a themed surface with a scaffold holding a top bar, a bottom
 * navigation bar and a NavHost that switches between the call, dispatch, thread list, settings and
 * thread detail screens. Every screen gets the one OpenbaseContainer passed into OpenbaseApp and
 * collects flows from it, so it recomposes whenever the call coordinator, a view model or the
 * stored settings emit. Tab clicks go through the nav controller with single-top, saved and
 * restored state. Thread cards on the dispatch and thread list screens open the detail route with
 * the thread id appended. List screens start live updates when they enter composition and stop
 * them when they leave it.
 */
package com.solsavia.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

import com.solsavia.android.OpenbaseContainer
import com.solsavia.android.R
import com.solsavia.android.call.OpenbaseCallPhase
import com.solsavia.android.settings.OpenbaseSettings
import com.solsavia.android.threads.CodingThread
import com.solsavia.android.threads.ThreadDetailViewModel
import com.solsavia.android.threads.ThreadsViewModel

/**
 * Root composable: applies the default MaterialTheme and a full-size Surface, so every screen
 * inherits the theme's background, colors and typography. The permission callback is passed
 * unchanged down to the call screen, which is the only screen that uses it.
 */
@Composable
fun OpenbaseApp(
    container: OpenbaseContainer,
    requestCallPermissions: () -> Unit,
) {
    MaterialTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
        ) {
            AuthenticatedApp(
                container = container,
                requestCallPermissions = requestCallPermissions,
            )
        }
    }
}

/**
 * Owns the nav controller for the session. The scaffold's content padding goes to the NavHost, so
 * no screen is drawn under the top bar or the bottom bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AuthenticatedApp(
    container: OpenbaseContainer,
    requestCallPermissions: () -> Unit,
) {
    val navController = rememberNavController()
    // The bar shows one item per tab destination, in declaration order; ThreadDetail is no tab.
    val destinations = Destination.entries - Destination.ThreadDetail
    // Observed, so the bar's selection follows every navigation.
    val currentEntry by navController.currentBackStackEntryAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
            )
        },
        bottomBar = {
            NavigationBar {
                // An item counts as selected when any destination in the current entry's hierarchy
                // has this tab's route. A thread detail's route has the thread id appended, so it
                // matches none of the tab routes.
                destinations.forEach { destination ->
                    NavigationBarItem(
                        selected = currentEntry?.destination?.hierarchy?.any { it.route == destination.route } == true,
                        onClick = {
                            navController.navigate(destination.route) {
                                // If the tapped tab is already on top, a second copy of it is not
                                // pushed.
                                launchSingleTop = true
                                // Brings back the back stack this tab had when another tab was
                                // chosen, for example a thread detail opened from Threads.
                                restoreState = true
                                // Pops everything above the start destination (Call) before
                                // navigating. The stack therefore never grows with tab switches,
                                // and Back from any tab returns to Call.
                                popUpTo(navController.graph.findStartDestination().id) {
                                    // Keeps the popped entries' state so that restoreState on a
                                    // later tap can restore them.
                                    saveState = true
                                }
                            }
                        },
                        label = { Text(destination.label) },
                        icon = {},
                    )
                }
            }
        },
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = Destination.Call.route,
            modifier = Modifier.padding(padding),
        ) {
            // Call is the start destination, so it is the first screen shown and the root of the
            // back stack.
            composable(Destination.Call.route) {
                CallScreen(
                    container = container,
                    requestCallPermissions = requestCallPermissions,
                )
            }
            // Both list screens build the detail route as the ThreadDetail route plus "/" plus the
            // id, which matches the "{threadId}" pattern declared below.
            composable(Destination.Dispatch.route) {
                DispatchScreen(
                    container = container,
                    openThread = { threadId ->
                        navController.navigate("${Destination.ThreadDetail.route}/$threadId")
                    },
                )
            }
            composable(Destination.Threads.route) {
                ThreadsScreen(
                    container = container,
                    openThread = { threadId ->
                        navController.navigate("${Destination.ThreadDetail.route}/$threadId")
                    },
                )
            }
            composable(Destination.Settings.route) {
                SettingsScreen(container = container)
            }
            // The threadId argument is read as a string. orEmpty turns a missing argument into "",
            // so the detail screen always gets a non-null id.
            composable(
                route = Destination.ThreadDetail.route + "/{threadId}",
                arguments = listOf(navArgument("threadId") { type = NavType.StringType }),
            ) { entry ->
                ThreadDetailScreen(
                    container = container,
                    threadId = entry.arguments?.getString("threadId").orEmpty(),
                )
            }
        }
    }
}

@Composable
private fun CallScreen(
    container: OpenbaseContainer,
    requestCallPermissions: () -> Unit,
) {
    // collectAsState is called without an initial value, so state is a StateFlow. The screen
    // always has a current value and recomposes on each emission.
    val state by container.callCoordinator.state.collectAsState()

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            text = "Call",
            style = MaterialTheme.typography.headlineMedium,
        )
        // The phase is shown through its string form.
        Text(text = "State: ${state.phase}")
        // The room line and the error line appear only when their values are non-null.
        state.roomName?.let { roomName ->
            Text(text = "Room: $roomName")
        }
        state.error?.let { error ->
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Permissions are requested first; the call starts from their answer (MainActivity),
            // never before it. The button is disabled while a call is active, so a second tap
            // cannot start another one.
            Button(
                onClick = {
                    requestCallPermissions()
                },
                enabled = !state.hasActiveCall,
            ) {
                Text("Start Call")
            }
            // End Call uses the opposite condition to Start Call, so exactly one of the two
            // buttons is enabled at any time.
            OutlinedButton(
                onClick = { container.callCoordinator.endCall() },
                enabled = state.hasActiveCall,
            ) {
                Text("End Call")
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Mute is enabled only in the Connected phase, which is narrower than hasActiveCall. A
            // tap sends the inverse of the current mute flag, and the label names the action the
            // tap performs.
            OutlinedButton(
                onClick = { container.callCoordinator.setMuted(!state.isMuted) },
                enabled = state.phase == OpenbaseCallPhase.Connected,
            ) {
                Text(if (state.isMuted) "Unmute" else "Mute")
            }
            OutlinedButton(
                onClick = { container.callCoordinator.setSpeakerEnabled(!state.isSpeakerEnabled) },
                enabled = state.hasActiveCall,
            ) {
                // The label names the audio route a tap switches to, so "Earpiece" shows while the
                // speaker is on.
                Text(if (state.isSpeakerEnabled) "Earpiece" else "Speaker")
            }
        }
    }
}

@Composable
private fun DispatchScreen(
    container: OpenbaseContainer,
    openThread: (String) -> Unit,
) {
    // The view model is built directly and held by remember without a key. A new instance is
    // therefore made each time this destination enters composition, for example after a tab
    // switch, and it is dropped when the destination leaves. The second constructor argument is
    // passed only here.
    val viewModel = remember {
        ThreadsViewModel(container.threadsRepository, 100)
    }
    val state by viewModel.state.collectAsState()

    // With a Unit key, this runs once per entry into composition.
    LaunchedEffect(Unit) {
        viewModel.startLiveUpdates()
    }

    // Paired with the effect above, live updates run only while this screen is in composition.
    DisposableEffect(Unit) {
        onDispose { viewModel.stopLiveUpdates() }
    }

    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = "Dispatch",
            style = MaterialTheme.typography.headlineMedium,
        )
        // Copied into a local val so Kotlin can smart-cast it to non-null. A property read through
        // the state delegate cannot be smart-cast.
        val thread = state.dispatchThread
        if (thread != null) {
            ThreadCard(thread = thread, onClick = { openThread(thread.threadId) })
        } else {
            // The wording depends on whether loading is still in progress. For example, isLoading
            // = false with no dispatch thread gives "No dispatch chat is available."
            Text(
                if (state.isLoading) {
                    "Looking for dispatch chat..."
                } else {
                    "No dispatch chat is available."
                },
            )
        }
    }
}

@Composable
private fun ThreadsScreen(
    container: OpenbaseContainer,
    openThread: (String) -> Unit,
) {
    // Built with the constructor's other arguments left at their defaults. The lifecycle is the
    // same as on the dispatch screen: created on entry and dropped on leave.
    val viewModel = remember {
        ThreadsViewModel(container.threadsRepository)
    }
    val state by viewModel.state.collectAsState()

    LaunchedEffect(Unit) {
        viewModel.startLiveUpdates()
    }

    DisposableEffect(Unit) {
        onDispose { viewModel.stopLiveUpdates() }
    }

    LazyColumn(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A single header item holds the title, the error or loading line and the status line, so
        // they scroll along with the list.
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.threads_title),
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.weight(1f),
                )
            }
            when {
                // Only the first matching branch shows. An error hides the loading text.
                state.error != null -> Text(
                    text = state.error.orEmpty(),
                    color = MaterialTheme.colorScheme.error,
                )
                state.isLoading -> Text(
                    text = stringResource(R.string.threads_loading_subtitle),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The status line is shown whether or not there is an error or loading is in progress.
            Text(state.statusText, style = MaterialTheme.typography.labelMedium)
        }
        // Rows are keyed by threadId, so each row keeps its identity when sorting reorders the
        // list. A LazyColumn does not accept duplicate keys, so thread ids must be unique in
        // sortedThreads.
        items(state.sortedThreads, key = { it.threadId }) { thread ->
            ThreadCard(thread = thread, onClick = { openThread(thread.threadId) })
        }
    }
}

@Composable
private fun ThreadCard(
    thread: CodingThread,
    onClick: () -> Unit,
) {
    // The whole card is the click target, and it opens the thread through the caller's onClick.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(thread.label, fontWeight = FontWeight.SemiBold)
            Text(thread.projectLabel, style = MaterialTheme.typography.bodySmall)
            Text(thread.statusText, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
private fun ThreadDetailScreen(
    container: OpenbaseContainer,
    threadId: String,
) {
    // The view model is keyed on threadId, so opening a different thread creates a new one for
    // that thread.
    val viewModel = remember(threadId) {
        ThreadDetailViewModel(container.threadsRepository, threadId)
    }
    val state by viewModel.state.collectAsState()
    // The prompt draft uses plain remember, not rememberSaveable, so it is lost when the screen
    // leaves composition.
    var prompt by remember { mutableStateOf("") }

    LazyColumn(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = state.thread?.label ?: stringResource(R.string.threads_detail_title),
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.weight(1f),
                )
            }
            if (state.isLoading) {
                Text(stringResource(R.string.threads_detail_loading))
            }
            state.error?.let { error ->
                Text(error, color = MaterialTheme.colorScheme.error)
            }
            Text(state.statusText, style = MaterialTheme.typography.labelMedium)
        }
        // The current-turn card is emitted only when the thread is loaded and has a current turn.
        // Interrupt calls the view model, which decides what to interrupt.
        state.thread?.currentTurn?.let { turn ->
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text("Current turn", fontWeight = FontWeight.SemiBold)
                        Text(turn.turnId, style = MaterialTheme.typography.bodySmall)
                        Text(turn.status, style = MaterialTheme.typography.labelMedium)
                        turn.accumulatedOutput?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        turn.accumulatedStderr?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                        }
                        // A method reference to the view model, so the click calls it with no
                        // arguments.
                        TextButton(onClick = viewModel::interruptTurn) {
                            Text("Interrupt")
                        }
                    }
                }
            }
        }
        // Past turns are keyed by turnId. The list is empty while the thread is null.
        items(
            items = state.thread?.turnHistory.orEmpty(),
            key = { it.turnId },
        ) { turn ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(turn.turnId, fontWeight = FontWeight.SemiBold)
                    Text(turn.status, style = MaterialTheme.typography.labelMedium)
                    Text(turn.displayPrompt, style = MaterialTheme.typography.bodySmall)
                    turn.accumulatedOutput?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = prompt,
                    onValueChange = { prompt = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(stringResource(R.string.threads_prompt_placeholder)) },
                )
                // Send is enabled only when the prompt has non-whitespace text. The untrimmed text
                // is what gets sent. The field is cleared as soon as startTurn returns.
                Button(
                    onClick = {
                        viewModel.startTurn(prompt)
                        prompt = ""
                    },
                    enabled = prompt.trim().isNotEmpty(),
                ) {
                    Text(stringResource(R.string.threads_prompt_send))
                }
            }
        }
    }
}

@Composable
private fun SettingsScreen(container: OpenbaseContainer) {
    val scope = rememberCoroutineScope()
    // settings is a plain Flow, so the default OpenbaseSettings() is shown until the repository
    // emits its first value.
    val settings by container.settingsRepository.settings.collectAsState(initial = OpenbaseSettings())
    // Keyed on the stored host. When the saved value changes, the field resets to it and any
    // unsaved edit is discarded. Typing alone does not change the key.
    var backendHost by remember(settings.backendHost) { mutableStateOf(settings.backendHost) }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(16.dp),
    ) {
        Text(
            text = "Settings",
            style = MaterialTheme.typography.headlineMedium,
        )
        OutlinedTextField(
            value = backendHost,
            onValueChange = { backendHost = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Backend host") },
        )
        // Both steps run in one coroutine and in order, so the refresh starts only after
        // setBackendHost returns. The coroutine is cancelled if the screen leaves composition
        // first.
        Button(
            onClick = {
                scope.launch {
                    container.settingsRepository.setBackendHost(backendHost)
                    refreshOpenbaseServices(container)
                }
            },
        ) {
            Text("Save and Refresh")
        }
        // These URLs come from the collected settings, not from the text field, so they show
        // stored values only.
        Text("Coder: ${settings.localCoderUrl}")
        Text("LiveKit: ${settings.liveKitUrl}")
        AccountManagementScreen(container)
        Spacer(Modifier.height(12.dp))
        // Refreshes without saving: an edited but unsaved host in the field is not written first.
        TextButton(
            onClick = {
                scope.launch {
                    refreshOpenbaseServices(container)
                }
            },
        ) {
            Text("Refresh Coder")
        }
    }
}
