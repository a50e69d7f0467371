/*
 * Chooses between the splash, the login screen and the in-app navigation graph, based on two state
 * flows in AppViewModel. The navigation graph starts at "home", where RoleHomeScreen receives one
 * callback per destination. Each detail route reads a string "id" argument and hands it to its
 * screen, and every back action pops the stack. The logout callback shuts down location tracking,
 * the customer notification worker and notifier state before it calls the view model's logout.
 */
package com.example.atakasistans.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.atakasistans.ServiceLocator
import com.example.atakasistans.location.LocationController
import com.example.atakasistans.notify.MusteriBildirimWorker
import com.example.atakasistans.notify.Notifier
import com.example.atakasistans.ui.AppViewModel
import com.example.atakasistans.ui.auth.LoginScreen
import com.example.atakasistans.ui.cekici.CekiciIsDetayScreen
import com.example.atakasistans.ui.common.DataScreen
import com.example.atakasistans.ui.home.RoleHomeScreen
import com.example.atakasistans.ui.musteri.MusteriPoliceScreen
import com.example.atakasistans.ui.talepler.TalepDetayScreen
import com.example.atakasistans.ui.talepler.TalepOlusturScreen
import com.example.atakasistans.ui.theme.AtakOrange
import com.example.atakasistans.ui.theme.AtakOrangeDark

/**
 * Uygulama navigasyonu: açılış tamamlanana kadar splash, oturum yoksa giriş ekranı,
 * aksi halde role göre ana ekran ve detay rotaları.
 */
@Composable
fun AppNavHost(appViewModel: AppViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // session and bootstrap changes seen in the background take effect on return.
    val session by appViewModel.session.collectAsStateWithLifecycle()
    val bootstrapped by appViewModel.bootstrapped.collectAsStateWithLifecycle()
    // Each early return leaves the NavHost out of composition. Its remembered controller and back
    // stack are then discarded, so every new login begins again at "home".
    if (!bootstrapped) { SplashScreen(); return }
    if (!session.isLoggedIn) { LoginScreen(appViewModel); return }
    // The repository is read from ServiceLocator on each composition of the logged-in branch and
    // is captured by the siparis_detay loader.
    val repository = ServiceLocator.repository
    val nav = rememberNavController()
    val context = LocalContext.current
    NavHost(navController = nav, startDestination = "home") {
        composable("home") {
            // Arguments are positional, so the order of the lambdas matters: the four id callbacks
            // must stay in the same order as RoleHomeScreen's parameters, or ids would open the
            // wrong route. A null role falls back to "bayi" and a null name to an empty string.
            RoleHomeScreen(
                session.role ?: "bayi",
                session.name.orEmpty(),
                { id -> nav.navigate(Routes.siparisDetay(id)) },
                { id -> nav.navigate(Routes.isDetay(id)) },
                { id -> nav.navigate(Routes.policeDetay(id)) },
                { id -> nav.navigate(Routes.talepDetay(id)) },
                { nav.navigate("talep_olustur") },
                {
                    LocationController.stop(context)
                    MusteriBildirimWorker.cancel(context)
                    Notifier.clearState(context)
                    appViewModel.logout()
                },
            )
        }
        // All detail routes declare "id" as a string argument. A missing argument becomes an empty
        // id that is passed to the screen unchanged.
        composable("siparis_detay/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { entry ->
            val id = entry.arguments?.getString("id") ?: ""
            // The loader is handed to DataScreen as a lambda and is not called here, so no
            // repository call is made during composition.
            DataScreen(title = "Poliçe Detayı", loader = { repository.bayiSiparisDetay(id) }, onBack = { nav.popBackStack() })
        }
        composable("is_detay/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { entry ->
            val id = entry.arguments?.getString("id") ?: ""
            CekiciIsDetayScreen(isId = id, onBack = { nav.popBackStack() })
        }
        composable("police_detay/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { entry ->
            val id = entry.arguments?.getString("id") ?: ""
            MusteriPoliceScreen(policeId = id, onBack = { nav.popBackStack() })
        }
        composable("talep_detay/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { entry ->
            val id = entry.arguments?.getString("id") ?: ""
            TalepDetayScreen(talepId = id, onBack = { nav.popBackStack() })
        }
        // Both cancelling and a successful creation pop back to the previous entry, which is
        // "home" when the screen was opened from there.
        composable("talep_olustur") { TalepOlusturScreen(onBack = { nav.popBackStack() }, onCreated = { nav.popBackStack() }) }
    }
}

@Composable
private fun SplashScreen() {
    // The vertical gradient runs from AtakOrange at the top to AtakOrangeDark at the bottom, with
    // the wordmark and a spinner centred on it.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(AtakOrange, AtakOrangeDark))), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Text("ATAK", color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.displaySmall)
            Text("ASİSTANS", color = Color.White.copy(alpha = 0.9f), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(28.dp))
            CircularProgressIndicator(color = Color.White)
        }
    }
}
