/*
 * Gathers device identity, OS build details and kernel and SELinux state, then renders them as a
 * three-section text report. DeviceInfo holds the values, getInfo captures the current system, and
 * toDisplayString only formats whatever DeviceInfo it is given.
 */
package com.rallatra.info

import android.os.Build
import java.io.File

object SystemInfo {

    /**
     * Each property defaults to a live system value, and any field can be overridden when
     * constructing. cpuAbi joins all supported ABIs with commas, for example "arm64-v8a,
     * armeabi-v7a".
     */
    data class DeviceInfo(
        val manufacturer: String = Build.MANUFACTURER,
        val model: String = Build.MODEL,
        val product: String = Build.PRODUCT,
        val board: String = Build.BOARD,
        val hardware: String = Build.HARDWARE,
        val brand: String = Build.BRAND,
        val device: String = Build.DEVICE,
        val fingerprint: String = Build.FINGERPRINT,
        val androidVersion: String = Build.VERSION.RELEASE,
        val sdkVersion: Int = Build.VERSION.SDK_INT,
        val securityPatch: String = Build.VERSION.SECURITY_PATCH,
        val buildId: String = Build.ID,
        val buildType: String = Build.TYPE,
        val buildTags: String = Build.TAGS,
        val cpuAbi: String = Build.SUPPORTED_ABIS.joinToString(", "),
        val kernelVersion: String = getKernelVersion(),
        val selinuxStatus: String = getSelinuxStatus(),
        val bootloaderVersion: String = Build.BOOTLOADER
    )

    /**
     * Any read failure, such as a missing or unreadable file, yields "Unknown" instead of
     * throwing.
     */
    private fun getKernelVersion(): String {
        return try {
            File("/proc/version").readText().trim()
        } catch (e: Exception) {
            "Unknown"
        }
    }

    private fun getSelinuxStatus(): String {
        return try {
            val enforceFile = File("/sys/fs/selinux/enforce")
            // Only an exact "1" counts as Enforcing; "0", an empty file or any other content is
            // reported as Permissive.
            if (enforceFile.readText().trim() == "1") "Enforcing" else "Permissive"
        } catch (e: Exception) {
            // enforce not readable: fall back to the raw status node
            try {
                val statusFile = File("/sys/fs/selinux/status")
                // This content is returned trimmed but unmapped, so it need not read as Enforcing
                // or Permissive.
                statusFile.readText().trim()
            } catch (e2: Exception) {
                "Unknown"
            }
        }
    }

    /**
     * Default arguments are evaluated on every construction, so each call re-reads Build and the
     * /proc and sysfs files.
     */
    fun getInfo(): DeviceInfo = DeviceInfo()

    fun toDisplayString(info: DeviceInfo): String {
        return buildString {
            appendLine("=== 设备信息 ===")
            appendLine("制造商: ${info.manufacturer}")
            appendLine("型号: ${info.model}")
            appendLine("产品名: ${info.product}")
            appendLine("主板: ${info.board}")
            appendLine("硬件: ${info.hardware}")
            appendLine("品牌: ${info.brand}")
            appendLine("设备代号: ${info.device}")
            // The empty appendLine calls put a blank line between sections.
            appendLine()
            appendLine("=== 系统版本 ===")
            appendLine("Android: ${info.androidVersion}")
            appendLine("SDK: ${info.sdkVersion}")
            appendLine("安全补丁: ${info.securityPatch}")
            appendLine("Build ID: ${info.buildId}")
            appendLine("Build Type: ${info.buildType}")
            appendLine("Build Tags: ${info.buildTags}")
            appendLine()
            appendLine("=== 底层信息 ===")
            appendLine("CPU ABI: ${info.cpuAbi}")
            appendLine("内核: ${info.kernelVersion}")
            appendLine("SELinux: ${info.selinuxStatus}")
            appendLine("Bootloader: ${info.bootloaderVersion}")
            appendLine("Fingerprint: ${info.fingerprint}")
        }
    }
}
