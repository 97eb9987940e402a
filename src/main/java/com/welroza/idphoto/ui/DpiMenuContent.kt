/*
 * Fills a dropdown menu with five fixed print resolutions, from 300 to 1600. Each item's click
 * handler is its own action object built from the same fragment and expanded state. Choosing an
 * item passes its number to the view model's setDpi, then sets expanded to false, which closes the
 * menu.
 */
package com.welroza.idphoto.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DpiMenuContent(
    val fragment: MainFragment,
    val expanded: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Each label is paired with its handler's value by hand, so both must change together.
        DropdownMenuItem(
            onClick = SetDpi300Action(fragment, expanded),
            content = { Text("300dpi") }
        )
        DropdownMenuItem(
            onClick = SetDpi600Action(fragment, expanded),
            content = { Text("600dpi") }
        )
        DropdownMenuItem(
            onClick = SetDpi800Action(fragment, expanded),
            content = { Text("800dpi") }
        )
        DropdownMenuItem(
            onClick = SetDpi1200Action(fragment, expanded),
            content = { Text("1200dpi") }
        )
        DropdownMenuItem(
            onClick = SetDpi1600Action(fragment, expanded),
            content = { Text("1600dpi") }
        )
    }
}
