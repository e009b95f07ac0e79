/*
 * Returns a callback that writes each new string into tgApiHashState as given.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

fun tgApiHashChanged(tgApiHashState: MutableState<String>): (String) -> Unit = { tgApiHashState.value = it }
