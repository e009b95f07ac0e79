package com.drataza.drive

import androidx.compose.runtime.MutableState

fun TgCodeSetter(tgCodeState: MutableState<String>, value: String) {
    tgCodeState.value = value
}
