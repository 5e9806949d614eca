/*
 * Runs a kiosk app whose activity gives Compose callbacks that set the screen orientation, start
 * lock task mode and paint the window background. Kiosk setup comes from a form POST of the
 * business code to the panel's validate.php. Its JSON is read through alias keys into a KioskInfo:
 * colors are normalized to #rrggbb, special buttons become a reservation or a menu board, and the
 * remaining buttons stay as links. MenuScreen draws that KioskInfo and hands each chosen URL up
 * through onButton. WebScreen shows a URL in a WebView whose back button walks the page history
 * first. The color helpers share normHex, so palette lookup and contrast work on one lowercase
 * form, and the location helpers ask for permission and then check the device settings before
 * continuing.
 */
package com.example.smartkiosk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color.parseColor
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import coil.compose.AsyncImage
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import java.net.URLEncoder
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The kiosk's one screen: SmartKioskApp, which asks it to turn and pin the app and to paint the window.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setOrientation accepts two strings for each orientation; any other value, including
        // null-like text, leaves requestedOrientation as it was, but a true lock still starts lock
        // task mode. setWindowBg hands hex straight to parseColor, so it must be a form parseColor
        // accepts, such as #rrggbb; other text makes it throw IllegalArgumentException.
        setContent {
            SmartKioskApp(
                setOrientation = { orientation, lock ->
                    when (orientation) {
                        "landscape", "yatay" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        "portrait", "dikey" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                    // The kiosk lock the panel asks for pins the app to the screen.
                    if (lock) startLockTask()
                },
                setWindowBg = { hex -> window.setBackgroundDrawable(ColorDrawable(parseColor(hex))) }
            )
        }
    }
}

/**
 * Two navigation states: the menu, or a web page at url. Menu is a single object, and Web is a
 * data class, so two Web states with the same url compare equal.
 */
sealed class ScreenState {
    object Menu : ScreenState()
    data class Web(val url: String) : ScreenState()
}

// Android's holo blue.
private val Holo = Color(0xFF33B5E5)

/**
 * A full URL that is not built through panelUrl, so the smartkiosk.panel property does not change
 * where location updates go.
 */
private const val LOCATION_API =
    "https://panel.example/kiosk-panel/api/kiosk/location_update.php"

/**
 * Each pair is a background hex and the button hex that goes with it, all written as lowercase
 * #rrggbb. mapPalette compares a normalized background against the first element by exact string
 * equality, so an entry written in upper case or in three-digit form would never match.
 */
private val PANEL_PALETTE: List<Pair<String, String>> = listOf(
    "#e9f8f9" to "#186f9e", "#aaffaa" to "#1e964a", "#25c952" to "#09542a",
    "#66dd66" to "#125616", "#f3f6a0" to "#9c8b00", "#f5f6fc" to "#19206e",
    "#76c9b0" to "#164c45", "#deeaff" to "#165188", "#8b2fd7" to "#ffffff",
    "#0066ff" to "#ffffff", "#1a2456" to "#ffffff", "#1e5f73" to "#ffffff",
    "#212124" to "#ffffff", "#ffffff" to "#186f9e", "#f7f0fc" to "#9741ff",
    "#f6fff5" to "#37ab37", "#eeece2" to "#8c7c4a", "#bde3de" to "#02534e",
    "#b7dac6" to "#206843"
)

// Checks the device location settings; if they can be fixed by the user, shows the
// system resolution dialog, otherwise continues with onReady.
fun ensureLocationEnabled(ctx: Context, req: LocationRequest, onReady: () -> Unit) {
    // The settings check covers only the one LocationRequest passed in, so the result reflects
    // that request's accuracy and interval needs.
    val settingsReq = LocationSettingsRequest.Builder().addLocationRequest(req).build()
    val client = LocationServices.getSettingsClient(ctx)
    // onReady runs on success and on every failure path except a resolution that starts.
    // startResolutionForResult needs an Activity, so a plain Context skips the dialog and goes
    // straight on. When the dialog does open, onReady is not called here; the user's choice comes
    // back as an activity result under request code 9101.
    client.checkLocationSettings(settingsReq)
        .addOnSuccessListener { onReady() }
        .addOnFailureListener { ex ->
            if (ex is ResolvableApiException && ctx is Activity) {
                // If launching the resolution intent throws, the flow still continues through
                // onReady instead of stopping.
                try {
                    ex.startResolutionForResult(ctx, 9101)
                } catch (e: Exception) {
                    onReady()
                }
            } else {
                onReady()
            }
        }
}

