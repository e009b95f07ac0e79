package com.drataza.drive

import androidx.compose.runtime.MutableState

fun TgCodeSetter(tgCodeState: MutableState<String>, it: String) {
    tgCodeState.value = it
}
