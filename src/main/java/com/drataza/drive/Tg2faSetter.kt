/*
 * Replaces the password state's value with the given text.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

fun Tg2faSetter(tg2faState: MutableState<String>, value: String) {
    tg2faState.value = value
}
