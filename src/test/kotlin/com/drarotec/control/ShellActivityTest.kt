/*
 * Checks the shell's first screen after TestEnv.setUp has cleared the messenger: the chat tab is
 * selected, the container holds a ChatFragment, and the registration view is visible.
 */
package com.drarotec.control

import android.view.View
import com.drarotec.control.ui.ChatFragment
import com.drarotec.control.ui.ShellActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellActivityTest {
    @Before fun setUp() = TestEnv.setUp()

    @Test fun opensOnTheChatTabWithTheRegisterView() {
        val activity = Robolectric.buildActivity(ShellActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
        assertEquals(R.id.nav_chat, nav.selectedItemId)
        val chat = activity.supportFragmentManager.findFragmentById(R.id.shell_container)
        assertTrue(chat is ChatFragment)
        // The safe call makes a missing registration view read as null, which fails the assertion.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.view_register)?.visibility)
    }
}
