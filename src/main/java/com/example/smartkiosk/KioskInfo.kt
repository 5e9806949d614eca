package com.example.smartkiosk

/** Kiosk genel bilgileri (zengin veri) */
data class KioskInfo(
    val code: String,
    val url: String,
    val firmaAdi: String,
    val logoUrl: String?,
    val lisansBitis: String,
    val animasyon: String?,
    val orientation: String?,
    val lock: Boolean,
    val buttons: List<KioskButton>?,
    val menuBoard: MenuBoard?,
    val themeBg: String?,
    val themeBtn: String?,
    val reservationMenu: Reservation? = null
)
