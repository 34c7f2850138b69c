package com.galvivo.example

import android.os.Looper
import com.galvivo.HiveTest
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the example under Robolectric against the stand-in server: `mvn -q test -Dtest=RunExample`. */
class RunExample : HiveTest() {
    @Test
    fun run() {
        // setup() takes the activity through create, start and resume, so onCreate's calls are
        // made before the wait.
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        awaitMain { activity.answers.any { it.startsWith("metadata") } && activity.answers.any { it.startsWith("setup") } }
        // Runs what is still queued on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
