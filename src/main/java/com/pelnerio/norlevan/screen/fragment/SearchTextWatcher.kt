/*
 * Forwards each completed edit of the search text to the fragment's adapter as its filter, while
 * the other two TextWatcher callbacks do nothing.
 */
package com.pelnerio.norlevan.screen.fragment

import android.text.Editable
import android.text.TextWatcher

class SearchTextWatcher(private val fragment: RemoteFileFragment) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

    override fun afterTextChanged(editable: Editable?) {
        fragment.adapter.setFilter(editable.toString())
    }
}
