/*
 * Shows and edits the signed-in user's profile: personal details, phones, a list of email
 * addresses, address, username and password, an optional roster availability choice and active
 * timeslots. load fetches the profile in the background and hands it to build, which rebuilds the
 * whole form and seeds the shared state (inputs, emailRows, selectedSlots, savedUsername, canBcc,
 * availabilitySpinner). save checks the password fields, turns that state into one JSON payload,
 * and posts it, logging in again first when the password changes. Both network calls send a
 * SessionExpiredException to expired and turn other failures into a status message.
 */
package net.ixnotix.praeco

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import org.json.JSONArray
import org.json.JSONObject

class ProfileActivity : AppCompatActivity() {

    /**
     * Maps each server field name to its edit box. LinkedHashMap keeps insertion order, so the
     * payload keys follow the form order. The password boxes are kept outside this map so they are
     * never sent as plain fields.
     */
    private val inputs = LinkedHashMap<String, TextInputEditText>()
    private lateinit var currentPassword: TextInputEditText
    private lateinit var password: TextInputEditText
    private lateinit var confirm: TextInputEditText
    /**
     * The username as loaded, not as edited. save logs in with this value before a password
     * change.
     */
    private var savedUsername = ""

    private lateinit var form: LinearLayout
    private lateinit var status: TextView
    private lateinit var progress: View
    private lateinit var save: MaterialButton

    /**
     * Ids of the timeslots that will be sent. build seeds it from the profile and the checkboxes
     * update it, so selected ids with no visible checkbox are still sent back.
     */
    private val selectedSlots = HashSet<Int>()

    /**
     * One entry per editable email card, in display order. Locked emails get no entry, and Remove
     * deletes the entry, so save only sees the cards still on screen.
     */
    private val emailRows = mutableListOf<EmailRow>()

    private lateinit var emailContainer: LinearLayout
    /**
     * Stays null when the profile has no roster options, and save then leaves availability out of
     * the payload.
     */
    private var availabilitySpinner: Spinner? = null
    private var availabilityOptions: List<AvailabilityOption> = emptyList()
    /**
     * Must be set before addEmailRow runs, because it decides whether Bcc is offered in each row's
     * type list.
     */
    private var canBcc = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        setSupportActionBar(findViewById(R.id.toolbar))
        applyEdgeToEdge(this, findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.my_profile)

        form = findViewById(R.id.form)
        status = findViewById(R.id.status)
        progress = findViewById(R.id.progress)
        save = findViewById(R.id.save)
        save.setOnClickListener { save() }

        load()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun load() {
        progress.visibility = View.VISIBLE
        // The first lambda does the request and parsing. The second gets a Result that carries
        // either the Profile or the exception.
        Background.run(
            { Parse.profile(Api.get("/endpoints/ui/user/config.php?op=read")) },
            { result ->
                progress.visibility = View.GONE
                result.getOrNull()?.let { build(it) }
                result.exceptionOrNull()?.let {
                    if (it is SessionExpiredException) expired() else showStatus(errorText(it), true)
                }
            }
        )
    }

