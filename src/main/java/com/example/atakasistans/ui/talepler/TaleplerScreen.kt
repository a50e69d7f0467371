package com.example.atakasistans.ui.talepler

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.atakasistans.ServiceLocator
import com.example.atakasistans.ui.common.DataScreen
import com.example.atakasistans.ui.common.JsonUtils

/** Bayinin destek talepleri; satır detayı açar, üstteki düğme yeni talep formunu. */
@Composable
fun TaleplerScreen(onOpenTalepDetay: (String) -> Unit, onCreateTalep: () -> Unit) {
    val repo = ServiceLocator.repository
    DataScreen(
        title = "Talepler",
        loader = { repo.talepListe() },
        emptyMessage = "Talep bulunamadı.",
        onItemClick = { talep ->
            talep.get("id")?.takeUnless { it.isJsonNull }?.let { onOpenTalepDetay(JsonUtils.stringValue(it)) }
        },
        header = {
            Button(onClick = onCreateTalep, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.Add, null)
                Spacer(Modifier.size(8.dp))
                Text("Yeni Talep", fontWeight = FontWeight.Bold)
            }
        },
    )
}
