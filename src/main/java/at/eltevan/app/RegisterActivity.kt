/*
 * Builds a two-step registration form in code and runs it against the server. start() turns the
 * form into JSON and posts it. A 200 reply gives a token, kept in the token field, and shows the
 * hidden code step. verify() posts that token with the typed code. On success it stores the
 * returned line and pair code in Prefs, starts contact work on a worker thread and closes the
 * screen. Both requests go through post(), which does the network call off the UI thread and hands
 * the result back on it, so verify only has a real token after a successful start.
 */
package at.eltevan.app

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-app self-registration:
 * 1) enter name, number, e-mail(s), neutral toggle, invite code -> server places a
 *    confirmation call to this phone,
 * 2) enter the 4-digit code announced in that call -> the phone is registered and paired.
 */
class RegisterActivity : Activity() {

    private lateinit var edName: EditText
    private lateinit var edNumber: EditText
    private lateinit var edMail: EditText
    private lateinit var edInvite: EditText
    private lateinit var cbNeutral: CheckBox
    private lateinit var edCode: EditText
    private lateinit var btnStart: Button
    private lateinit var btnVerify: Button
    private lateinit var stepCode: LinearLayout
    private lateinit var status: TextView
    /**
     * Stays empty until a start call succeeds, so verifying before that sends an empty token. Each
     * new successful start overwrites it.
     */
    private var token: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 20 dp converted to pixels, for example density 2.0 gives 40 px. Titles and labels use
        // half of this as spacing.
        val pad = (20 * resources.displayMetrics.density).toInt()

        fun title(t: String) = TextView(this).apply {
            text = t; textSize = 24f; setTypeface(null, Typeface.BOLD); setPadding(0, 0, 0, pad / 2)
        }
        fun label(t: String) = TextView(this).apply {
            text = t; textSize = 16f; setPadding(0, pad / 2, 0, 0)
        }
        // The type argument is an InputType bit set, so the class and its flags are combined with
        // or.
        fun field(type: Int, hint: String = "") = EditText(this).apply {
            inputType = type; textSize = 19f; this.hint = hint
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad)
            addView(title("Neu anmelden"))
            addView(TextView(this@RegisterActivity).apply {
                textSize = 16f
                text = "Für den Test brauchen Sie einen Einladungscode von Martin. " +
                    "Danach ruft Sie der Rufportier kurz an und sagt einen 4-stelligen Code an – " +
                    "so wissen wir, dass die Nummer Ihnen gehört."
            })

