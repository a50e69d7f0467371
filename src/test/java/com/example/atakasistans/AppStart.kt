package com.example.atakasistans

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start, not part of the test run: MainActivity in Robolectric against the API
 * stand-in, with the session of -Drol=bayi|cekici|musteri stored first if given. Prints what the
 * screen shows and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest(System.getProperty("rol")?.takeIf { it.isNotBlank() }) {
    @Test
    fun start() {
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        compose.waitForIdle()
        println("EKRAN: " + screenText().joinToString(" | "))
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("EKRAN GÖRÜNTÜSÜ: target/screen.png")
    }
}
