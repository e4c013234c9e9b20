/*
 * Robolectric tests start `MainActivity` and drive its Compose screen through `Screen`, checking
 * the start tab, the Shizuku tab's status and command round trip, and the shape of the system info
 * text. Each test builds a fresh activity.
 */
package com.rallatra

import com.rallatra.info.SystemInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ShizukuServer

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private fun start() = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    @Test
    fun startsOnDeviceInfoTab() {
        assertTrue(SystemInfo.toDisplayString(SystemInfo.getInfo()) in start().texts())
    }

    @Test
    fun shizukuTabShowsStatusAndRunsCommands() {
        // This must run before the Shizuku tab is opened, because that screen reads the status
        // only once, when it composes.
        ShizukuServer.sendBinder(RuntimeEnvironment.getApplication())
        val screen = start()
        screen.click("Shizuku")
        assertTrue("状态: Available" in screen.texts())
        screen.type("echo hi")
        screen.click("执行")
        // The result arrives from a coroutine, so the test polls for it. Stdout `hi` shows with no
        // trailing newline.
        assertEquals("退出码: 0\nstdout:\nhi\nstderr:\n", screen.waitFor("退出码"))
        screen.type("echo oops >&2; exit 3")
        screen.click("执行")
        // The prefix includes the code 3 because the earlier result, with code 0, stays on screen
        // until the new one replaces it.
        assertEquals("退出码: 3\nstdout:\n\nstderr:\noops", screen.waitFor("退出码: 3"))
    }

    @Test
    fun displayStringHasThreeSectionsAndEndsEveryLine() {
        val text = SystemInfo.toDisplayString(SystemInfo.getInfo())
        val sections = text.split("\n\n")
        // Splitting on blank lines must yield exactly three sections, each headed by its title
        // line.
        assertEquals(listOf("=== 设备信息 ===", "=== 系统版本 ===", "=== 底层信息 ==="), sections.map { it.lines().first() })
        // The text must end with exactly one newline, so the last section adds no trailing blank
        // line.
        assertTrue(text.endsWith("\n") && !text.endsWith("\n\n"))
    }
}
