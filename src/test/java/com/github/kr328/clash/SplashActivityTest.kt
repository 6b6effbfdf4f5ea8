package com.github.kr328.clash

import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.rocket.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class SplashActivityTest : Harness() {
    private fun launch(): SplashActivity {
        val intent = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("com.rocket.app")!!
        return Robolectric.buildActivity(SplashActivity::class.java, intent).create().get()
    }

    @Test
    fun startsAsTheLauncherWithVersionAndInitializingWord() {
        val splash = launch()
        assertEquals("v1.0.0", splash.findViewById<TextView>(R.id.tvVersion).text.toString())
        assertEquals(splash.getString(R.string.initializing), splash.findViewById<TextView>(R.id.tvSkip).text.toString())
    }
}
