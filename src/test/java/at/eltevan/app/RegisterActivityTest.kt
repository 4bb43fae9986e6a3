package at.eltevan.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    private val server = TestServer("EINLADUNG")
    private val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()

    @After
    fun stop() = server.close()

    @Test
    fun codeFromTheCallPairsThePhone() {
        activity.requestCall("EINLADUNG")
        assertTrue(activity.fields()[4].isShown)
        val code = server.nextCode()
        activity.confirm("12345")
        await { activity.status() == "✗ Code falsch" }
        activity.confirm(code)
        await { activity.isFinishing }
        val prefs = Prefs(activity)
        assertEquals("+4366412345", prefs.ownNumber)
        assertTrue(prefs.paired)
    }

    @Test
    fun unknownInviteShowsTheDetailAndNoCodeStep() {
        activity.requestCall("FALSCH")
        assertEquals("✗ Einladungscode unbekannt", activity.status())
        assertFalse(activity.fields()[4].isShown)
    }
}
