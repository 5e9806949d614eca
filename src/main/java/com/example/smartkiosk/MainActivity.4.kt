package com.example.smartkiosk

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import coil.compose.AsyncImage
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import java.net.URLEncoder

/**
 * This is the base for fallback menu URLs, joined with KEY_MENU as the path segment.
 */
private const val BASE_URL = "http://192.168.1.23:8081"

private const val KEY_QUEUE = "queue"

private const val KEY_MENU = "menu"

/**
 * The board, buttons, reservation and per-mode animations default to null, empty or "", so a kiosk
 * can omit any of them.
 */
private data class KioskInfo(
    val businessName: String,
    val businessImage: String,
    val animasyon: String,
    val allowDining: Boolean,
    val allowQueue: Boolean,
    val dineQr: String,
    val queueQr: String,
    val menuBoard: MenuBoard? = null,
    val buttons: List<KioskButton> = emptyList(),
    val reservationMenu: Reservation? = null,
    val dineAnimasyon: String = "",
    val queueAnimasyon: String = "",
    val menuAnimasyon: String = ""
)

/**
 * A reservation produces a call button only when enabled is true and phone is non-blank.
 */
private data class Reservation(
    val enabled: Boolean,
    val name: String,
    val phone: String
)

private data class MenuBoard(
    val enabled: Boolean,
    val title: String,
    val templateId: String,
    val sections: List<MenuSection>,
    val buttons: List<KioskButton>,
    val reservation: Reservation? = null
)

/**
 * A blank targetUrl means the menu URL is built from text instead.
 */
private data class KioskButton(
    val text: String,
    val targetUrl: String
)

/**
 * A non-blank price on the section hides the per-item prices inside it.
 */
private data class MenuSection(
    val name: String,
    val price: String,
    val items: List<MenuItem>,
    val description: String,
    val image: String
)

/**
 * The price is kept as text and shown as given, after "₺".
 */
private data class MenuItem(
    val name: String,
    val price: String
)

/**
 * The background and textOnBg colours apply to the screen and top bar. The button colour fills the
 * action and reservation buttons.
 */
private data class ThemeColors(
    val background: Color,
    val card: Color,
    val textOnBg: Color,
    val textOnCard: Color,
    val button: Color
)

private val DefaultColors = ThemeColors(
    background = Color(0xFFF5F5F5),
    card = Color.White,
    textOnBg = Color(0xFF1D1B20),
    textOnCard = Color(0xFF1D1B20),
    button = Color(0xFF6750A4)
)

private val NatureGreenColors = ThemeColors(
    background = Color(0xFFF1F8E9),
    card = Color(0xFFE8F5E9),
    textOnBg = Color(0xFF1B5E20),
    textOnCard = Color(0xFF1B5E20),
    button = Color(0xFF2E7D32)
)

