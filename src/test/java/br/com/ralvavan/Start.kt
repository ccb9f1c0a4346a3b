package br.com.ralvavan

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start here (`mvn test -Dtest=Start`, not part of the suite): the stand-in up, the
 * app's base URLs on it, each entry opened as a user opens it, its first screen saved under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test fun driverApp() = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, "start-ralvavan.png")

    @Test fun olderEntry() = open(Intent(app, br.com.alrovio.ralvavan.MainActivity::class.java), "start-alrovio.png")

    private fun open(intent: Intent, name: String) {
        val scenario = ActivityScenario.launch<Activity>(intent)
        waitFor("Entrar")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target", name)
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("${activity.javaClass.name}: ${file.absolutePath}")
        }
        scenario.close()
    }
}