/**
 * Shows the intro Lottie asset at 140dp, centered over white, with the app name near the bottom.
 * With default iterations the animation plays once. While the asset is still loading, composition
 * is null and LottieAnimation draws nothing, so only the text shows.
 */
@Composable
fun SplashScreen() {
    val composition by rememberLottieComposition(
        LottieCompositionSpec.Asset("intro_anim.json")
    )

    val progress by animateLottieCompositionAsState(
        composition = composition
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        LottieAnimation(
            composition = composition,
            progress = progress,
            modifier = Modifier.size(140.dp)
        )

        Text(
            "Smart Kiosk",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 42.dp),
            color = Color(0xFF288C53),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// Login card: the business code is kept upper-cased and the button only logs in with a non-blank code.
@Composable
fun LoginScreen(onLogin: (String)->Unit) {
    var code by remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize().background(Color(0xFFF7F9FD)), contentAlignment = Alignment.TopStart) {
        Column(Modifier.align(Alignment.Center).fillMaxWidth(0.9f).clip(RoundedCornerShape(24.dp))
            .background(Color.White).padding(24.dp), horizontalAlignment=Alignment.CenterHorizontally, verticalArrangement=Arrangement.Top) {
            // Uses the same intro asset as the splash at 72dp, played once.
            val comp by rememberLottieComposition(LottieCompositionSpec.Asset("intro_anim.json"))
            val progress by animateLottieCompositionAsState(comp)
            LottieAnimation(composition=comp, progress=progress, modifier=Modifier.size(72.dp))
            Spacer(Modifier.height(12.dp)); Text("İşletme Kodu ile Giriş", color=Color(0xFF288C53), fontSize=20.sp, fontWeight=FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // Upper-casing happens on every keystroke, so the stored code and the code handed to
            // onLogin are always upper case. A code made only of spaces counts as blank and keeps
            // the button disabled.
            OutlinedTextField(value=code, onValueChange={c->code=c.uppercase()}, modifier=Modifier.fillMaxWidth(),
                label={ Text("Business code") }, singleLine=true)
            Spacer(Modifier.height(18.dp))
            // The onClick check repeats the enabled rule. The code goes out as typed, without
            // trimming, so "AB12 " keeps its trailing space.
            Button(onClick={ if(code.isNotBlank()) onLogin(code) }, modifier=Modifier.fillMaxWidth().height(52.dp),
                enabled=code.isNotBlank(), colors=ButtonDefaults.buttonColors(containerColor=Color(0xFF288C53))) { Text("Giriş") }
        }
    }
}

/**
 * A welcome screen: a 100dp loading animation, the title, a greeting and two full-width buttons
 * that only forward to onOpenPlan and onLogout. The progress is passed in its lambda form, so the
 * animation frame is read at draw time.
 */
@Composable private fun MainMenu(code: String, onOpenPlan: ()->Unit, onLogout: ()->Unit) {
    Box(Modifier.fillMaxSize().background(Color.White)) {
        Column(Modifier.align(Alignment.TopCenter).fillMaxWidth(0.92f).offset(y = 72.dp), horizontalAlignment=Alignment.CenterHorizontally) {
            val compLogo by rememberLottieComposition(LottieCompositionSpec.Asset("loading_anim.json"))
            val pLogo by animateLottieCompositionAsState(compLogo)
            Box(Modifier.size(100.dp)) { LottieAnimation(composition=compLogo, progress={pLogo}, modifier=Modifier.fillMaxSize()) }
            Spacer(Modifier.height(8.dp)); Text("Smart Kiosk", color=Holo, fontSize=26.sp, fontWeight=FontWeight.ExtraBold, fontFamily=FontFamily.SansSerif)
            Spacer(Modifier.height(8.dp)); Text("Menüye hoş geldin.", color=Color(0xFF111111), fontSize=16.sp)
            Spacer(Modifier.height(24.dp))
            Button(onClick=onOpenPlan, modifier=Modifier.fillMaxWidth().height(56.dp),
                colors=ButtonDefaults.buttonColors(containerColor=Holo, contentColor=Color.White)) { Text("Masaları Aç", fontSize=16.sp, fontWeight=FontWeight.Bold) }
            Spacer(Modifier.height(16.dp))
            Button(onClick=onLogout, modifier=Modifier.fillMaxWidth().height(48.dp),
                colors=ButtonDefaults.buttonColors(containerColor=Color(0xFFE74C3C), contentColor=Color.White)) { Text("Çıkış", fontSize=15.sp, fontWeight=FontWeight.Bold) }
        }
    }
}

/**
 * Fixed API addresses for the plan, order and status calls. status appends tableId as the tableId
 * query parameter exactly as given.
 */
private object Endpoints {
    fun plan()   = "https://kiosk-dashboard.example/api/kiosk/plan"
    fun order()  = "https://kiosk-dashboard.example/api/kiosk/order"
    fun status(tableId: String) = "https://kiosk-dashboard.example/api/kiosk/order/status?tableId=$tableId"
}

/**
 * A floor table as held on screen. bounds is a Compose Rect and may be null, as may the staff
 * fields and the active order amount.
 */
private data class FloorTable(val id:String,val name:String,val status:String,val serviceType:String,
    val bounds:Rect?,val assignedStaffName:String?,val assignedStaffId:String?,val activeOrderAmount:Double?)

/**
 * PlanResp carries every section and table in one reply. planUpdatedAt is nullable, so a reply
 * without it still maps.
 */
data class PlanResp(val ok:Boolean, val sections:List<Section>, val tables:List<TableDto>, val planUpdatedAt:Long?)
data class Section(val id:String,val name:String,val color:String)
/**
 * Unlike FloorTable, activeOrderAmount is non-null here, while staff and bounds may still be
 * missing.
 */
data class TableDto(val id:String,val name:String,val sectionId:String,val status:String,val serviceType:String,
    val activeOrderAmount:Double,val assignedStaffId:String?,val assignedStaffName:String?,val bounds:Rect?)
/**
 * Each OrderItem carries its own tableId and optional staffId in addition to the request-level
 * tableId.
 */
data class CreateOrderReq(val code:String,val tableId:String,val items:List<OrderItem>)
data class OrderItem(val productId:String,val productName:String,val qty:Int,val staffId:String?,val tableId:String)
/**
 * orderId and message are nullable, so a failed creation can be told apart by ok and message.
 */
data class CreateOrderResp(val ok:Boolean,val orderId:Long?,val message:String?)
/**
 * status and completed are both nullable; only ok is always present.
 */
data class StatusResp(val ok:Boolean,val status:String?,val completed:Boolean?)

/**
 * The base for the fallback menu URLs that MenuScreen builds when a button has no url. It is
 * separate from panelUrl and does not follow the smartkiosk.panel property.
 */
private const val BASE_URL = "http://192.168.1.23:8081"

private const val KEY_QUEUE = "queue"

/**
 * The path segment placed after BASE_URL in those fallback URLs.
 */
private const val KEY_MENU = "menu"


/**
 * A phone reservation offer. It is built either from a menu board's reservation object or from a
 * __reservation__ button, which gives enabled true, a blank name and the button's url as the
 * phone.
 */
data class Reservation(
    val enabled: Boolean,
    val name: String,
    val phone: String
)



/**
 * price is a section-wide price; when it is non-blank, MenuScreen hides the per-item prices.
 * parseMenuBoard fills description and image with optString, so they are empty strings rather than
 * null when missing.
 */
data class MenuSection(
    val name: String,
    val price: String,
    val items: List<MenuItem>,
    val description: String,
    val image: String
)

/**
 * Filled from the short JSON keys n and p. price is kept as text and shown as given, with nothing
 * parsed or formatted.
 */
data class MenuItem(
    val name: String,
    val price: String
)

/**
 * background fills the scaffold and top bars, textOnBg colors titles and icons on that background,
 * and button fills every action button.
 */
data class ThemeColors(
    val background: Color,
    val card: Color,
    val textOnBg: Color,
    val textOnCard: Color,
    val button: Color
)

val DefaultColors = ThemeColors(
    background = Color(0xFFF5F5F5),
    card = Color.White,
    textOnBg = Color(0xFF1D1B20),
    textOnCard = Color(0xFF1D1B20),
    button = Color(0xFF6750A4)
)

/**
 * Used by MenuScreenPreview so the preview renders with a non-default theme.
 */
private val NatureGreenColors = ThemeColors(
    background = Color(0xFFF1F8E9),
    card = Color(0xFFE8F5E9),
    textOnBg = Color(0xFF1B5E20),
    textOnCard = Color(0xFF1B5E20),
    button = Color(0xFF2E7D32)
)

private const val KEY_RESERVATION = "reservation"

/**
 * Renders a kiosk home from KioskInfo, top to bottom in one vertical scroll: an optional
 * animation, the menu board with its sections and reservation, then the link buttons and the
 * reservationMenu call button. No button navigates on its own; each link calls onButton with a
 * URL. Logout passes through a confirmation dialog whose visibility lives in askLogout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MenuScreen(
    kiosk: KioskInfo,
    colors: ThemeColors,
    onButton: (String) -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    // Set by the top-bar icon. onLogout runs only from the dialog's confirm button, which clears
    // the flag first.
    var askLogout by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        text = kiosk.firmaAdi,
                        fontWeight = FontWeight.Bold,
                        color = colors.textOnBg
                    )
                },
                navigationIcon = {
                    if (!kiosk.logoUrl.isNullOrBlank()) {
                        // The logo appears only for a non-blank logoUrl, cropped into a 34dp
                        // circle.
                        AsyncImage(
                            model = kiosk.logoUrl,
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
                // Copied into a local so the smart cast to non-null holds. Unlike the splash, this
                // animation is fetched from a URL and loops forever.
                val animasyon = kiosk.animasyon
                if (!animasyon.isNullOrBlank()) {
                    val composition by rememberLottieComposition(LottieCompositionSpec.Url(animasyon))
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
                    // Each section draws a heading only when its name is non-blank, then a white
                    // card with its items, then a 14dp gap. A section with no items still gets its
                    // card.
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
                                        // An item shows its price only when it has one and the
                                        // section has none. Item "Tea" priced "15" reads "Tea —
                                        // ₺15" in a section with a blank price, and just "Tea" in
                                        // a section priced "40".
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
                                // The section image loads through Coil only when image is
                                // non-blank, cropped to the full width and 140dp high.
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
                        // The call button exists only when the reservation is enabled and has a
                        // phone number. A disabled reservation or an empty phone draws nothing.
                        if (r.enabled && r.phone.isNotBlank()) {
                            Spacer(Modifier.height(6.dp))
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
                                    when {
                                        // With a name the label is the name followed by
                                        // REZERVASYON, otherwise REZERVASYON alone; the phone is
                                        // shown underneath exactly as stored.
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
            // A null button list counts as empty, and then the whole box, including the
            // reservationMenu button below, is skipped.
            val buttons = kiosk.buttons.orEmpty()
            if (buttons.isNotEmpty()) {
                // Without a menu board, the box takes the full height and centers its content;
                // with one, the buttons sit at the top, under the board.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 24.dp)
                        .then(if (kiosk.menuBoard == null) Modifier.fillMaxHeight() else Modifier),
                    contentAlignment = if (kiosk.menuBoard == null) Alignment.Center else Alignment.TopCenter
                ) {
                    if (buttons.size == 1) {
                        // A single button uses the same fallback as the grid when url is blank,
                        // with the button title placed after title=.
                        Button(
                            onClick = {
                                onButton(
                                    buttons.first().url.ifBlank {
                                        "$BASE_URL/$KEY_MENU?scope=section&title=${buttons.first().title}"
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
                                Text(buttons.first().title, fontWeight = FontWeight.SemiBold, color = Color.White)
                                Text("Tıkla ve menü gör", color = Color.White.copy(0.9f))
                            }
                        }
                    } else {
                        // Adaptive(220.dp) fits as many columns as 220dp minimum widths allow. On
                        // a 360dp-wide phone, minus 32dp of padding, that leaves 328dp and one
                        // column. At 800dp wide, (768 + 12) / (220 + 12) gives 3 columns.
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(220.dp),
                            // The scrolling column leaves the height unbounded; this bound fits every
                            // button even in one column (56dp each plus the 12dp spacing).
                            modifier = Modifier.wrapContentHeight().fillMaxWidth().heightIn(max = (buttons.size * 68).dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Keys combine the title and the index, so two buttons with the same
                            // title still get distinct keys. GridItemSpan(1) keeps every button in
                            // a single cell.
                            items(
                                count = buttons.size,
                                key = { i -> buttons[i].title + "_" + i },
                                span = { GridItemSpan(1) }
                            ) { i ->
                                val b = buttons[i]
                                // A blank url falls back to the menu URL with scope=section
                                // and the button title as title, URL-encoded as UTF-8. "Sıcak
                                // İçecekler" becomes "S%C4%B1cak+%C4%B0%C3%A7ecekler", and a space
                                // becomes '+'.
                                Button(
                                    onClick = {
                                        onButton(
                                            b.url.ifBlank {
                                                "$BASE_URL/$KEY_MENU?scope=section&title=" +
                                                        URLEncoder.encode(b.title, "UTF-8")
                                            }
                                        )
                                    },
                                    modifier = Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(16.dp)),
                                    colors = ButtonDefaults.buttonColors(containerColor = colors.button)
                                ) {
                                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                        Text(b.title, fontWeight = FontWeight.SemiBold, color = Color.White)
                                        Text("Tıkla ve menü gör", color = Color.White.copy(0.9f))
                                    }
                                }
                            }
                        }
                    }
                    // reservationMenu is drawn inside the buttons box, so it appears only when
                    // there is at least one link button. It is centered in the box.
                    val r = kiosk.reservationMenu
                    if (r != null) {
                        if (r.enabled && r.phone.isNotBlank()) {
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
    // Tapping outside or Cancel only clears the flag; nothing else changes.
    if (askLogout) {
        AlertDialog(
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
private fun MenuScreenPreview() {
    // With no menu board and no buttons, this preview exercises the bare menu screen.
    val kiosk = KioskInfo(
        code              = "DEMO",
        url               = "",
        firmaAdi          = "Demo Bistro",
        logoUrl           = "https://cdn.example/uploads/logo.png",
        lisansBitis       = "",
        animasyon         = "",
        orientation       = null,
        lock              = false,
        menuBoard         = null,
        buttons           = emptyList(),
        themeBg           = null,
        themeBtn          = null,
        reservationMenu   = null
    )
    // Renders with NatureGreenColors and no-op callbacks, so taps in the preview do nothing.
    MenuScreen(
        kiosk = kiosk,
        colors = NatureGreenColors,
        onButton = {},
        onLogout = {}
    )
}

// ============ 전화 걸기 유틸 ============
fun callNumber(ctx: Context, phone: String) {
    // runCatching swallows any failure to start the dialer, for example when no app handles
    // ACTION_DIAL. Unlike the menu buttons, the phone goes into the URI without any character
    // filtering.
    runCatching {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
        ctx.startActivity(intent)
    }
}

// Simple WebView + Screen
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun WebScreen(url: String, colors: ThemeColors, onBack: () -> Unit, onHome: () -> Unit) {
    // SimpleWebView fills this once it creates the WebView, so the back button can ask that
    // WebView about its history. Until then it is null, and back just calls onBack.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { WebScreenTitle(colors) },
                navigationIcon = { WebScreenNavigation(onBack, webViewRef, colors) },
                actions = { WebScreenActions(onHome, colors) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.background)
            )
        },
        containerColor = colors.background
    ) { pad ->
        SimpleWebView(url = url, modifier = Modifier.fillMaxSize().padding(pad), webViewState = webViewRef)
    }
}
/**
 * factory creates and configures the WebView once. update runs on every recomposition but reloads
 * only when the requested url differs from the WebView's current url, which keeps the same page
 * from reloading each time the screen recomposes.
 */
@Composable private fun SimpleWebView(url: String, webViewState: MutableState<WebView?>, modifier: Modifier) {
    val context = LocalContext.current
    AndroidView(
        modifier = modifier,
        factory = {
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                // JavaScript, DOM storage and autoplay without a tap are all on, so pages with
                // scripted menus and media run as they would in a browser.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = true
                settings.allowContentAccess = true
                settings.mediaPlaybackRequiresUserGesture = false
                // Without multiple-window support, WebView never calls onCreateWindow, and
                // SimpleWebChromeClient's handling of new windows would not run.
                settings.setSupportMultipleWindows(true)
                settings.loadsImagesAutomatically = true
                // Pages lay out at their own viewport width and are zoomed out to fit the screen.
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                // A fixed mobile Chrome user agent, so servers see a mobile browser and not the
                // WebView default.
                settings.userAgentString = "Mozilla/5.0 (Linux; Android 10; Mobile) " +
                        "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/118 Mobile Safari/537.36"

                webChromeClient = SimpleWebChromeClient()
                webViewClient = SimpleWebViewClient(context)

                loadUrl(url)
                // The shared state is filled from inside the factory, right after loading starts,
                // and this is the only place it is set.
                webViewState.value = this
            }
        },
        update = { webView ->
            if (webView.url != url) {
                webView.loadUrl(url)
            }
        }
    )
}

// The top bar's title: the app's name as the splash shows it.
@Composable fun WebScreenTitle(colors: ThemeColors) {
    Text("Smart Kiosk", color = colors.textOnBg, fontWeight = FontWeight.Bold)
}

// Back goes back in the page's history while the WebView can, else leaves the web screen.
@Composable fun WebScreenNavigation(onBack: () -> Unit, webViewRef: MutableState<WebView?>, colors: ThemeColors) {
    IconButton(onClick = { val wv = webViewRef.value; if (wv != null && wv.canGoBack()) wv.goBack() else onBack() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri", tint = colors.textOnBg)
    }
}

/**
 * Home calls onHome directly and leaves the WebView history untouched.
 */
@Composable fun WebScreenActions(onHome: () -> Unit, colors: ThemeColors) {
    IconButton(onClick = onHome) {
        Icon(Icons.Filled.Home, contentDescription = "Ana sayfa", tint = colors.textOnBg)
    }
}

// A page's request for a new window opens in the same WebView: the new window is a throwaway
// WebView whose first navigation is loaded in the parent instead.
class SimpleWebChromeClient : WebChromeClient() {
    /**
     * The popup WebView is handed back through the WebViewTransport in resultMsg, and sending the
     * message completes the window creation. The popup is never attached to a layout. Returning
     * true tells WebView that a window was created, so the page's request does not fail.
     */
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        val popup = WebView(view.context)
        popup.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                view.loadUrl(request.url.toString())
                return true
            }
        }
        (resultMsg.obj as WebView.WebViewTransport).webView = popup
        resultMsg.sendToTarget()
        return true
    }
}

