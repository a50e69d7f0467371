package com.example.atakasistans.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.atakasistans.ServiceLocator
import com.example.atakasistans.ui.bayi.DashboardScreen
import com.example.atakasistans.ui.cekici.CekiciDashboardScreen
import com.example.atakasistans.ui.cekici.CekiciLocationEffect
import com.example.atakasistans.ui.common.DataScreen
import com.example.atakasistans.ui.common.JsonUtils
import com.example.atakasistans.ui.common.MenuEntry
import com.example.atakasistans.ui.common.MenuScreen
import com.example.atakasistans.ui.musteri.MusteriAktivitelerScreen
import com.example.atakasistans.ui.musteri.MusteriNotificationEffect
import com.example.atakasistans.ui.musteri.MusteriPoliceScreen
import com.example.atakasistans.ui.talepler.TaleplerScreen
import com.google.gson.JsonObject

/**
 * Shows the signed-in user's home as a bottom navigation bar of tabs chosen by role, and draws
 * only the selected tab's content below it. The navigation callbacks and the name are passed into
 * the tab contents, so opening a detail, creating a request or logging out is left to the caller.
 * Data is loaded by the tab screens through repository lambdas that run only when those screens
 * call them.
 */
@Composable
fun RoleHomeScreen(
    role: String,
    name: String,
    onOpenSiparisDetay: (String) -> Unit,
    onOpenIsDetay: (String) -> Unit,
    onOpenPoliceDetay: (String) -> Unit,
    onOpenTalepDetay: (String) -> Unit,
    onCreateTalep: () -> Unit,
    onLogout: () -> Unit,
) {
    val repo = ServiceLocator.repository
    // Keyed only on role, so the list and its lambdas are built once per role. A later change to
    // name or to any callback alone does not rebuild the list, and the tabs keep the values they
    // captured.
    val tabs = remember(role) {
        // "musteri" gets four tabs and "cekici" gets two. Every other string, including an unknown
        // or empty role, falls through to the five-tab list that MenuScreen labels "Bayi".
        when (role) {
            "musteri" -> listOf(
                NavTab("Poliçem", Icons.Default.VerifiedUser, content = { MusteriPoliceScreen() }),
                NavTab("Poliçelerim", Icons.Default.Description, content = { DataScreen("Poliçelerim", { repo.musteriPolicelerim() }, emptyMessage = "Poliçe bulunamadı.", hiddenKeys = JsonUtils.HIDDEN_MUSTERI, onItemClick = { value -> idOf(value)?.let(onOpenPoliceDetay) }) }),
                NavTab("Aktiviteler", Icons.Default.History, content = { MusteriAktivitelerScreen() }),
                NavTab("Hesap", Icons.Default.Person, content = { MenuScreen("Hesabım", name, "Müşteri", emptyList(), onLogout) }),
            )
            "cekici" -> listOf(
                NavTab("İşlerim", Icons.Default.Build, content = {
                    CekiciLocationEffect()
                    CekiciDashboardScreen(onOpenIsDetay, name)
                }),
                NavTab("Hesap", Icons.Default.Person, content = {
                    MenuScreen(
                        "Hesabım",
                        name,
                        "Çekici",
                        listOf(MenuEntry("Profil", Icons.Default.Person, { repo.cekiciProfil() }, hiddenKeys = JsonUtils.HIDDEN_CEKICI)),
                        onLogout,
                    )
                }),
            )
            else -> listOf(
                NavTab("Panel", Icons.Default.Dashboard, content = { DashboardScreen(name) }),
                NavTab("Poliçeler", Icons.Default.Description, content = { DataScreen("Poliçeler", { repo.bayiSiparisler() }, emptyMessage = "Poliçe bulunamadı.", onItemClick = { value -> idOf(value)?.let(onOpenSiparisDetay) }) }),
                NavTab("Bakiye", Icons.Default.AccountBalanceWallet, content = { DataScreen("Bakiye", { repo.bayiBakiye() }) }),
                NavTab("Talepler", Icons.Default.SupportAgent, content = { TaleplerScreen(onOpenTalepDetay, onCreateTalep) }),
                NavTab("Hesap", Icons.Default.Person, content = {
                    MenuScreen(
                        "Hesabım",
                        name,
                        "Bayi",
                        listOf(
                            MenuEntry("Profil", Icons.Default.Person, { repo.bayiProfil() }),
                            MenuEntry("Bakiye Hareketleri", Icons.AutoMirrored.Filled.ReceiptLong, { repo.bayiBakiyeHareketleri() }),
                            MenuEntry("Aktiviteler", Icons.Default.History, { repo.bayiAktiviteler() }),
                            MenuEntry("Paketler", Icons.Default.Inventory2, { repo.bayiPaketler() }),
                            MenuEntry("Raporlar", Icons.AutoMirrored.Filled.Assignment, { repo.bayiRaporlar() }),
                            MenuEntry("Duyurular", Icons.Default.Campaign, { repo.bayiDuyurular() }),
                            MenuEntry("Alt Kullanıcılar", Icons.Default.Group, { repo.bayiAltKullanicilar() }),
                        ),
                        onLogout,
                    )
                }),
            )
        }
    }
    // Composed outside the tab contents, so this effect stays active whichever tab is selected, as
    // long as the role is "musteri".
    if (role == "musteri") {
        MusteriNotificationEffect()
    }
    // rememberSaveable keeps the tab index across configuration changes and saved-state
    // restoration. Because it is keyed on role, a change of role starts again at the first tab.
    val selected = rememberSaveable(role) { mutableIntStateOf(0) }
    // The restored index may point past the end of a shorter tab list.
    if (selected.intValue >= tabs.size) {
        // For example, a saved index of 4 with a two-entry list becomes 0. Without this reset, the
        // tabs[selected.intValue] lookup further down would throw IndexOutOfBoundsException.
        // Writing the state here causes one more recomposition with the corrected value.
        selected.intValue = 0
    }
    // The content insets are set to zero, so the padding given to the content lambda comes from
    // the bottom bar rather than the system bars.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = { NavigationBar { tabs.forEachIndexed { index, tab -> NavigationBarItem(selected = selected.intValue == index, onClick = { selected.intValue = index }, icon = { Icon(tab.icon, contentDescription = tab.label) }, label = { Text(tab.label) }) } } },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // Only the selected tab is composed. Switching tabs disposes the previous tab's
            // composition, so effects inside a tab, such as CekiciLocationEffect, run only while
            // that tab is showing.
            tabs[selected.intValue].content()
        }
    }
}

/**
 * Returns null when the object has no "id" key or its value is JSON null. In both cases the ?.let
 * at the click sites skips navigation, so the tap does nothing. Any other value is converted by
 * JsonUtils.stringValue, so an object such as {"id": 42} yields whatever string that helper
 * produces for 42.
 */
private fun idOf(value: JsonObject): String? = value.get("id")?.takeUnless { it.isJsonNull }?.let { JsonUtils.stringValue(it) }
