/*
 * Checks the game's default popup dialog under Robolectric. popup() builds one with every part set
 * and shows it, and view() finds its child views by resource name through Resource.getViewId.
 * Every listener appends to the shared list heard, so a test reads both which callbacks ran and in
 * what order. Each case clears heard and builds a new popup before acting on it.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.galvivo.HiveTest
import com.galvivo.ui.dialog.HiveDefaultPopupDialog
import com.galvivo.ui.dialog.HivePopupDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class PopupDialogTest : HiveTest() {
    /**
     * Created and set up on first use. Every popup in these tests is shown on this one activity.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val heard = mutableListOf<String>()

    /** The game's popup: title, HTML message, sub/main/close buttons and cancel/dismiss listeners. */
    private fun popup(): HivePopupDialog = HiveDefaultPopupDialog.Builder(activity)
        .setHtmlMessage("Server <b>maintenance</b>")
        .setCancelListener(DialogInterface.OnCancelListener { heard.add("cancel") })
        .setDismissListener(DialogInterface.OnDismissListener { heard.add("dismiss") })
        .setTitle("Notice")
        .setSubButton("Later", View.OnClickListener { heard.add("sub") })
        .setMainButton("Update", View.OnClickListener { heard.add("main") })
        .setCloseButton("", View.OnClickListener { heard.add("close") })
        .create()
        .apply { show() }

    private fun HivePopupDialog.view(name: String): View = findViewById(Resource.getViewId(context, name))

    @Test
    fun `a game popup shows its texts and each button and cancelling reach their listener and close it`() {
        val shown = popup()
        assertTrue(shown.isShowing)
        assertEquals("Notice", (shown.view("hive_default_popup_dialog_title") as TextView).text.toString())
        // The message is set as HTML, so the bold tags are rendered and only their text remains:
        // "Server <b>maintenance</b>" reads "Server maintenance".
        assertEquals("Server maintenance", (shown.view("hive_default_popup_dialog_message") as TextView).text.toString())
        assertEquals("Update", (shown.view("hive_default_popup_dialog_main_button") as TextView).text.toString())
        // With both a sub and a main button set, the spacer between them is shown.
        assertEquals(View.VISIBLE, shown.view("popup_button_space").visibility)

        for ((button, expected) in listOf(
            "hive_default_popup_dialog_sub_button" to "sub",
            "hive_default_popup_dialog_main_button" to "main",
            "hive_default_popup_dialog_close" to "close")) {
            // heard is cleared and a new popup is built for each button, because a click closes
            // the dialog and only this click's callbacks may be compared.
            heard.clear()
            val dialog = popup()
            dialog.view(button).performClick()
            // The dismiss callback is waited for before the check, and the expected order is the
            // button's own listener first, then dismiss.
            awaitMain { "dismiss" in heard }
            assertEquals(listOf(expected, "dismiss"), heard)
        }

        heard.clear()
        val dialog = popup()
        // Cancelling must run the cancel listener before the dismiss listener.
        dialog.cancel()
        awaitMain { "dismiss" in heard }
        assertEquals(listOf("cancel", "dismiss"), heard)
    }

    @Test
    fun `a popup with one button and no close listener hides the other button, the spacer and the close button`() {
        val dialog = HiveDefaultPopupDialog.Builder(activity)
            .setMainButton("OK", View.OnClickListener { heard.add("main") })
            .create().apply { show() }
        assertEquals(View.GONE, dialog.view("popup_button_sub_button").visibility)
        assertEquals(View.GONE, dialog.view("popup_button_space").visibility)
        assertEquals(View.GONE, dialog.view("hive_default_popup_dialog_close").visibility)
        assertEquals(View.GONE, dialog.view("hive_default_popup_dialog_title").visibility)
        // Showing the dialog alone must not run the main button's listener.
        assertFalse(heard.contains("main"))
    }
}
