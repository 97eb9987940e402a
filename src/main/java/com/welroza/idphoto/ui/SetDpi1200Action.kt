/*
 * Passes 1200 to the view model's setDpi, then clears expanded to close the menu.
 */
package com.welroza.idphoto.ui

import androidx.compose.runtime.MutableState

class SetDpi1200Action(val fragment: MainFragment, val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        fragment.viewModel.setDpi(1200)
        expanded.value = false
    }
}
