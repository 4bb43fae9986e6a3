package at.eltevan.app

import android.app.job.JobScheduler
import android.app.job.JobParameters
import android.content.Context
import android.os.Parcel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactSyncTest {
    private val server = TestServer("EINLADUNG")
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    @After
    fun stop() = server.close()

    @Test
    fun pairingUploadsContactsSendsHeartbeatAndSchedulesSync() {
        TestContacts.install("Anna" to "0664 1", "Bert" to "+49 30 2")
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        activity.requestCall("EINLADUNG")
        activity.confirm(server.nextCode())
        await { prefs.lastHeartbeatTs > 0 }
        assertEquals(2 to "", prefs.syncCount to prefs.syncError)
        assertEquals("Schutz an", prefs.lastHeartbeatState)
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single()
        assertEquals(true to ContactSync::class.java.name, job.isPeriodic to job.service.className)
    }

    @Test
    fun refusalAndFailureAreRecorded() {
        ContactSync.upload(app)
        assertEquals(0L, prefs.syncTs)
        prefs.ownNumber = "+4366412345"
        prefs.pairCode = "FALSCH"
        val job = Robolectric.setupService(ContactSync::class.java)
        // The system hands the run its parameters; read from an empty parcel they are job 0's.
        job.onStartJob(JobParameters.CREATOR.createFromParcel(Parcel.obtain()))
        await { shadowOf(job).isJobFinished }
        assertEquals("Handy nicht gekoppelt", prefs.syncError)
        assertEquals("✗ Handy nicht gekoppelt", prefs.lastHeartbeatState)
        server.close()
        ContactSync.upload(app)
        ContactSync.heartbeat(app)
        assertEquals("Keine Verbindung zum Server", prefs.syncError)
        assertEquals("✗ Keine Verbindung zum Server", prefs.lastHeartbeatState)
    }
}