    private fun build(p: Profile) {
        // Clears the views and all shared state so a repeated build never stacks duplicate fields
        // or stale selections.
        form.removeAllViews()
        inputs.clear()
        selectedSlots.clear()
        selectedSlots.addAll(p.selected)
        savedUsername = p.fields["username"] ?: ""

        section(R.string.section_personal)
        field(p, "salutation", R.string.salutation, InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        field(p, "firstName", R.string.first_name, InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        field(p, "lastName", R.string.last_name, InputType.TYPE_TEXT_FLAG_CAP_WORDS)

        section(R.string.section_contact)
        field(p, "phone1", R.string.phone1, InputType.TYPE_CLASS_PHONE, raw = true)
        field(p, "phone2", R.string.phone2, InputType.TYPE_CLASS_PHONE, raw = true)

        section(R.string.section_email)
        hint(R.string.email_hint)
        canBcc = p.canBcc
        emailRows.clear()
        // Email rows go into their own container, so Remove can delete one card without disturbing
        // the rest of the form.
        emailContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        form.addView(emailContainer, liParams(top = 0))
        p.emails.forEach { addEmailRow(it) }
        // Offer an empty editable row when there is no editable email yet (none, or all locked).
        if (p.emails.all { it.locked }) addEmailRow(null)
        MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            setText(R.string.add_email)
            setOnClickListener { addEmailRow(null) }
            form.addView(this, liParams(top = 8))
        }

        section(R.string.section_address)
        field(p, "address1", R.string.address1, InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        field(p, "address2", R.string.address2, InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        field(p, "city", R.string.city, InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        field(p, "state", R.string.state, InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        field(p, "zip", R.string.zip, InputType.TYPE_CLASS_NUMBER, raw = true)

        section(R.string.section_security)
        field(p, "username", R.string.username, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        // These three boxes are created empty each time and are never filled from the profile.
        currentPassword = newInput(R.string.current_password, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password = true)
        password = newInput(R.string.new_password, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password = true)
        confirm = newInput(R.string.confirm_password, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password = true)
        hint(R.string.password_hint)

        availabilityOptions = p.availabilityOptions
        availabilitySpinner = null
        if (availabilityOptions.isNotEmpty()) {
            section(R.string.section_roster_availability)
            hint(R.string.roster_availability_hint)
            val spinner = Spinner(this).apply {
                adapter = ArrayAdapter(this@ProfileActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    listOf(getString(R.string.availability_none)) + availabilityOptions.map { it.name })
                // The adapter puts the "none" entry at position 0, so each option index is shifted
                // by one. If no option matches p.availability, indexOfFirst gives -1, and -1 + 1 =
                // 0 selects "none".
                setSelection(availabilityOptions.indexOfFirst { it.id == p.availability } + 1)
            }
            availabilitySpinner = spinner
            form.addView(spinner, liParams(top = 8))
        }

        section(R.string.section_availability)
        hint(R.string.availability_hint)

        val active = p.timeslots.filter { it.active }
        if (active.isEmpty()) hint(R.string.no_timeslots)
        active.forEach { slot ->
            MaterialCheckBox(this).apply {
                // When the slot has meta text, it goes on a second line under the title.
                text = if (slot.meta.isEmpty()) slot.title else "${slot.title}\n${slot.meta}"
                isChecked = slot.id in selectedSlots
                setOnCheckedChangeListener { _, on ->
                    if (on) selectedSlots.add(slot.id) else selectedSlots.remove(slot.id)
                }
                form.addView(this)
            }
        }
        if (p.selected.any { id -> active.none { it.id == id } }) hint(R.string.hidden_slots)

        save.visibility = View.VISIBLE
    }

    private fun section(title: Int) {
        TextView(this).apply {
            setText(title)
            setTextColor(getColor(R.color.praeco_brown))
            textSize = 18f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, dp(24), 0, dp(4))
            form.addView(this)
        }
    }

    private fun hint(text: Int) {
        TextView(this).apply {
            setText(text)
            setTextColor(getColor(R.color.praeco_text_muted))
            textSize = 13f
            setPadding(0, dp(4), 0, dp(4))
            form.addView(this)
        }
    }

    private fun field(p: Profile, key: String, label: Int, inputType: Int, raw: Boolean = false) {
        // Raw types such as TYPE_CLASS_PHONE are used as given. TYPE_TEXT_FLAG_* values are only
        // flags, so they are combined with TYPE_CLASS_TEXT to form a full text input type.
        val edit = newInput(label, if (raw) inputType else inputType or InputType.TYPE_CLASS_TEXT, false)
        edit.setText(p.fields[key] ?: "")
        inputs[key] = edit
    }

    // One editable email per card: the address, its delivery type with a remove button, and a label note.
    private fun addEmailRow(row: ProfileEmail?) {
        // Locked emails are not editable here; they are shown as a read-only line.
        if (row != null && row.locked) {
            TextView(this).apply {
                text = getString(R.string.email_locked, row.email)
                setTextColor(getColor(R.color.praeco_text_muted))
                setPadding(0, dp(8), 0, dp(4))
                emailContainer.addView(this)
            }
            return
        }
        // A new row, or a row with no type, defaults to type 1, the first entry.
        val currentType = row?.type ?: 1
        // Bcc is offered only when the account may use it; a row already holding type 3 or 4 keeps it selectable.
        val types = mutableListOf(1, 2).apply {
            if (canBcc) add(3)
            // If canBcc is false and the row holds type 3, the list becomes [1, 2, 3]. If the row
            // holds type 4 and canBcc is true, it becomes [1, 2, 3, 4], and 4 is shown with the
            // email_none label.
            if ((currentType == 3 || currentType == 4) && currentType !in this) add(currentType)
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(dp(12), dp(4), dp(12), dp(12))
        }
        val email = newInput(R.string.email, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false, root)
        email.setText(row?.email ?: "")
        // Delivery selector: To, Cc, Bcc.
        val spinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@ProfileActivity, android.R.layout.simple_spinner_dropdown_item,
                types.map { t -> when (t) {
                    1 -> getString(R.string.email_to)
                    2 -> getString(R.string.email_cc)
                    3 -> getString(R.string.email_bcc)
                    else -> getString(R.string.email_none)
                } })
            // If currentType is not in the list, indexOf returns -1, which is clamped to 0, so the
            // spinner shows type 1.
            setSelection(types.indexOf(currentType).coerceAtLeast(0))
        }
        val remove = MaterialButton(this, null, com.google.android.material.R.attr.borderlessButtonStyle).apply {
            setText(R.string.remove)
        }
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(spinner, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(remove)
        }
        root.addView(header, liParams(top = 8))
        val note = newInput(R.string.email_label, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, false, root)
        note.setText(row?.note ?: "")
        // The row keeps its own types list, so save can map the spinner position back to a type
        // code even when rows offer different choices.
        val emailRow = EmailRow(row?.id, root, email, note, spinner, types)
        emailRows.add(emailRow)
        remove.setOnClickListener {
            // Dropping the card from both the container and emailRows means save will not include
            // its address.
            emailContainer.removeView(root)
            emailRows.remove(emailRow)
        }
        emailContainer.addView(root, liParams(top = 8))
    }

    private fun newInput(label: Int, inputType: Int, password: Boolean, parent: LinearLayout = form): TextInputEditText {
        val layout = TextInputLayout(this).apply {
            hint = getString(label)
            if (password) endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
        }
        // Creating the edit box with the layout's context lets it pick up the TextInputLayout's
        // styling.
        val edit = TextInputEditText(layout.context).apply {
            this.inputType = inputType
            maxLines = 1
        }
        layout.addView(edit)
        parent.addView(layout, liParams(top = 8))
        return edit
    }

    private fun liParams(top: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(top) }

    /**
     * Turns dp into pixels and truncates. At density 2.75, dp(12) = 33 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun save() {
        val username = inputs["username"]?.text.toString().trim()
        if (username.isEmpty()) {
            showStatus(getString(R.string.err_username_empty), true)
            return
        }
        val newPassword = password.text.toString()
        val confirmText = confirm.text.toString()
        // Typing in either the new or the confirm box counts as a password change, so a confirm
        // with an empty new password is caught by the mismatch check.
        val changingPassword = newPassword.isNotEmpty() || confirmText.isNotEmpty()
        val current = currentPassword.text.toString()
        if (changingPassword && current.isEmpty()) {
            showStatus(getString(R.string.err_current_required), true)
            return
        }
        if (changingPassword && newPassword != confirmText) {
            showStatus(getString(R.string.err_password_mismatch), true)
            return
        }

        val payload = JSONObject()
        // Values are trimmed before sending, except the password fields.
        inputs.forEach { (key, edit) -> payload.put(key, edit.text.toString().trim()) }
        // Only send the password when it is being changed.
        if (changingPassword) payload.put("password", newPassword).put("password_confirm", confirmText)
        payload.put("timeslots", JSONArray(selectedSlots.toList()))
        val spinner = availabilitySpinner
        if (spinner != null) {
            // Position 0 is "none": getOrNull(-1) returns null, which is sent as JSON null.
            // Position 2 maps to availabilityOptions[1].
            val picked = availabilityOptions.getOrNull(spinner.selectedItemPosition - 1)
            payload.put("availability", picked?.id ?: JSONObject.NULL)
        }
        // Rows with an empty address are skipped.
        val emailsJson = JSONArray()
        emailRows.forEach { row ->
            val addr = row.email.text.toString().trim()
            if (addr.isNotEmpty()) {
                // The spinner positions line up with row.types because the adapter was built by
                // mapping that same list.
                val pick = row.type.selectedItemPosition
                val entry = JSONObject()
                    .put("id", row.id ?: JSONObject.NULL)
                    .put("email", addr)
                    .put("emailtype", row.types[pick])
                    .put("note", row.note.text.toString().trim())
                emailsJson.put(entry)
            }
        }
        payload.put("emails", emailsJson)

        // Disabling the button until the callback runs keeps a second tap from sending another
        // request while one is in flight.
        save.isEnabled = false
        progress.visibility = View.VISIBLE
        showStatus(null)

        Background.run({
            // A password change needs a fresh session token obtained with the current password.
            if (changingPassword) {
                // If this login throws, the post is skipped and the exception reaches the
                // callback. There, errorText turns the "Invalid credentials" message into the
                // wrong-current-password text.
                val fresh = Api.login(savedUsername, current)
                // Only the token is replaced. The stored user id and display name are passed back
                // unchanged.
                Session.save(fresh.token, Session.userId, Session.displayName)
            }
            Api.postJson("/endpoints/ui/user/config.php", payload.toString())
        }, { posted ->
            save.isEnabled = true
            progress.visibility = View.GONE
            posted.getOrNull()?.let { body ->
                val json = runCatching { JSONObject(body) }.getOrNull()
                // A body that is not JSON, or has no true "ok" flag, counts as a failure.
                if (json?.optBoolean("ok") == true) {
                    val name = listOf(inputs["firstName"]?.text.toString().trim(),
                        inputs["lastName"]?.text.toString().trim())
                        .filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { username }
                    Session.setName(name)
                    Toast.makeText(this, R.string.profile_saved, Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                    finish()
                } else {
                    // optString returns an empty string when "error" is missing, and that falls
                    // through to the generic save-failed message.
                    showStatus(serverError(json?.optString("error") ?: ""), true)
                }
            }
            posted.exceptionOrNull()?.let {
                if (it is SessionExpiredException) expired() else showStatus(errorText(it), true)
            }
        })
    }

    /**
     * Turns the server's error codes into local strings. Any unknown code, including an empty one,
     * gives err_save_failed.
     */
    private fun serverError(code: String): String = when (code) {
        "username_empty" -> getString(R.string.err_username_empty)
        "username_taken" -> getString(R.string.err_username_taken)
        "email_invalid" -> getString(R.string.err_email_invalid)
        "email_type_invalid" -> getString(R.string.err_email_type)
        "email_duplicate" -> getString(R.string.err_email_duplicate)
        "email_too_many" -> getString(R.string.err_email_too_many)
        "password_empty" -> getString(R.string.err_password_empty)
        "password_mismatch" -> getString(R.string.err_password_mismatch)
        "availability_invalid" -> getString(R.string.err_availability)
        else -> getString(R.string.err_save_failed)
    }

    private fun errorText(e: Throwable): String = when {
        // Only this exact server message gets its own text. Any other ApiException shows its
        // message as it is, and non-API failures are shown as no connection.
        e is ApiException && e.message == "Invalid credentials" -> getString(R.string.err_current_wrong)
        e is ApiException -> e.message ?: ""
        else -> getString(R.string.no_connection)
    }

    private fun showStatus(text: String?, error: Boolean = false) {
        status.text = text
        // Errors use a fixed ARGB colour, and normal status text uses the theme's muted colour.
        status.setTextColor(if (error) 0xFFB00020.toInt() else getColor(R.color.praeco_text_muted))
        // Passing null or an empty string hides the status line completely.
        status.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun expired() {
        Session.clear()
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login screen cannot
        // return to this form.
        startActivity(Intent(this, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_EXPIRED, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
