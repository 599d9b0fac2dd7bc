package com.prilevel.player

import android.text.Editable
import android.text.TextWatcher

/**
 * Hands the text to onChanged after every change; a cleared field gives "".
 */
class SimpleTextWatcher(private val onChanged: (CharSequence) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        onChanged(s ?: "")
    }
}
