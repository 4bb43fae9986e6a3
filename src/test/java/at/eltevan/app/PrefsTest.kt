package at.eltevan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    @Test
    fun settingsHaveDefaultsAndAreKeptTrimmed() {
        assertEquals(Prefs.DEFAULT_FORWARD, prefs.forwardNumber)
        assertTrue(prefs.protectionEnabled && prefs.rejectHidden)
        assertEquals(0, prefs.codeFormat)
        prefs.forwardNumber = " 0664 12 "
        prefs.codeFormat = 7
        assertEquals("0664 12", prefs.forwardNumber)
        assertEquals(1, prefs.codeFormat)
    }

    @Test
    fun pairedNeedsOwnNumberAndUpperCasePairCode() {
        prefs.pairCode = " ab12 "
        assertEquals("AB12", prefs.pairCode)
        assertFalse(prefs.paired)
        prefs.ownNumber = " +4366412 "
        assertEquals("+4366412", prefs.ownNumber)
        assertTrue(prefs.paired)
    }

    @Test
    fun logIsNewestFirstCappedAndCleared() {
        for (i in 1..51) prefs.addLog(Prefs.LogEntry(i.toLong(), "n$i", i % 2 == 0, "r$i"))
        val log = prefs.log()
        assertEquals(50, log.size)
        assertEquals(Prefs.LogEntry(51, "n51", false, "r51"), log.first())
        assertEquals(Prefs.LogEntry(2, "n2", true, "r2"), log.last())
        prefs.clearLog()
        assertTrue(prefs.log().isEmpty())
    }
}
