/*
 * Five composable lambdas with a RowScope receiver, each drawing one Text with a fixed dpi label,
 * for use as the content slot of a row-based component.
 */
package com.welroza.idphoto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

val dpi300: @Composable RowScope.() -> Unit = { Text(text = "300dpi") }

val dpi600: @Composable RowScope.() -> Unit = { Text(text = "600dpi") }

val dpi800: @Composable RowScope.() -> Unit = { Text(text = "800dpi") }

val dpi1200: @Composable RowScope.() -> Unit = { Text(text = "1200dpi") }

val dpi1600: @Composable RowScope.() -> Unit = { Text(text = "1600dpi") }
