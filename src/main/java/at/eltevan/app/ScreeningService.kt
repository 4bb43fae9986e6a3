/*
 * Decides for each call whether to reject it, answers the telecom system with that decision, and
 * records incoming calls in the app's log. onScreenCall gets a block flag and a reason text from
 * decide, then builds the response from them. decide runs its checks in a fixed order: call
 * direction, the protection switch, hidden number, the Rufportier number, then contacts. isContact
 * asks the contacts provider whether the number is known.
 */
package at.eltevan.app

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log

/**
 * CallScreeningService: prüft eingehende Anrufe bei eingeschaltetem Schutz und lehnt
 * unbekannte Nummern ab; Kontakte und die Rufportier-Nummer werden durchgelassen,
 * unterdrückte Nummern je nach Einstellung abgelehnt.
 */
class ScreeningService : CallScreeningService() {

    /**
     * The system calls this once per screened call and expects respondToCall for those details.
     */
    override fun onScreenCall(details: Call.Details) {
        val prefs = Prefs(this)
        // For a handle such as "tel:+4312345", this takes the part after the scheme. A missing
        // handle gives an empty string, which decide treats as a hidden number.
        val number = details.handle?.schemeSpecificPart.orEmpty()

        val (block, reason) = decide(details, number, prefs)

        val respond = CallResponse.Builder()
        // When the call is allowed, the builder is left unchanged, so the call goes through
        // normally.
        if (block) {
            respond.setDisallowCall(true)
                .setRejectCall(true)
                .setSkipCallLog(false) // Anruf im System-Anrufprotokoll belassen
                .setSkipNotification(true)
        }
        respondToCall(details, respond.build())

        Log.i(TAG, "call from='$number' reject=$block ($reason)")
        // Outgoing calls still get a response but are never logged.
        if (details.callDirection == Call.Details.DIRECTION_INCOMING) {
            prefs.addLog(
                Prefs.LogEntry(
                    ts = System.currentTimeMillis(),
                    number = number.ifEmpty { "unterdrückt" },
                    rejected = block,
                    reason = reason
                )
            )
        }
    }

    /** @return Pair(blockieren?, Grund als Text für Log/Debug) */
    private fun decide(details: Call.Details, number: String, prefs: Prefs): Pair<Boolean, String> {
        // Nur eingehende Anrufe filtern
        if (details.callDirection != Call.Details.DIRECTION_INCOMING) {
            return false to "ausgehend"
        }
        if (!prefs.protectionEnabled) return false to "Schutz aus"

        // Unterdrückte Nummern je nach Einstellung ablehnen
        if (number.isBlank()) {
            // This check comes before the Rufportier comparison, so a blank number is decided only
            // by rejectHidden.
            return if (prefs.rejectHidden) true to "unterdrückte Nummer"
            else false to "unterdrückt erlaubt"
        }

        // Rufportier-Nummer → immer durchlassen
        if (PhoneNumbers.same(number, prefs.forwardNumber)) return false to "Rufportier-Nummer"

        // Kontakt → durchlassen. Unbekannt → blocken.
        if (isContact(number)) return false to "Kontakt"
        // Reached only for a non-blank number that is neither the Rufportier number nor a match in
        // contacts.
        return true to "unbekannt"
    }

    private fun isContact(number: String): Boolean {
        // Without READ_CONTACTS, every number counts as a non-contact.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        // The PhoneLookup filter URI matches by phone number. Encoding keeps characters such as
        // "+" or "#" inside one path segment.
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(number)
        )
        return try {
            // Only _ID is requested, because any row means a match. A null cursor yields false,
            // and use closes the cursor.
            contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
                ?.use { it.count > 0 } ?: false
        } catch (e: Exception) {
            Log.w(TAG, "contact lookup failed", e)
            true // im Fehlerfall nicht blocken: gilt als Kontakt
        }
    }

    companion object { private const val TAG = "Eltevan" }
}
