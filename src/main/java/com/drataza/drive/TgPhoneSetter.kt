/*
 * Replaces the phone state's value with the given text.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

fun TgPhoneSetter(tgPhoneState: MutableState<String>, value: String) {
    tgPhoneState.value = value
}
