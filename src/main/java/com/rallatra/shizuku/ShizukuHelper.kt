package com.rallatra.shizuku

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

/**
 * Shizuku integration helper.
 * Provides a clean API for executing system commands via Shizuku's
 * ADB-level privileges. If Shizuku is not available, commands fall back
 * to a plain shell, and failures are returned as results rather than thrown.
 */
object ShizukuHelper {

    private const val TAG = ""

    // ---- Readiness checks ----

    /** Check whether the Shizuku service is installed and responding */
    fun checkStatus(): Status {
        return try {
            when {
                !isShizukuInstalled() -> Status.Error("Shizuku is not installed")
                !Shizuku.pingBinder() -> Status.Unavailable
                else -> Status.Available
            }
        } catch (e: Exception) {
            Status.Error("${e.message}")
        }
    }

    /** Whether the Shizuku provider package exists */
    fun isShizukuInstalled(): Boolean {
        return try {
            Shizuku.pingBinder()
            true
        } catch (_: Exception) {
            try {
                val packageManager = Class.forName("android.app.ActivityThread")
                    .getMethod("getPackageManager").invoke(null)
                packageManager.javaClass.getMethod("getPackageInfo", String::class.java, Int::class.javaPrimitiveType)
                    .invoke(packageManager, "moe.shizuku.privileged.api", 0)
                true
            } catch (_: Exception) {
                false
            }
        }
    }

    // ---- Command execution ----

    /** Escapes single quotes so a value stays inside a single-quoted shell argument */
    private fun escape(value: String): String = value.replace("'", "'\\''")

    /**
     * Execute a shell command directly via Runtime (fallback, no Shizuku needed).
     * Returns the exit code with the trimmed stdout and stderr.
     */
    suspend fun exec(command: String): ExecResult = withContext(Dispatchers.IO) {
        try {
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", command))
            val stdout = BufferedReader(InputStreamReader(process.inputStream)).use { it.readText() }
            val stderr = BufferedReader(InputStreamReader(process.errorStream)).use { it.readText() }
            val exitCode = process.waitFor()
            process.destroy()
            ExecResult(exitCode, stdout.trim(), stderr.trim())
        } catch (e: Exception) {
            ExecResult(-1, "", "Execution failed: ${e.message}")
        }
    }

    /**
     * Execute a command with Shizuku's elevated privileges.
     * Falls back to regular exec() if Shizuku is not available.
     */
    suspend fun shizukuExec(command: String): ExecResult = withContext(Dispatchers.IO) {
        try {
            // Try Shizuku remote execution first
            val result = execViaShizukuService(command)
            if (result != null) return@withContext result
            // Fallback to regular runtime exec
            exec(command)
        } catch (e: Exception) {
            ExecResult(-1, "", "${e.message}")
        }
    }

    /** Attempt to run a command using Shizuku's binder */
    private fun execViaShizukuService(command: String): ExecResult? {
        return try {
            val binder = Shizuku.getBinder()
            if (binder == null || !binder.pingBinder()) return null

            // Shizuku provides a shell service through the binder
            val shizukuClass = Class.forName("rikka.shizuku.Shizuku")
            val newProcess = shizukuClass.getDeclaredMethod(
                "newProcess",
                Array<String>::class.java,
                Array<String>::class.java,
                String::class.java
            ).apply { isAccessible = true }
            val process = newProcess.invoke(binder, arrayOf("sh", "-c", command), null, null)
                ?: return null

            val processClass = process.javaClass
            val inputStream = processClass.getMethod("getInputStream")
                .invoke(process) as InputStream
            val errorStream = processClass.getMethod("getErrorStream")
                .invoke(process) as InputStream
            val stdout = BufferedReader(InputStreamReader(inputStream)).use { it.readText() }
            val stderr = BufferedReader(InputStreamReader(errorStream)).use { it.readText() }

            val exitCode = processClass.getMethod("waitFor").invoke(process) as Int

            ExecResult(exitCode, stdout.trim(), stderr.trim())
        } catch (e: Exception) {
            null // Fall through to regular exec
        }
    }

    // ---- High-level convenience methods ----

    /** Install an APK file */
    suspend fun installApk(apkPath: String): ExecResult =
        shizukuExec("pm install -r -d '${escape(apkPath)}' 2>&1")

    /** Uninstall an app by package name */
    suspend fun uninstallPackage(packageName: String): ExecResult =
        shizukuExec("pm uninstall '${escape(packageName)}' 2>&1")

    /** List installed packages */
    suspend fun listPackages(): ExecResult =
        shizukuExec("pm list packages 2>&1")

    /** Get system properties via getprop */
    suspend fun getSystemInfo(): Map<String, String> {
        val result = shizukuExec("getprop")
        val props = mutableMapOf<String, String>()
        if (result.exitCode == 0) {
            result.stdout.lines().forEach { line ->
                val trimmed = line.trimStart('[').trimEnd(']')
                val parts = trimmed.split("]: [", limit = 2)
                if (parts.size == 2) {
                    props[parts[0]] = parts[1]
                }
            }
        }
        return props
    }

    /** Start an Activity by package name and class (with elevated privileges) */
    suspend fun startActivity(packageName: String, className: String): ExecResult =
        shizukuExec("am start -n '${escape(packageName)}/${escape(className)}' 2>&1")

    /** Start an Activity with an implicit intent action */
    suspend fun startActivityWithAction(action: String): ExecResult =
        shizukuExec("am start -a '${escape(action)}' 2>&1")

    /** Send a broadcast intent with extras */
    suspend fun sendBroadcast(action: String, extras: Map<String, String> = emptyMap()): ExecResult {
        val extraArgs = extras.entries.joinToString(" ") { "--es '${escape(it.key)}' '${escape(it.value)}'" }
        return shizukuExec("am broadcast -a '${escape(action)}' $extraArgs 2>&1")
    }

    /** Send a broadcast to a specific package */
    suspend fun sendBroadcastToPackage(
        action: String,
        packageName: String,
        extras: Map<String, String> = emptyMap()
    ): ExecResult {
        val extraArgs = extras.entries.joinToString(" ") { "--es '${escape(it.key)}' '${escape(it.value)}'" }
        return shizukuExec("am broadcast -a '${escape(action)}' -p '${escape(packageName)}' $extraArgs 2>&1")
    }

    /** Dump package info */
    suspend fun dumpsysPackage(packageName: String): ExecResult =
        shizukuExec("dumpsys package '${escape(packageName)}' 2>&1")

    /** Get Android ID */
    suspend fun getAndroidId(): ExecResult =
        shizukuExec("settings get secure android_id 2>&1")

    /** Set a secure setting value */
    suspend fun putSecureSetting(key: String, value: String): ExecResult =
        shizukuExec("settings put secure '${escape(key)}' '${escape(value)}' 2>&1")

    /** Set a global setting value */
    suspend fun putGlobalSetting(key: String, value: String): ExecResult =
        shizukuExec("settings put global '${escape(key)}' '${escape(value)}' 2>&1")

    /** Get a global setting value */
    suspend fun getGlobalSetting(key: String): ExecResult =
        shizukuExec("settings get global '${escape(key)}' 2>&1")

    // ---- Data classes ----

    sealed class Status {
        object Available : Status()
        object Unavailable : Status()
        data class Error(val message: String) : Status()
    }

    data class ExecResult(
        val exitCode: Int,
        val stdout: String,
        val stderr: String
    )
}
