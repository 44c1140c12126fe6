package com.telbedex

import androidx.compose.ui.graphics.Color

// Timer and accent colours; white text stays readable on Panel and Dark.
val Yellow = Color(0xFFFFD23F)
val Green = Color(0xFF3DDC84)
val Red = Color(0xFFFF4D4D)
val Panel = Color(0xFF1E2A30)
val Dark = Color(0xFF101416)