// http and https pages stay in the WebView; any other scheme (tel:, mailto:, ...) goes to the system.
class SimpleWebViewClient(private val context: Context) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Those two schemes return false, so the WebView loads them itself. For any other scheme,
        // startActivity with ACTION_VIEW runs inside runCatching, so a scheme that no app handles
        // is silently dropped. Returning true stops the WebView from trying to load it.
        if (request.url.scheme == "http" || request.url.scheme == "https") return false
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
        return true
    }
}

// Color / Hex Helper
private fun toHex(c: Color): String {
    // Each channel is a 0..1 float scaled to 0..255 and truncated, written as two lowercase hex
    // digits; Color.White gives #ffffff. Alpha is dropped, and the output matches the normHex
    // form.
    val r = (c.red * 255).toInt()
    val g = (c.green * 255).toInt()
    val b = (c.blue * 255).toInt()
    return String.format("#%02x%02x%02x", r, g, b)
}
/**
 * Null or blank gives an empty result. Otherwise the value is trimmed, lowercased and given a
 * leading #. Three-digit shorthand expands, so "ABC" becomes "#abc" and then "#aabbcc". Other
 * lengths pass through unchanged and are not checked to be hex.
 */
private fun normHex(h: String?): String {
    if (h.isNullOrBlank()) return ""
    var x = h.trim().lowercase()
    if (!x.startsWith("#")) x = "#$x"
    // #rgb → #rrggbb
    if (x.length == 4) {
        val r=x[1]; val g=x[2]; val b=x[3]
        x = "#$r$r$g$g$b$b"
    }
    return x
}
fun mapPalette(bgHex: String): Pair<String,String> {
    // Returns the palette pair whose background equals the normalized input. With no match, it
    // returns the input as the background, or #f7f9fd when the input is blank, with #186f9e as the
    // button color. "E9F8F9" normalizes to the first entry and returns that pair.
    val n = normHex(bgHex)
    return PANEL_PALETTE.find { it.first == n } ?: Pair(if (n.isBlank()) "#f7f9fd" else n, "#186f9e")
}

