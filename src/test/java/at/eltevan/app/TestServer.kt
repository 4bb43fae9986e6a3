package at.eltevan.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.Closeable
import org.robolectric.Shadows.shadowOf

/** Runs stubs/server.py on a free port with ContactSync.SERVER pointed at it. */
class TestServer(vararg invites: String) : Closeable {
    private val process = ProcessBuilder(listOf("python3", "-u", "stubs/server.py", "0") + invites)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    private val output = process.inputStream.bufferedReader()

    init { ContactSync.SERVER = checkNotNull(output.readLine()) }

    /** The code of the next confirmation call that the server printed. */
    fun nextCode(): String = checkNotNull(output.readLine()).takeLast(4)

    override fun close() { process.destroy(); process.waitFor() }
}

/** Idles the main looper, where the background requests hand their results, until [done] holds. */
fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

private fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

private fun RegisterActivity.views() = views(findViewById<View>(android.R.id.content)!!)

/** The form's fields in order: name, number, mail, invite, code. */
fun RegisterActivity.fields() = views().filterIsInstance<EditText>()

fun RegisterActivity.status() = (views().last() as TextView).text.toString()

fun RegisterActivity.click(text: String) =
    views().filterIsInstance<Button>().single { it.text == text }.performClick()

/** Fills in the form as a user does and asks for the confirmation call. */
fun RegisterActivity.requestCall(invite: String) {
    fields()[0].setText("Anna Huber")
    fields()[1].setText("0664 12345")
    fields()[3].setText(invite)
    click("Bestätigungsanruf anfordern")
    await { status() != "Anruf wird angefordert …" }
}

fun RegisterActivity.confirm(code: String) {
    fields()[4].setText(code)
    click("Bestätigen und koppeln")
}
