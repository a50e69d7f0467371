package com.example.atakasistans.ui.common

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.atakasistans.ui.theme.AtakOrange

/**
 * Hesap menüsü: kullanıcı kartı, her [MenuEntry] için bir satır ve "Çıkış" düğmesi.
 * Bir satıra dokunmak o öğenin [DataScreen]'ini yerinde açar; geri (düğme veya sistem) kapatır.
 */
@Composable
fun MenuScreen(
    title: String,
    name: String?,
    roleLabel: String,
    entries: List<MenuEntry>,
    onLogout: () -> Unit,
) {
    // Only the index is saved, so the opened entry survives configuration changes. An index that
    // no longer fits the list shows the menu again.
    var open by rememberSaveable { mutableStateOf<Int?>(null) }
    val entry = open?.let { entries.getOrNull(it) }
    if (entry != null) {
        BackHandler { open = null }
        DataScreen(
            title = entry.label,
            loader = entry.loader,
            onBack = { open = null },
            emptyMessage = entry.emptyMessage,
            hiddenKeys = entry.hiddenKeys,
        )
        return
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = { AtakHeader(title) },
        contentWindowInsets = WindowInsets(0),
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Surface(shape = RoundedCornerShape(12.dp), color = AtakOrange.copy(alpha = 0.14f)) {
                        Icon(
                            Icons.Default.Person, contentDescription = null,
                            tint = AtakOrange,
                            modifier = Modifier.padding(10.dp).size(28.dp),
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            name?.takeIf { it.isNotBlank() } ?: "-",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            roleLabel,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            entries.forEachIndexed { index, e ->
                AppCard(modifier = Modifier.clickable { open = index }) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Icon(e.icon, contentDescription = null, tint = AtakOrange)
                        Spacer(Modifier.width(12.dp))
                        Text(
                            e.label,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                        )
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                        )
                    }
                }
            }

            Spacer(Modifier.height(4.dp))
            Button(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) {
                Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Çıkış", fontWeight = FontWeight.Bold)
            }
        }
    }
}