private const val KEY_RESERVATION = "reservation"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MenuScreen(
    kiosk: KioskInfo,
    colors: ThemeColors,
    onButton: (String) -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    // This flag drives the logout dialog. It is held with remember, so it survives recomposition
    // but not leaving the screen.
    var askLogout by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        text = kiosk.businessName,
                        fontWeight = FontWeight.Bold,
                        color = colors.textOnBg
                    )
                },
                navigationIcon = {
                    if (kiosk.businessImage.isNotBlank()) {
                        // The logo appears only for a non-blank businessImage, cropped into a 34dp
                        // circle.
                        AsyncImage(
                            model = kiosk.businessImage,
                            contentDescription = "Logo",
                            modifier = Modifier
                                .size(34.dp)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    }
                },
                actions = {
                    IconButton(onClick = { askLogout = true }) {
                        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Çıkış")
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = colors.background,
                    titleContentColor = colors.textOnBg
                )
            )
        },
        containerColor = colors.background
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.background)
                .padding(pad)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                val animasyon = kiosk.animasyon
                // A blank animation URL leaves the Box empty, but its 8dp vertical padding still
                // takes space.
                if (animasyon.isNullOrBlank()) {
                } else {
                    // The composition is fetched from the URL and stays null until it loads. Until
                    // then LottieAnimation draws nothing in its 64dp slot.
                    val composition by rememberLottieComposition(LottieCompositionSpec.Url(kiosk.animasyon))
                    // IterateForever keeps the animation looping for as long as this screen is
                    // shown.
                    val animateProgress by animateLottieCompositionAsState(
                        composition = composition,
                        iterations = LottieConstants.IterateForever
                    )
                    LottieAnimation(
                        composition = composition,
                        progress = animateProgress,
                        modifier = Modifier.size(64.dp)
                    )
                }
            }
            val board = kiosk.menuBoard
            if (board != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Each section draws an optional heading, a card with its items, description
                    // and image, then a 14dp gap. A section with a blank name still gets its card,
                    // just without a heading.
                    board.sections.forEach { sec ->
                        if (sec.name.isNotBlank()) {
                            Text(
                                text = sec.name,
                                modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
                                color = colors.textOnBg,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                        // The card background is fixed white and does not follow the theme
                        // colours.
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White)
                        ) {
                            Column(Modifier.fillMaxWidth().padding(4.dp)) {
                                sec.items.forEach { item ->
                                    Row(
                                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            text = item.name + if (item.price.isNotBlank() && sec.price.isBlank()) " — ₺${item.price}" else "",
                                            fontSize = 16.sp,
                                            modifier = Modifier.weight(1f)
                                        )
                                    }
                                }
                                if (sec.description.isNotBlank()) {
                                    Text(
                                        text = sec.description,
                                        fontSize = 14.sp,
                                        modifier = Modifier.padding(top = 4.dp)
                                    )
                                }
                                // The image is shown only for a non-blank URL, cropped to the full
                                // width at 140dp high.
                                if (sec.image.isNotBlank()) {
                                    AsyncImage(
                                        model = sec.image,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(140.dp)
                                            .clip(RoundedCornerShape(10.dp)),
                                        contentScale = ContentScale.Crop
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(14.dp))
                    }
                    val r = board.reservation
                    if (r != null) {
                        val enabled = r.enabled
                        val hasPhone = r.phone.isNotBlank()
                        // The button is drawn only when the reservation is enabled and has a
                        // non-blank phone. An enabled reservation with a blank phone shows
                        // nothing.
                        if (enabled && hasPhone) {
                            Spacer(Modifier.height(6.dp))
                            // Tapping strips the phone to digits and '+' before building the tel:
                            // URI, so "+90 (212) 555-0100" dials as "+902125550100". ACTION_DIAL
                            // only opens the dialer with the number filled in and does not place
                            // the call.
                            Button(
                                onClick = {
                                    val uri = "tel:${r.phone.filter { it.isDigit() || it == '+' }}".toUri()
                                    context.startActivity(Intent(Intent.ACTION_DIAL, uri))
                                },
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = colors.button)
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    // Because enabled is already required above, the label depends
                                    // only on the name. A non-blank name gives "<name>
                                    // REZERVASYON", and a blank one gives plain "REZERVASYON". The
                                    // phone is always shown underneath.
                                    when {
                                        r.enabled && r.name.isNotBlank() -> {
                                            Text(
                                                "${r.name} REZERVASYON",
                                                fontWeight = FontWeight.SemiBold,
                                                color = Color.White
                                            )
                                            Text(r.phone, color = Color.White.copy(alpha = 0.9f))
                                        }
                                        r.enabled -> {
                                            Text("REZERVASYON", fontWeight = FontWeight.SemiBold, color = Color.White)
                                            Text(r.phone, color = Color.White.copy(alpha = 0.9f))
                                        }
                                        else -> {
                                            Text("Ara", fontWeight = FontWeight.SemiBold, color = Color.White)
                                            Text(r.phone, color = Color.White.copy(alpha = 0.9f))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            val buttons = kiosk.buttons.orEmpty()
            if (buttons.isNotEmpty()) {
                // Without a menu board, the button area takes the full height and centres its
                // content. With a board, it sits at the top, below the sections.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 24.dp)
                        .then(if (kiosk.menuBoard == null) Modifier.fillMaxHeight() else Modifier),
                    contentAlignment = if (kiosk.menuBoard == null) Alignment.Center else Alignment.TopCenter
                ) {
                    // Exactly one button is drawn as a single wide button. Two or more go into the
                    // adaptive grid.
                    if (buttons.size == 1) {
                        // A single button uses the same fallback as the grid when targetUrl is
                        // blank, with the button text placed after title=.
                        Button(
                            onClick = {
                                onButton(
                                    buttons.first().targetUrl.ifBlank {
                                        "$BASE_URL/$KEY_MENU?scope=section&title=${buttons.first().text}"
                                    }
                                )
                            },
                            modifier = Modifier
                                .fillMaxWidth(0.8f)
                                .height(56.dp)
                                .clip(RoundedCornerShape(22.dp)),
                            colors = ButtonDefaults.buttonColors(containerColor = colors.button)
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(buttons.first().text, fontWeight = FontWeight.SemiBold, color = Color.White)
                                Text("Tıkla ve menü gör", color = Color.White.copy(0.9f))
                            }
                        }
                    } else {
                        // Adaptive(220.dp) fits as many columns as allow at least 220dp each,
                        // counting the 12dp spacing. At 568dp of width, (568 + 12) / (220 + 12)
                        // gives 2 columns.
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(220.dp),
                            modifier = Modifier.wrapContentHeight().fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            items(
                                count = buttons.size,
                                key = { i -> buttons[i].text + "_" + i },
                                span = { GridItemSpan(1) }
                            ) { i ->
                                val b = buttons[i]
                                // A blank targetUrl falls back to the menu URL with scope=section
                                // and the button text as title, URL-encoded as UTF-8. "Sıcak
                                // İçecekler" becomes "S%C4%B1cak+%C4%B0%C3%A7ecekler", and a space
                                // becomes '+'.
                                Button(
                                    onClick = {
                                        onButton(
                                            b.targetUrl.ifBlank {
                                                "$BASE_URL/$KEY_MENU?scope=section&title=" +
                                                        URLEncoder.encode(b.text, "UTF-8")
                                            }
                                        )
                                    },
                                    modifier = Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(16.dp)),
                                    colors = ButtonDefaults.buttonColors(containerColor = colors.button)
                                ) {
                                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                        Text(b.text, fontWeight = FontWeight.SemiBold, color = Color.White)
                                        Text("Tıkla ve menü gör", color = Color.White.copy(0.9f))
                                    }
                                }
                            }
                        }
                    }
                    // This reservation comes from kiosk.reservationMenu, separate from
                    // board.reservation. When both are set, both buttons can appear. It is drawn
                    // only if the button list is non-empty, since it sits inside that block.
                    val r = kiosk.reservationMenu
                    if (r != null) {
                        val enabled = r.enabled
                        val hasPhone = r.phone.isNotBlank()
                        // As with the board reservation, it shows only when enabled and the phone
                        // is non-blank.
                        if (enabled && hasPhone) {
                            Spacer(Modifier.height(16.dp))
                            Button(
                                onClick = {
                                    val uri = "tel:${r.phone.filter { it.isDigit() || it == '+' }}".toUri()
                                    context.startActivity(Intent(Intent.ACTION_DIAL, uri))
                                },
                                modifier = Modifier.align(Alignment.Center),
                                shape = RoundedCornerShape(16.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = colors.button)
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    if (r.name.isNotBlank()) {
                                        Text(
                                            "${r.name} REZERVASYON",
                                            fontWeight = FontWeight.SemiBold,
                                            color = Color.White
                                        )
                                    } else {
                                        Text("REZERVASYON", fontWeight = FontWeight.SemiBold, color = Color.White)
                                    }
                                    Text(r.phone, color = Color.White.copy(alpha = 0.9f))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // The dialog is drawn outside the Scaffold while askLogout is true. Every exit path clears the
    // flag. Confirming clears it before calling onLogout, so the dialog is gone even if onLogout
    // keeps this screen.
    if (askLogout) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { askLogout = false },
            confirmButton = {
                Button(onClick = {
                    askLogout = false
                    onLogout()
                }) { Text("Çıkış yap") }
            },
            dismissButton = {
                OutlinedButton(onClick = { askLogout = false }) { Text("İptal") }
            },
            title = { Text("Çıkış") },
            text = { Text("Bu tabletten çıkmak istiyor musun? QR ile yeniden giriş yapman gerekir.") }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Preview(
    name = "Phone",
    showBackground = true,
    widthDp = 360,
    heightDp = 780
)
@Composable
private fun ChoiceScreenPreview() {
    // With no menu board and no buttons, this preview exercises the bare choice screen.
    val kiosk = KioskInfo(
        businessName      = "Demo Bistro",
        businessImage     = "https://cdn.example/uploads/logo.png",
        animasyon         = "",
        allowDining       = true,
        allowQueue        = false,
        dineQr            = "",
        queueQr           = "",
        menuBoard         = null,
        buttons           = emptyList(),
        reservationMenu   = null
    )
    ChoiceScreen(
        kiosk = kiosk,
        colors = NatureGreenColors,
        onSelDining = {},
        onSelQueue = {},
        onSelMenu = {},
        onLogout = {}
    )
}
