/*
 * Sets the shared expanded state to false, so a dropdown reading it closes.
 */
package com.welroza.idphoto.ui

import androidx.compose.runtime.MutableState

class CloseDropdownAction(val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
