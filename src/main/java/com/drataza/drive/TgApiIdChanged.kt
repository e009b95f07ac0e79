/*
 * Returns a callback that writes each new string into tgApiIdState as given.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

fun tgApiIdChanged(tgApiIdState: MutableState<String>): (String) -> Unit = { tgApiIdState.value = it }
