package com.example.smartkiosk

/**
 * A button's display title paired with its target URL.
 */
data class KioskButton(
    val title: String,
    val url: String
)
