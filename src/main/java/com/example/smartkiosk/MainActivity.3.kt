package com.example.smartkiosk

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition

// Login card: the business code is kept upper-cased and the button only logs in with a non-blank code.
@Composable
private fun LoginScreen(onLogin: (String)->Unit) {
    var code by remember { mutableStateOf("") }
    // The column's own align(Center) overrides this TopStart default.
    Box(Modifier.fillMaxSize().background(Color(0xFFF7F9FD)), contentAlignment = Alignment.TopStart) {
        // Modifier order matters: clip comes before background so the white fill gets rounded
        // corners, and padding comes after it so the 24 dp gap sits inside the white card.
        Column(Modifier.align(Alignment.Center).fillMaxWidth(0.9f).clip(RoundedCornerShape(24.dp))
            .background(Color.White).padding(24.dp), horizontalAlignment=Alignment.CenterHorizontally, verticalArrangement=Arrangement.Top) {
            val comp by rememberLottieComposition(LottieCompositionSpec.Asset("intro_anim.json"))
            // With the default iteration count the intro plays once. Until the asset loads, comp
            // is null and nothing is drawn.
            val progress by animateLottieCompositionAsState(comp)
            LottieAnimation(composition=comp, progress=progress, modifier=Modifier.size(72.dp))
            Spacer(Modifier.height(12.dp)); Text("İşletme Kodu ile Giriş", color=Color(0xFF288C53), fontSize=20.sp, fontWeight=FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // Each keystroke is upper-cased before it is stored, so onLogin only ever receives an
            // upper-case code.
            OutlinedTextField(value=code, onValueChange={c->code=c.uppercase()}, modifier=Modifier.fillMaxWidth(),
                label={ Text("Business code") }, singleLine=true)
            Spacer(Modifier.height(18.dp))
            Button(onClick={ if(code.isNotBlank()) onLogin(code) }, modifier=Modifier.fillMaxWidth().height(52.dp),
                enabled=code.isNotBlank(), colors=ButtonDefaults.buttonColors(containerColor=Color(0xFF288C53))) { Text("Giriş") }
        }
    }
}

@Composable private fun MainMenu(code: String, onOpenPlan: ()->Unit, onLogout: ()->Unit) {
    Box(Modifier.fillMaxSize().background(Color.White)) {
        // offset moves the column down by 72 dp only when drawn, without changing its measured
        // size, so a tall column can run past the bottom of the box.
        Column(Modifier.align(Alignment.TopCenter).fillMaxWidth(0.92f).offset(y = 72.dp), horizontalAlignment=Alignment.CenterHorizontally) {
            val compLogo by rememberLottieComposition(LottieCompositionSpec.Asset("loading_anim.json"))
            val pLogo by animateLottieCompositionAsState(compLogo)
            // Passing progress as a lambda defers reading the animated value to drawing, so this
            // menu does not recompose on every animation frame.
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

private object Endpoints {
    fun plan()   = "https://kiosk-dashboard.example/api/kiosk/plan"
    fun order()  = "https://kiosk-dashboard.example/api/kiosk/order"
    fun status(tableId: String) = "https://kiosk-dashboard.example/api/kiosk/order/status?tableId=$tableId"
}

/**
 * Unlike TableDto, this has no sectionId and allows activeOrderAmount to be null.
 */
private data class FloorTable(val id:String,val name:String,val status:String,val serviceType:String,
    val bounds:Rect?,val assignedStaffName:String?,val assignedStaffId:String?,val activeOrderAmount:Double?)

data class PlanResp(val ok:Boolean, val sections:List<Section>, val tables:List<TableDto>, val planUpdatedAt:Long?)
data class Section(val id:String,val name:String,val color:String)
data class TableDto(val id:String,val name:String,val sectionId:String,val status:String,val serviceType:String,
    val activeOrderAmount:Double,val assignedStaffId:String?,val assignedStaffName:String?,val bounds:Rect?)
/**
 * Each item repeats a tableId of its own alongside the request's tableId.
 */
data class CreateOrderReq(val code:String,val tableId:String,val items:List<OrderItem>)
data class OrderItem(val productId:String,val productName:String,val qty:Int,val staffId:String?,val tableId:String)
data class CreateOrderResp(val ok:Boolean,val orderId:Long?,val message:String?)
data class StatusResp(val ok:Boolean,val status:String?,val completed:Boolean?)