// Contrast
// 배경 밝기(luma)에 따라 흰색 또는 짙은 회색 글자색 선택
fun contrastText(bgHex: String): String {
    // Luma uses weights of 299, 587 and 114 per thousand in integer math, and a value below 140
    // gives white text. #1e5f73 gives r=30, g=95, b=115, so (8970 + 55765 + 13110) / 1000 = 77,
    // which is white. #ffffff reaches 255, which is dark. Anything that is not six characters
    // after normalizing gets the dark color; six characters that are not hex make toInt throw
    // NumberFormatException.
    val c = normHex(bgHex).removePrefix("#")
    if (c.length != 6) return "#212124"
    val r = c.substring(0,2).toInt(16)
    val g = c.substring(2,4).toInt(16)
    val b = c.substring(4,6).toInt(16)
    val luma = (r*299 + g*587 + b*114) / 1000
    return if (luma < 140) "#ffffff" else "#212124"
}

// The kiosk panel's address; the JVM system property smartkiosk.panel points the app at another.
fun panelUrl(path: String): String =
    System.getProperty("smartkiosk.panel", "https://kiosk-panel.example") + "/android-panel/api/kiosk/" + path

// ==== LISANS API ÇAĞRISI ====
suspend fun getKioskConfigWithLicense(code: String): KioskInfo? {
    // Posts the code as customer_code and builds a KioskInfo from the reply. The result is null
    // for an empty body, a success flag that is not true, a missing kiosk object or any exception,
    // which is logged. execute() blocks until the response arrives, so this has to run off the
    // main thread, where Android forbids network calls.
    val url = panelUrl("validate.php")
    val client = OkHttpClient()
    val formBody = FormBody.Builder().add("customer_code", code).build()
    val request = Request.Builder().url(url).post(formBody).build()

    return try {
        val resp = client.newCall(request).execute()
        val textRaw = resp.body?.string() ?: return null
        Log.d("SmartKiosk", "API RESPONSE: $textRaw")

        val root = JSONObject(textRaw)
        val success = root.optBoolean("success", false)
        // The kiosk data may sit under a kiosk key or at the root. When a kiosk key exists but
        // holds something other than an object, optJSONObject gives null and the call returns
        // null.
        val kiosk = if (root.has("kiosk")) root.optJSONObject("kiosk") else root

        if (!success || kiosk == null) return null

        // Base fields
        val codeVal   = kiosk.optString("code")
        val urlVal    = kiosk.optString("url")
        // Each field tries its first key and then an alias. optString gives an empty string when
        // both are missing, and the KioskInfo call later turns blank logo, animation and
        // orientation values into null.
        val firmaVal  = kiosk.optString("firma", kiosk.optString("firmaAdi"))
        val logoVal   = kiosk.optString("logo", kiosk.optString("logoUrl"))
        val bitisVal  = kiosk.optString("lisans_bitis", kiosk.optString("lisansBitis"))
        val animVal   = kiosk.optString("animasyon")
        val orientVal = kiosk.optString("orientation", kiosk.optString("ekran_yonu"))
        // Lock is on only when kilitle reads as the number 1. optInt also reads numeric strings
        // such as "1", and a value it cannot read falls back to the lock key and then to 0.
        val lockVal   = kiosk.optInt("kilitle", kiosk.optInt("lock", 0)) == 1

        // Colors mapping with alias keys
        val bgHex = pickHex(kiosk, "tema", "theme", "background", "bg", "bgColor", "primary", "primaryColor")
        // Each color takes the first non-blank alias, normalized. A missing button color comes
        // from the palette entry for the background, or from the default button color when nothing
        // matches.
        var btnHex = pickHex(kiosk, "tema_btn", "tema2", "button", "buttonColor", "btn", "secondary", "accent", "accentColor")
        if (btnHex.isBlank()) {
            btnHex = mapPalette(bgHex).second
        }

        // Buttons list
        val buttonsArr = kiosk.optJSONArray("buttons")
        val btnsRaw = mutableListOf<KioskButton>()
        if (buttonsArr != null) {
            // Every buttons entry becomes a KioskButton with title and url defaulting to empty. An
            // entry that is not an object makes getJSONObject throw, and the whole call returns
            // null.
            for (i in 0 until buttonsArr.length()) {
                val btn = buttonsArr.getJSONObject(i)
                btnsRaw.add(KioskButton(btn.optString("title"), btn.optString("url")))
            }
        }

        // Reservation button
        var resvFound: Reservation? = null
        // A __reservation__ button, matched in any letter case, is removed from the list and
        // becomes an enabled Reservation whose phone is that button's url. If there are several,
        // the last one wins, because filter visits them in order.
        val btnsFiltered = btnsRaw.filter {
            val isRes = it.title.equals("__reservation__", ignoreCase = true)
            if (isRes) resvFound = Reservation(true, "", it.url)
            !isRes
        }

        // menu_board: top-level veya buttons içinde
        var menuBoardVal: MenuBoard? = null
        // A non-blank top-level menu_board string wins. Otherwise the first button titled
        // menu_board supplies the board JSON in its url. JSON that fails to parse leaves
        // menuBoardVal null.
        val menuBoardRaw = kiosk.optString("menu_board", "")
        when {
            menuBoardRaw.isNotBlank() -> menuBoardVal = parseMenuBoard(menuBoardRaw)
            else -> {
                val mbBtn = btnsRaw.firstOrNull { it.title.equals("menu_board", ignoreCase = true) }
                val rawJson = mbBtn?.url ?: ""
                if (rawJson.isNotBlank()) menuBoardVal = parseMenuBoard(rawJson)
            }
        }

        // menu_board buttons are dropped only when a board was parsed, from either source;
        // otherwise they stay in the list as ordinary link buttons.
        val cleanedButtons = if (menuBoardVal != null)
            btnsFiltered.filterNot { it.title.equals("menu_board", ignoreCase = true) }
        else btnsFiltered

        // The arguments are positional, so they must follow the order of KioskInfo's constructor
        // parameters. Blank logo, animation, orientation and color values become null here.
        KioskInfo(
            codeVal,
            urlVal,
            firmaVal,
            if (logoVal.isNotBlank()) logoVal else null,
            bitisVal,
            if (animVal.isNotBlank()) animVal else null,
            if (orientVal.isNotBlank()) orientVal else null,
            lockVal,
            cleanedButtons,
            menuBoardVal,
            if (bgHex.isNotBlank()) bgHex else null,
            if (btnHex.isNotBlank()) btnHex else null,
            resvFound
        )
    } catch (e: Exception) {
        Log.e("SmartKiosk", "API ERROR: ${e.message}", e)
        null
    }
}

