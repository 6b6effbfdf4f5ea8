/*
 * Stand-in for the views that the kotlin-android-extensions plugin makes for activity_lines.xml;
 * that plugin is not available to this build.
 */
package kotlinx.android.synthetic.main.activity_lines

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.rocket.app.R

/**
 * Not cached here, unlike the plugin's views.
 */
val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.rvLines: RecyclerView
    get() = findViewById(R.id.rvLines)
