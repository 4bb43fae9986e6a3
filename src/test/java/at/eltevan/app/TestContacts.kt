package at.eltevan.app

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Stands in for the phone's contacts provider: a phone_lookup URI finds rows by number, others list all;
 * installed as broken, every query throws.
 */
class TestContacts : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?,
                       order: String?): Cursor {
        check(!broken) { "contacts provider failed" }
        val cursor = MatrixCursor(projection)
        val wanted = if (uri.pathSegments.first() == "phone_lookup") uri.lastPathSegment else null
        rows.filter { wanted == null || PhoneNumbers.same(wanted, it.second) }.forEachIndexed { id, (name, number) ->
            cursor.addRow(projection!!.map { when (it) { Phone.DISPLAY_NAME -> name; Phone.NUMBER -> number; else -> id } })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        private var rows = listOf<Pair<String, String>>()
        private var broken = false

        /** Registers the provider with these (name, number) rows, or [broken], and grants READ_CONTACTS. */
        fun install(vararg contacts: Pair<String, String>, broken: Boolean = false) {
            rows = contacts.toList()
            this.broken = broken
            Robolectric.setupContentProvider(TestContacts::class.java, ContactsContract.AUTHORITY)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        }
    }
}
