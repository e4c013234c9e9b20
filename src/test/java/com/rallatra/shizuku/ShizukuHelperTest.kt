/*
 * Exercises `ShizukuHelper` against `ShizukuServer`, whose binder runs each requested command with
 * `ProcessBuilder` and records it in `commands`. The binder is handed to the app before every
 * test, so `checkStatus` starts at `Available`. The first tests check routing, large output and
 * the plain-shell path without a binder. The rest check each command wrapper only by the stdout
 * and exit code it returns, sometimes after writing files under `target/`.
 */
package com.rallatra.shizuku

import com.rallatra.shizuku.ShizukuHelper.ExecResult
import com.rallatra.shizuku.ShizukuHelper.Status
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rikka.shizuku.Shizuku
import stubs.ShizukuServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShizukuHelperTest {
    /**
     * One line goes to each stream and the exit code is 3, so `ExecResult(3, "out", "err")` proves
     * both streams and the code come through, without trailing newlines.
     */
    private val command = "echo out; echo err >&2; exit 3"

    @Before
    fun connect() = ShizukuServer.sendBinder(RuntimeEnvironment.getApplication())

    // ---- Running commands ----

    @Test
    fun runsThroughShizukuWhenAvailable() = runBlocking {
        assertEquals(Status.Available, ShizukuHelper.checkStatus())
        assertEquals(ExecResult(3, "out", "err"), ShizukuHelper.shizukuExec(command))
        // The last recorded command shows the call went through the binder, wrapped as `sh -c`.
        assertEquals(listOf("sh", "-c", command), ShizukuServer.commands.last())
    }

    /**
     * The timeout turns a stalled read into a failure instead of a hang.
     */
    @Test(timeout = 10000)
    fun readsLargeOutputThroughShizuku() = runBlocking {
        // 100000 lines with the final newline dropped give exactly 100000 from `lines()`. A kept
        // newline would give 100001.
        assertEquals(100000, ShizukuHelper.shizukuExec("seq 100000").stdout.lines().size)
    }

    @Test
    fun fallsBackToPlainShellWithoutBinder() = runBlocking {
        // After a null binder is received, `checkStatus` is expected to report `Unavailable`.
        Shizuku.onBinderReceived(null, "com.rallatra")
        assertEquals(Status.Unavailable, ShizukuHelper.checkStatus())
        // Counting the recorded commands before and after shows this run never reached the server.
        val ran = ShizukuServer.commands.size
        assertEquals(ExecResult(3, "out", "err"), ShizukuHelper.shizukuExec(command))
        assertEquals(ran, ShizukuServer.commands.size)
    }

    // ---- Packages ----

    @Test
    fun installsListsDumpsAndUninstallsPackages() = runBlocking {
        // The file content is just `"apk"`, and only its path matters to the checks below.
        val apk = File("target/com.example.demo.apk").apply { writeText("apk") }
        assertEquals("Success", ShizukuHelper.installApk(apk.path).stdout)
        assertTrue("package:com.example.demo" in ShizukuHelper.listPackages().stdout.lines())
        // The package dump must mention the installed file by its absolute path.
        assertTrue(apk.absolutePath in ShizukuHelper.dumpsysPackage("com.example.demo").stdout)
        assertEquals("Success", ShizukuHelper.uninstallPackage("com.example.demo").stdout)
        // A second uninstall of the same package must fail with exit code 1 and output starting
        // `Failure`.
        val again = ShizukuHelper.uninstallPackage("com.example.demo")
        assertEquals(1, again.exitCode)
        assertTrue(again.stdout.startsWith("Failure"))
    }

    // ---- System properties ----

    @Test
    fun parsesGetpropAndGivesEmptyMapOnFailure() = runBlocking {
        // The parent directory is created first because `target/device` may not exist yet.
        val props = File("target/device/props").apply { parentFile!!.mkdirs() }
        props.writeText("ro.product.model=Pixel 8\nro.build.version.sdk=35\n")
        assertEquals(mapOf("ro.product.model" to "Pixel 8", "ro.build.version.sdk" to "35"), ShizukuHelper.getSystemInfo())
        props.delete()
        // With the file gone, the result is an empty map rather than an exception.
        assertEquals(emptyMap<String, String>(), ShizukuHelper.getSystemInfo())
    }

    // ---- Activities and broadcasts ----

    @Test
    fun startsActivitiesByComponentAndAction() = runBlocking {
        // Package and class are joined as `com.example/.Main` in the component.
        assertEquals("Starting: Intent { cmp=com.example/.Main }", ShizukuHelper.startActivity("com.example", ".Main").stdout)
        assertEquals("Starting: Intent { act=android.settings.SETTINGS }", ShizukuHelper.startActivityWithAction("android.settings.SETTINGS").stdout)
    }

    @Test
    fun sendsBroadcastsWithExtrasToPackage() = runBlocking {
        val extras = mapOf("k" to "v", "note" to "a b")
        // Extras appear in map order, and the value `a b` stays whole despite its space.
        assertEquals("Broadcasting: Intent { act=a.B k=v note=a b }", ShizukuHelper.sendBroadcast("a.B", extras).stdout)
        assertEquals("Broadcasting: Intent { act=a.B pkg=com.example k=v note=a b }",
            ShizukuHelper.sendBroadcastToPackage("a.B", "com.example", extras).stdout)
    }

    // ---- Settings ----

    @Test
    fun putsAndGetsSettingsKeepingQuotesWhole() = runBlocking {
        // A value full of single quotes must round-trip unchanged. `getAndroidId` reads back the
        // secure `android_id` written here.
        ShizukuHelper.putSecureSetting("android_id", "it's 'quoted'")
        assertEquals("it's 'quoted'", ShizukuHelper.getAndroidId().stdout)
        ShizukuHelper.putGlobalSetting("adb_enabled", "1")
        assertEquals("1", ShizukuHelper.getGlobalSetting("adb_enabled").stdout)
    }
}
