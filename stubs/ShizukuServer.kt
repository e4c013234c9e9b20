// Stand-in for the Shizuku server, the privileged host process that hands apps its binder and that
// no machine here has: newProcess runs the command on this machine and hands its output pipes and
// exit code through IRemoteProcess.
package stubs

import android.content.Context
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.ParcelFileDescriptor
import moe.shizuku.api.BinderContainer
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuService
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.lang.reflect.Proxy

object ShizukuServer {
    /** The commands this server has run, in order */
    val commands = mutableListOf<List<String>>()

    val binder = Binder()

    init {
        val service = implement(IShizukuService::class.java) { name, args ->
            if (name == "newProcess") newProcess(@Suppress("UNCHECKED_CAST") (args!![0] as Array<String>)) else null
        }
        binder.attachInterface(service, IShizukuService::class.java.name)
    }

    /** Hands the binder to the app as the Shizuku manager does, through the app's ShizukuProvider */
    fun sendBinder(context: Context) {
        val extras = Bundle()
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", BinderContainer(binder))
        context.contentResolver.call(Uri.parse("content://com.rallatra.shizuku"), "sendBinder", null, extras)
    }

    private fun newProcess(command: Array<String>): IRemoteProcess {
        commands += command.toList()
        val process = ProcessBuilder(*command).start()
        return implement(IRemoteProcess::class.java) { name, _ ->
            when (name) {
                "getInputStream" -> pipe(process.inputStream)
                "getErrorStream" -> pipe(process.errorStream)
                "waitFor" -> process.waitFor()
                else -> null
            }
        }
    }

    /** Opens the read end of the process's own pipe, so that a full pipe blocks the process as on a device */
    private fun pipe(stream: InputStream): ParcelFileDescriptor {
        val file = FilterInputStream::class.java.getDeclaredField("in").apply { isAccessible = true }.get(stream) as FileInputStream
        val fd = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(file.fd)
        return ParcelFileDescriptor.open(File("/proc/self/fd/$fd"), ParcelFileDescriptor.MODE_READ_ONLY).also { stream.close() }
    }

    private fun <T> implement(type: Class<T>, answer: (String, Array<Any?>?) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name == "asBinder") binder else answer(method.name, args)
        })
}
