/*
 * Runs ProfileActivity in Robolectric against the StubServer rule: it loads the form, edits it,
 * saves, and reads the stored profile back from the server. The helpers find fields by walking the
 * whole view tree under the form and matching each text field's hint, so the tests do not depend
 * on view ids. save clicks the button, waits until the screen either finishes (a successful save)
 * or enables the button again (a refused save), and returns the status text. Each test opens its
 * own signed-in screen.
 */
package net.ixnotix.praeco

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

/** ProfileActivity against the stand-in: loading, saving, its rules and the server's error codes. */
@RunWith(PraecoTestRunner::class)
class ProfileTest {
    @get:Rule val server = StubServer()

    private fun open(): ProfileActivity {
        server.login()
        val a = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // The save button becomes visible only after the profile has loaded, so waiting on it
        // keeps the form from being read while still empty.
        waitFor("the profile") { a.findViewById<View>(R.id.save).visibility == View.VISIBLE }
        return a
    }
    /**
     * Depth first, with the view itself before its children; views that are not groups add only
     * themselves.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    private inline fun <reified T> ProfileActivity.views() = all(findViewById(R.id.form)).filterIsInstance<T>()
    /**
     * Throws if no text field has that hint.
     */
    private fun ProfileActivity.input(hint: Int) = views<TextInputLayout>().first { it.hint == getString(hint) }.editText!!
    private fun ProfileActivity.set(vararg fields: Pair<Int, String>) = fields.forEach { (h, t) -> input(h).setText(t) }
    private fun ProfileActivity.save(): String {
        findViewById<View>(R.id.save).performClick()
        // A successful save finishes the screen; a refused one enables the button again, and the
        // status text then holds the reason.
        waitFor("the save") { isFinishing || findViewById<View>(R.id.save).isEnabled }
        return findViewById<TextView>(R.id.status).text.toString()
    }
    /**
     * Read from the server, not from the form, so the assertions check what was actually stored.
     */
    private fun read() = Parse.profile(Api.get("/endpoints/ui/user/config.php?op=read"))

    @Test
    fun loadsAndSaves() {
        val a = open()
        assertEquals("Anna", a.input(R.string.first_name).text.toString())
        assertEquals("anna@mail.example", a.input(R.string.email).text.toString())
        assertTrue("anna.novak@parish.example (managed by the parish office)" in texts(a.findViewById(R.id.form)))
        // The e-mail type spinner comes first in the tree and the availability spinner second; the
        // type list offers three entries, and Cc is the current selection.
        val (type, availability) = a.views<Spinner>()
        assertEquals(listOf("To", "Cc", "Bcc", "Cc"), (0..2).map { type.adapter.getItem(it) } + type.selectedItem)
        assertEquals("Weekends", availability.selectedItem)
        val boxes = a.views<CheckBox>()
        assertEquals(listOf("Saturday @ 5:00 PM\nLector | Vigil Mass", "Sunday @ 8:30 AM\nLector", "Sunday @ 11:00 AM\nLector | Choir Mass"),
            boxes.map { it.text.toString() })
        // The loaded profile has the first two slots checked and the third unchecked.
        assertEquals(listOf(true, true, false), boxes.map { it.isChecked })
        a.set(R.string.first_name to "Annie")
        type.setSelection(0)
        availability.setSelection(3)
        boxes[0].isChecked = false
        boxes[2].isChecked = true
        a.save()
        assertTrue(a.isFinishing)
        assertEquals(a.getString(R.string.profile_saved), ShadowToast.getTextOfLatestToast())
        val p = read()
        // After the edits, the server holds the new first name, the chosen availability index, the
        // changed slot set and the e-mail types.
        assertEquals(listOf("Annie", 3, setOf(2, 3, 4), listOf(1, 1)),
            listOf(p.fields["firstName"], p.availability, p.selected, p.emails.map { it.type }))
        // Saving also updates the session's display name, which the main screen's greeting then
        // uses.
        assertEquals("Annie Novak", Session.displayName)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the greeting") { "Hello, Annie Novak!" in texts(main.findViewById(R.id.content)) }
    }

    @Test
    fun passwordChange() {
        val a = open()
        a.set(R.string.current_password to "wrong", R.string.new_password to "psalm23", R.string.confirm_password to "psalm23")
        // A wrong current password is refused by the server and the screen stays open, so the
        // retry only needs to fix that one field.
        assertEquals(a.getString(R.string.err_current_wrong), a.save())
        a.set(R.string.current_password to "lector1")
        a.save()
        assertTrue(a.isFinishing)
        // After the change the new password logs in and the old one is refused.
        assertEquals("Anna Novak", Api.login("anna", "psalm23").name)
        assertTrue(runCatching { Api.login("anna", "lector1") }.exceptionOrNull() is ApiException)
    }

    @Test
    fun saveRules() {
        val a = open()
        // With the server unreachable, the three messages below can only come from checks made
        // before any request: blank username, confirmation without current password, and a new
        // password that differs from its confirmation.
        server.after()
        a.set(R.string.username to " ")
        assertEquals(a.getString(R.string.err_username_empty), a.save())
        a.set(R.string.username to "anna", R.string.confirm_password to "x")
        assertEquals(a.getString(R.string.err_current_required), a.save())
        a.set(R.string.current_password to "lector1", R.string.new_password to "y")
        assertEquals(a.getString(R.string.err_password_mismatch), a.save())
    }

    @Test
    fun serverErrors() {
        val a = open()
        a.set(R.string.username to "Ben")
        // These errors come from the server: a username already taken, a malformed address, and an
        // address that differs only in letter case from the parish-managed one, so the duplicate
        // check ignores case.
        assertEquals(a.getString(R.string.err_username_taken), a.save())
        a.set(R.string.username to "anna", R.string.email to "anna@mail")
        assertEquals(a.getString(R.string.err_email_invalid), a.save())
        a.set(R.string.email to "ANNA.novak@parish.example")
        assertEquals(a.getString(R.string.err_email_duplicate), a.save())
        // None of the refused saves changed the stored username.
        assertEquals("anna", read().fields["username"])
    }
}
