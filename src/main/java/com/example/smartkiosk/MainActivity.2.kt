package com.example.smartkiosk

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition

@Composable
private fun SplashScreen() {
    // The composition is null until the asset is parsed. If the file is missing or fails to parse,
    // it stays null and no animation is drawn.
    val composition by rememberLottieComposition(
        LottieCompositionSpec.Asset("intro_anim.json")
    )

    // Plays once with the default single iteration and holds on the last frame, so the splash
    // never loops. Progress stays at zero until the composition loads.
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

        // The explicit bottom alignment overrides the Box's centered content alignment.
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
