package at.eltevan.app

import android.content.Intent
import android.net.Uri
import android.telecom.Call
import android.telecom.CallScreeningService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder

@RunWith(RobolectricTestRunner::class)
class ScreeningServiceTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    /** Screens a call as the telecom system does and tells whether the service rejected it. */
    private fun rejects(number: String?, direction: Int = Call.Details.DIRECTION_INCOMING): Boolean {
        val service = Robolectric.setupService(ScreeningService::class.java)
        service.onScreenCall(CallDetailsBuilder.newBuilder()
            .setHandle(number?.let { Uri.fromParts("tel", it, null) }).setCallDirection(direction).build())
        val response = shadowOf(service).lastRespondToCallInput.get().callResponse
        assertEquals(response.rejectCall, response.disallowCall)
        return response.rejectCall
    }

    @Test
    fun hostFindsTheLauncherAndTheScreeningService() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertEquals(RegisterActivity::class.java.name, launch?.component?.className)
        val screening = Intent(CallScreeningService.SERVICE_INTERFACE).setPackage(app.packageName)
        assertEquals(ScreeningService::class.java.name, app.packageManager.resolveService(screening, 0)?.serviceInfo?.name)
    }

    @Test
    fun unknownNumberIsRejectedAndLogged() {
        assertTrue(rejects("+43 664 999"))
        assertEquals(listOf("+43 664 999" to true), prefs.log().map { it.number to it.rejected })
        assertEquals("unbekannt", prefs.log().single().reason)
    }

    @Test
    fun contactPassesOnceContactsMayBeReadAndAFailedLookupBlocksNone() {
        TestContacts.install("Anna" to "0664 555")
        assertFalse(rejects("+43664555"))
        assertTrue(rejects("+43664556"))
        TestContacts.install(broken = true)
        assertFalse(rejects("+43664556"))
    }

    @Test
    fun rufportierNumberPassesInAnotherForm() {
        assertFalse(rejects("0100000000"))
    }

    @Test
    fun hiddenNumberFollowsRejectHidden() {
        assertTrue(rejects(null))
        assertEquals("unterdrückt", prefs.log().single().number)
        prefs.rejectHidden = false
        assertFalse(rejects(null))
    }

    @Test
    fun protectionOffLetsAllPassAndOutgoingIsNotLogged() {
        assertFalse(rejects("+49 30 1", Call.Details.DIRECTION_OUTGOING))
        assertTrue(prefs.log().isEmpty())
        prefs.protectionEnabled = false
        assertFalse(rejects("+49 30 1"))
        assertEquals("Schutz aus", prefs.log().single().reason)
    }
}
