/*
 * Pairs a label and icon with a composable screen lambda.
 */
package com.rallatra

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(val label: String, val icon: ImageVector, val screen: @Composable () -> Unit)
