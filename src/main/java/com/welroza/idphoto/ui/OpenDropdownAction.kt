/*
 * Sets the shared expanded state to true, so a dropdown reading it opens.
 */
package com.welroza.idphoto.ui

import androidx.compose.runtime.MutableState

class OpenDropdownAction(val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = true
    }
}