/**
 * optString(k, null) gives null for a missing key, so the keys are tried in order until one holds
 * a non-blank value, which is then normalized. With {"bg":"FFF"} and no earlier key present, the
 * result is "#ffffff"; with none found, the result is empty.
 */
private fun pickHex(kiosk: JSONObject, vararg keys: String): String {
    for (k in keys) {
        val v = kiosk.optString(k, null)
        if (!v.isNullOrBlank()) return normHex(v)
    }
    return ""
}

// ---- MenuBoard parse ----
private fun parseMenuBoard(json: String): MenuBoard? {
    // Missing sections or items arrays read as empty. Any malformed part, such as text that is not
    // JSON or an entry that is not an object, makes the whole board null. Reservation is null when
    // the object is absent, and enabled defaults to false.
    if (json.isBlank()) return null
    return try {
        val mb = JSONObject(json)
        val secs = mutableListOf<MenuSection>()
        val secArr = mb.optJSONArray("sections") ?: JSONArray()
        for (i in 0 until secArr.length()) {
            val so = secArr.getJSONObject(i)
            val items = mutableListOf<MenuItem>()
            val itArr = so.optJSONArray("items") ?: JSONArray()
            for (j in 0 until itArr.length()) {
                val it = itArr.getJSONObject(j)
                items.add(MenuItem(it.optString("n"), it.optString("p")))
            }
            secs.add(MenuSection(so.optString("name"), so.optString("price"), items,
                so.optString("description"), so.optString("image")))
        }
        val r = mb.optJSONObject("reservation")
        val resv = r?.let { Reservation(it.optBoolean("enabled", false), it.optString("name", ""), it.optString("phone", "")) }
        MenuBoard(secs, resv)
    } catch (e: Exception) { null }
}

// ---------------- Location Permission Gate (Compose) ----------------
@Composable
fun LocationPermissionGate(kioskCode: String, onGranted: (Boolean) -> Unit) {
    // Reports once for each kioskCode whether location is allowed. If a permission is already
    // held, onGranted(true) runs right away; otherwise both fine and coarse are requested, and
    // either grant counts. A new kioskCode restarts the effect and checks again.
    val ctx = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        val granted = (res[Manifest.permission.ACCESS_FINE_LOCATION] == true) ||
                (res[Manifest.permission.ACCESS_COARSE_LOCATION] == true)
        onGranted(granted)
    }
    LaunchedEffect(kioskCode) {
        if (hasPerm(ctx)) onGranted(true) else launcher.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        )
    }
}
/**
 * Either permission is enough, the same rule the launcher callback applies to the request result.
 */
private fun hasPerm(ctx: Context): Boolean {
    val fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    return fine || coarse
}
