package net.ixnotix.praeco

import android.widget.LinearLayout
import android.widget.Spinner
import com.google.android.material.textfield.TextInputEditText

/** One editable e-mail card of the profile form; [types] are the e-mail types offered by [type]. */
class EmailRow(
    val id: Int?,
    val root: LinearLayout,
    val email: TextInputEditText,
    val note: TextInputEditText,
    val type: Spinner,
    val types: List<Int>,
)
