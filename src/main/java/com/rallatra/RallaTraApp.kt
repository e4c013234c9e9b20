/*
 * Builds the app's Compose UI: a bottom navigation bar switches between two screens, one for
 * system info text and one for Shizuku commands. One remembered tab index links the two parts: the
 * bar's items write it, and the content Box reads it to draw only `items[selected]`'s screen. The
 * Shizuku screen reads the service status once when it enters composition. It keeps the typed
 * command and the last result in state, runs the command in a coroutine and prints the exit code,
 * stdout and stderr.
 */
package com.rallatra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rallatra.info.SystemInfo
import com.rallatra.shizuku.ShizukuHelper
import kotlinx.coroutines.launch

@Composable
fun RallaTraApp() {
    // The order is the contract: `selected` is an index into this list, so index 0 is the tab
    // shown first, and adding or reordering items moves it.
    val items = listOf(
        NavItem("设备信息", Icons.Default.Info) { DeviceInfoScreen() },
        NavItem("Shizuku", Icons.Default.Build) { ShizukuScreen() }
    )
    // Starting at 0 shows the device info screen first, which `AppTest.startsOnDeviceInfoTab`
    // relies on.
    var selected by remember { mutableIntStateOf(0) }
    MaterialTheme {
        Scaffold(bottomBar = {
            NavigationBar {
                // Each item's `onClick` only stores its own index, which recomposes the bar's
                // highlight and swaps the Box content below.
                items.forEachIndexed { index, item ->
                    NavigationBarItem(
                        selected = index == selected,
                        onClick = { selected = index },
                        icon = { Icon(item.icon, contentDescription = null) },
                        label = { Text(item.label) }
                    )
                }
            }
        }) { innerPadding ->
            Box(Modifier.padding(innerPadding)) { items[selected].screen() }
        }
    }
}

@Composable
private fun DeviceInfoScreen() {
    // The text is rebuilt from `SystemInfo.getInfo()` each time this screen composes, so switching
    // back to the tab reads the values again.
    Text(
        SystemInfo.toDisplayString(SystemInfo.getInfo()),
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
    )
}

@Composable
private fun ShizukuScreen() {
    // `remember` has no keys, so the status is checked once per entry into composition. Leaving
    // the tab drops this screen, so coming back checks again and clears `command` and `result`.
    val status = remember { ShizukuHelper.checkStatus() }
    var command by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<ShizukuHelper.ExecResult?>(null) }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            "状态: " + when (status) {
                ShizukuHelper.Status.Available -> "Available"
                ShizukuHelper.Status.Unavailable -> "Unavailable"
                is ShizukuHelper.Status.Error -> status.message
            }
        )
        OutlinedTextField(command, { command = it }, Modifier.fillMaxWidth(), label = { Text("命令") })
        // The command runs in a coroutine tied to this screen's composition, and its result
        // replaces whatever was shown before. For example, `echo hi` yields exit code 0 with
        // stdout `hi`.
        Button(onClick = { scope.launch { result = ShizukuHelper.shizukuExec(command) } }) { Text("执行") }
        // Nothing is drawn until the first command finishes, because `result` starts as null.
        result?.let { Text("退出码: ${it.exitCode}\nstdout:\n${it.stdout}\nstderr:\n${it.stderr}") }
    }
}
