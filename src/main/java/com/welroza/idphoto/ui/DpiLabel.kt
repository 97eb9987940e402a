/*
 * Renders the view model's printDpi value followed by "dpi" as a text label for a row.
 */
package com.welroza.idphoto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

class DpiLabel(val fragment: MainFragment) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(text = "${fragment.viewModel.printDpi}dpi")
    }
}
