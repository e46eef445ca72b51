package com.drarotec.control.ui

import android.text.Editable
import android.text.TextWatcher

/** TextWatcher that reports the text after each change (empty string for null). */
class ChatFragmentWatcher(private val onChanged: (String) -> Unit) : TextWatcher {
    /**
     * Change positions are never reported; listeners receive only the whole text after each edit.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) { onChanged(s?.toString() ?: "") }
}
