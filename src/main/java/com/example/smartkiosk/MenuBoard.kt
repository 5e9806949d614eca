package com.example.smartkiosk

/**
 * Menu sections plus an optional reservation, null when none.
 */
data class MenuBoard(
    val sections: List<MenuSection>,
    val reservation: Reservation? = null
)
