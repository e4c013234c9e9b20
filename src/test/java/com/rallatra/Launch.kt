package com.rallatra

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.ShizukuServer
import java.io.File

/**
 * The app's start, run by README's start command: Android's part, here played by Robolectric, with
 * the Shizuku server stand-in handing over its binder. Prints the texts of each tab and writes a PNG
 * of each under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        ShizukuServer.sendBinder(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Screen(activity)
        listOf("设备信息", "Shizuku").forEachIndexed { index, tab ->
            screen.click(tab)
            println("---- $tab ----\n" + screen.texts().joinToString("\n"))
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen-${index + 1}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
