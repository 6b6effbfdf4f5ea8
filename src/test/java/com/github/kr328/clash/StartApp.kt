/*
 * Walks the screens in the order the app starts them. Each pass builds the activity named by the
 * last started intent, lets it settle, and saves its picture. The pass then either stops or takes
 * the next started intent. The walk ends at AccelerateActivity, or at LoginActivity when no user
 * property is set; with one set, login is clicked after typing so the walk goes on.
 */
package com.github.kr328.clash

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import com.rocket.app.R
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test: starts the panel stand-in, launches SplashActivity as the
 * launcher does and, as the host, creates each screen that the app starts in turn, leaving a PNG of
 * each under target/screens. With -Duser and -Dpassword it types them on the login screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : Harness() {
    @Test
    fun start() {
        var intent = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("com.rocket.app")!!
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            val user = System.getProperty("user")
            if (activity is LoginActivity && user != null) {
                activity.findViewById<EditText>(R.id.etUsername).setText(user)
                activity.findViewById<EditText>(R.id.etPassword).setText(System.getProperty("password"))
            }
            // Two settles around a one-second sleep give the screen's background work time to post
            // its results before the capture.
            waitFor("the screen to settle") { true }
            Thread.sleep(1000)
            waitFor("the screen to settle") { true }
            save(activity)
            if (activity is AccelerateActivity || (activity is LoginActivity && user == null)) return
            if (activity is LoginActivity) activity.findViewById<android.view.View>(R.id.btnLogin).performClick()
            intent = waitForStarted()
        }
    }

    private fun save(activity: Activity) {
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; in NATIVE graphics mode the canvas
        // really draws the view into it.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Each run overwrites the file named after the activity class.
        val file = File("target/screens/${activity.javaClass.simpleName}.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen ${activity.javaClass.simpleName}: ${file.absolutePath}")
    }
}
