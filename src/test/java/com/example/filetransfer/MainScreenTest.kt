/*
 * Checks the mode switch on the main screen: the app opens in Global mode, and each mode button
 * shows its own section, hides the other one and clears the status text.
 */
package com.example.filetransfer

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun opensInGlobalModeAndTheToggleSwitchesSectionsBothWays() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val local = activity.findViewById<View>(R.id.localSection)
        val global = activity.findViewById<View>(R.id.globalSection)
        val status = activity.findViewById<TextView>(R.id.statusText)
        assertTrue(activity.findViewById<RadioButton>(R.id.modeGlobal).isChecked)
        assertEquals(View.GONE, local.visibility)
        assertEquals(View.VISIBLE, global.visibility)

        // The status is set to "old" before each click, so the empty text afterwards proves that
        // switching modes cleared it.
        status.text = "old"
        activity.findViewById<RadioButton>(R.id.modeLocal).performClick()
        assertEquals(View.VISIBLE, local.visibility)
        assertEquals(View.GONE, global.visibility)
        assertEquals("", status.text.toString())

        status.text = "old"
        activity.findViewById<RadioButton>(R.id.modeGlobal).performClick()
        assertEquals(View.GONE, local.visibility)
        assertEquals(View.VISIBLE, global.visibility)
        assertEquals("", status.text.toString())
    }
}
