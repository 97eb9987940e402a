/*
 * Passes 300 to the view model's setDpi, then clears expanded to close the menu.
 */
package com.welroza.idphoto.ui

import androidx.compose.runtime.MutableState

class SetDpi300Action(val fragment: MainFragment, val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        fragment.viewModel.setDpi(300)
        expanded.value = false
    }
}