            addView(label("Ihr Name (so stellt der Assistent Sie vor)"))
            edName = field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, "z. B. Franz Huber")
            addView(edName)

            addView(label("Handynummer dieses Handys"))
            edNumber = field(InputType.TYPE_CLASS_PHONE, "0664 …")
            addView(edNumber)

            addView(label("Mail-Adresse(n) für Alarme und Nachrichten – mehrere mit Komma trennen"))
            edMail = field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                           "z. B. tochter@…")
            addView(edMail)

            cbNeutral = CheckBox(this@RegisterActivity).apply {
                text = "Meinen Namen gegenüber Anrufern nicht nennen"; textSize = 16f
            }
            addView(cbNeutral)

            addView(label("Einladungscode"))
            edInvite = field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                             InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
            addView(edInvite)

            btnStart = Button(this@RegisterActivity).apply {
                text = "Bestätigungsanruf anfordern"; isAllCaps = false; textSize = 17f
            }
            addView(btnStart)

            // The code step is built now, so edCode and btnVerify are initialised, but it stays
            // GONE until start gets a 200 reply.
            stepCode = LinearLayout(this@RegisterActivity).apply {
                orientation = LinearLayout.VERTICAL
                visibility = View.GONE
                addView(label("Code aus dem Anruf"))
                edCode = field(InputType.TYPE_CLASS_NUMBER, "4 Ziffern")
                addView(edCode)
                btnVerify = Button(this@RegisterActivity).apply {
                    text = "Bestätigen und koppeln"; isAllCaps = false; textSize = 17f
                }
                addView(btnVerify)
            }
            addView(stepCode)

            status = TextView(this@RegisterActivity).apply { textSize = 16f; setPadding(0, pad / 2, 0, 0) }
            addView(status)
        }
        // The ScrollView lets the long form scroll on small screens, and fitsSystemWindows keeps
        // it clear of the system bars.
        setContentView(ScrollView(this).apply { isFillViewport = true; fitsSystemWindows = true; addView(root) })

        // Default the number field to the number stored in the preferences.
        edNumber.setText(Prefs(this).ownNumber)

        // Listeners are attached only after every lateinit view is assigned, because start and
        // verify read those fields.
        btnStart.setOnClickListener { start() }
        btnVerify.setOnClickListener { verify() }
    }

    private fun start() {
        val mails = edMail.text.toString().split(',', ';', ' ').map { it.trim() }.filter { it.isNotEmpty() }
        val body = JSONObject()
            .put("name", edName.text.toString().trim())
            .put("number", edNumber.text.toString().trim())
            .put("mail", JSONArray(mails))
            .put("neutral", cbNeutral.isChecked)
            .put("invite", edInvite.text.toString().trim())
        // Disabled so a second request can't start while one is in flight. The callback enables it
        // again whatever the outcome.
        btnStart.isEnabled = false
        status.text = "Anruf wird angefordert …"
        post("/api/register/start", body) { code, res ->
            btnStart.isEnabled = true
            if (code == 200) {
                // optString gives "" if the reply has no token.
                token = res.optString("token")
                stepCode.visibility = View.VISIBLE
                // The button stays usable so the user can ask for another call, and the new token
                // replaces the old one.
                btnStart.text = "Anruf nochmal anfordern"
                status.text = "Gleich klingelt dieses Handy (Rufportier-Nummer). Abheben, Code merken und unten eingeben."
                edCode.requestFocus()
            } else {
                // Shows the server's detail text if there is one, otherwise "Fehler" with the
                // status code. A connection failure arrives with its own detail.
                status.text = "✗ " + res.optString("detail", "Fehler $code")
            }
        }
    }

    private fun verify() {
        btnVerify.isEnabled = false
        status.text = "Wird geprüft …"
        val body = JSONObject().put("token", token).put("code", edCode.text.toString().trim())
        post("/api/register/verify", body) { code, res ->
            btnVerify.isEnabled = true
            if (code == 200) {
                val prefs = Prefs(this)
                // The number saved is the line the server returns, which can differ from what was
                // typed in edNumber.
                prefs.ownNumber = res.optString("line")
                prefs.pairCode = res.optString("pair_code")
                status.text = "✓ Angemeldet und gekoppelt."
                // Push contacts + background sync + heartbeat right away.
                Thread {
                    // Runs upload, schedule and heartbeat in this order on a separate thread. It
                    // uses applicationContext because the activity finishes right after.
                    ContactSync.upload(applicationContext)
                    ContactSync.schedule(applicationContext)
                    ContactSync.heartbeat(applicationContext)
                }.start()
                Toast.makeText(this, "Angemeldet! Jetzt die übrigen Schritte in der App erledigen.",
                               Toast.LENGTH_LONG).show()
                finish()
            } else {
                status.text = "✗ " + res.optString("detail", "Fehler $code")
            }
        }
    }

    /** POSTs JSON on a background thread and hands status code and parsed reply to [done] on the UI thread. */
    private fun post(path: String, body: JSONObject, done: (Int, JSONObject) -> Unit) {
        Thread {
            // Code 0 stands for a failed request, including a reply whose body could not be read.
            val (code, res) = try {
                send(path, body)
            } catch (e: Exception) {
                0 to JSONObject().put("detail", "Keine Verbindung zum Server")
            }
            // The callback runs on the UI thread because it changes views.
            runOnUiThread { done(code, res) }
        }.start()
    }

    companion object {
        /**
         * POSTs JSON and returns status code and parsed reply; a failed connection throws. Blocks, so
         * it runs off the UI thread (post here, ContactSync for the background sync).
         */
        fun send(path: String, body: JSONObject): Pair<Int, JSONObject> {
            // The endpoint is ContactSync.SERVER with the given path appended.
            val c = URL(ContactSync.SERVER + path).openConnection() as HttpURLConnection
            try {
                c.requestMethod = "POST"
                c.doOutput = true
                // Waits up to 15 s to connect and 30 s for data. A timeout throws to the caller.
                c.connectTimeout = 15000
                c.readTimeout = 30000
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = c.responseCode
                // For status 400 and above the body is read from errorStream. If that is null, the
                // text becomes "".
                val text = (if (code < 400) c.inputStream else c.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                // An empty or non-JSON body becomes an empty object, so the callers' optString
                // defaults apply.
                return code to (try { JSONObject(text) } catch (e: Exception) { JSONObject() })
            } finally {
                c.disconnect()
            }
        }
    }
}
