/*
 * Replaces the password state's value with the given text.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

fun Tg2faSetter(tg2faState: MutableState<String>, it: String) {
    tg2faState.value = it
}
