/*
 * Turns any Gson JSON value into a scrollable column of Compose cards. JsonDataView is the entry
 * point: arrays send each item through JsonNode, and objects go to JsonObjectContent.
 * JsonObjectContent puts all primitive fields in one card and recurses into nested values. Each
 * object inside an array becomes a ListItemCard, which either calls onClick or expands in place to
 * show JsonObjectBody, and that body hands nested values to NestedNode. hiddenKeys is passed down
 * through every level and applied through visibleEntries. A row's icon, subtitle and status badge
 * are chosen from its field names.
 */
package com.example.atakasistans.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.atakasistans.ui.theme.AtakOrange
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** Structural / count keys that should NOT be rendered as readable fields. */
private val STRUCTURAL_KEYS = setOf(
    "toplam", "sayfa", "limit", "toplam_kayit", "kayit_sayisi", "acil", "durumlar",
)

/**
 * THE central renderer: turns any JSON value into scrollable cards.
 * Objects are grouped (primitive fields become a labelled card, arrays/nested become
 * sections) and recursing yields nested "list in list" drill-down. Pass `onClick` on
 * list screens so tapping a row drills into a detail screen.
 */
@Composable
fun JsonDataView(
    element: JsonElement?,
    modifier: Modifier = Modifier,
    header: (@Composable () -> Unit)? = null,
    emptyMessage: String = "Gösterilecek veri yok.",
    hiddenKeys: Set<String> = emptySet(),
    onClick: ((JsonObject) -> Unit)? = null
) {
    // The scroll state is remembered, so the position survives recomposition. The column is not
    // lazy, so every item is composed at once.
    val scroll = rememberScrollState()
    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(scroll)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header is drawn above the content even when the empty message is shown.
        header?.invoke()
        when {
            // A Kotlin null and a JSON null both show the empty message.
            element == null || element.isJsonNull -> EmptyBox(emptyMessage)
            element.isJsonArray -> {
                val arr = element.asJsonArray
                // An empty array shows the message. Otherwise each item goes through JsonNode, so
                // objects become row cards.
                if (arr.size() == 0) EmptyBox(emptyMessage)
                else arr.forEach { JsonNode(it, hiddenKeys, onClick) }
            }
            // A top-level object gets the grouped layout instead of a single row card.
            element.isJsonObject -> JsonObjectContent(element.asJsonObject, hiddenKeys, onClick)
            else -> Text(JsonUtils.stringValue(element))
        }
        // This adds bottom space after the last item, on top of the 12dp spacing between children.
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Entries keep the object's own key order. Whether a key is dropped is decided by
 * JsonUtils.isHidden against the caller's set.
 */
private fun visibleEntries(obj: JsonObject, hiddenKeys: Set<String>) =
    obj.entrySet().filter { !JsonUtils.isHidden(it.key, hiddenKeys) }

/** Dispatches one JSON node: a record row, the items of an array, or plain text. */
@Composable
private fun JsonNode(element: JsonElement, hiddenKeys: Set<String>, onClick: ((JsonObject) -> Unit)?) {
    when {
        element.isJsonObject -> ListItemCard(element.asJsonObject, hiddenKeys, onClick)
        // Nested arrays are flattened: [[a,b],[c]] renders a, b and c at the same level, with no
        // headings.
        element.isJsonArray -> element.asJsonArray.forEach { JsonNode(it, hiddenKeys, onClick) }
        else -> Text(JsonUtils.stringValue(element))
    }
}

/**
 * A readable record row: leading icon (chosen from the fields), title, status badge and a
 * one-line summary. Expands in place when no [onClick] is given; navigates when it is.
 */
@Composable
private fun ListItemCard(
    obj: JsonObject,
    hiddenKeys: Set<String>,
    onClick: ((JsonObject) -> Unit)?
) {
    // A row expands only when there is nowhere to navigate.
    val expandable = onClick == null
    // The expanded flag is remembered without a key, so it belongs to this card's place in the
    // composition.
    var expanded by remember { mutableStateOf(false) }
    val title = JsonUtils.titleOf(obj)
    // is_durumu is tried before durum_kodu. Blank values and "-" count as missing.
    val statusCode = firstOf(obj, "is_durumu", "durum_kodu")
    // A ready-made label is preferred. Otherwise the code is mapped, and the badge appears
    // only when a code exists.
    val status = firstOf(obj, "is_durumu_etiket") ?: statusCode?.let { StatusUtils.label(it) }
    val subtitle = subtitleOf(obj)

    // The whole card is the tap target, so the arrow icon is a visual hint only.
    AppCard(modifier = Modifier.clickable {
        // One tap either toggles the body or passes the whole object to onClick.
        if (expandable) expanded = !expanded else onClick?.invoke(obj)
    }) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Leading type icon.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = AtakOrange.copy(alpha = 0.14f)
            ) {
                Icon(
                    leadingIconFor(obj), null,
                    tint = AtakOrange,
                    modifier = Modifier.padding(9.dp).size(22.dp)
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the remaining width, which keeps the badge and
            // arrow at the right edge.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1
                )
                // subtitleOf returns null when it finds nothing, so the second line is then
                // omitted.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        maxLines = 1
                    )
                }
            }
            // The badge depends on a code being present, not on a label. A label with no code
            // shows no badge.
            if (statusCode != null) {
                StatusBadge(statusCode, status)
                Spacer(Modifier.width(6.dp))
            }
            // Up/down arrows mark an expandable row, and a right arrow marks a row that navigates.
            Icon(
                if (expandable)
                    (if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown)
                else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                null,
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
            )
        }
        if (expandable && expanded) {
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
            Spacer(Modifier.height(8.dp))
            // The body gets a null onClick, so nothing inside an expanded card can navigate.
            JsonObjectBody(obj, hiddenKeys, null)
        }
    }
}

/** A JSON object rendered as: a primitive-fields card + labelled nested sections. */
@Composable
private fun JsonObjectContent(obj: JsonObject, hiddenKeys: Set<String>, onClick: ((JsonObject) -> Unit)?) {
    // Structural count keys are dropped here, case-insensitively, on top of hiddenKeys.
    // JsonObjectBody does not apply this filter.
    val entries = visibleEntries(obj, hiddenKeys).filter {
        it.key.lowercase() !in STRUCTURAL_KEYS
    }
    // Nulls count as primitives, so they stay in the single card in their original order. For
    // example, {"ad":"X","toplam":3,"kayitlar":[…]} gives a card with only ad, followed by the
    // kayitlar items.
    val primitives = entries.filter { isPrimitiveOrNull(it.value) }
    if (primitives.isNotEmpty()) {
        AppCard {
            primitives.forEach { ValueBlock(JsonUtils.label(it.key), JsonUtils.stringValue(it.value)) }
        }
    }
    entries.filter { !isPrimitiveOrNull(it.value) }.forEach { (key, value) ->
        if (key.lowercase() != "kayitlar") SectionTitle(JsonUtils.label(key))
        // onClick is kept, so records inside nested arrays of a top-level object stay tappable.
        JsonNode(value, hiddenKeys, onClick)
    }
}

/** Body content of an expanded object card. */
@Composable
private fun JsonObjectBody(obj: JsonObject, hiddenKeys: Set<String>, onClick: ((JsonObject) -> Unit)?) {
    val entries = visibleEntries(obj, hiddenKeys)
    // id is left out of the expanded body, although JsonObjectContent shows it.
    entries.filter { isPrimitiveOrNull(it.value) && it.key != "id" }.forEach { (key, value) ->
        ValueBlock(JsonUtils.label(key), JsonUtils.stringValue(value))
    }
    entries.filter { !isPrimitiveOrNull(it.value) }.forEach { (key, value) ->
        Spacer(Modifier.height(4.dp))
        Text(
            JsonUtils.label(key),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.secondary
        )
        // NestedNode goes only one level deeper. Values nested below that level are not shown.
        NestedNode(value, hiddenKeys)
    }
}

/** Renders a nested array (bulleted items) or object (inline fields) inline. */
@Composable
private fun NestedNode(element: JsonElement, hiddenKeys: Set<String>) {
    when {
        element.isJsonArray -> {
            val arr = element.asJsonArray
            // An empty nested array shows "-" so the label above it is not left bare.
            if (arr.size() == 0) Text("-", style = MaterialTheme.typography.bodySmall)
            else arr.forEach { el ->
                if (el.isJsonObject) {
                    val o = el.asJsonObject
                    Column(Modifier.padding(start = 8.dp, top = 4.dp)) {
                        // Each object item is headed by its title as a bullet, and its primitive
                        // fields are indented below it.
                        Text(
                            "• ${JsonUtils.titleOf(o)}",
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Only primitive fields other than id are listed for a bulleted object.
                        // Its own arrays and objects are skipped.
                        visibleEntries(o, hiddenKeys)
                            .filter { isPrimitiveOrNull(it.value) && it.key != "id" }
                            .forEach { ValueBlock(JsonUtils.label(it.key), JsonUtils.stringValue(it.value)) }
                    }
                } else {
                    Text("• ${JsonUtils.stringValue(el)}", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // A nested object shows only its primitive fields, and here id is kept.
        element.isJsonObject -> Column(Modifier.padding(start = 8.dp, top = 4.dp)) {
            visibleEntries(element.asJsonObject, hiddenKeys).filter { isPrimitiveOrNull(it.value) }
                .forEach { ValueBlock(JsonUtils.label(it.key), JsonUtils.stringValue(it.value)) }
        }
        else -> Text(JsonUtils.stringValue(element), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * JSON null is grouped with primitives, so null fields still appear as values through
 * JsonUtils.stringValue.
 */
private fun isPrimitiveOrNull(el: JsonElement) = el.isJsonNull || el.isJsonPrimitive

/** First non-blank string value among the given candidate keys. */
private fun firstOf(obj: JsonObject, vararg keys: String): String? {
    // Keys are tried in the order given, and the first usable value wins.
    for (k in keys) {
        // This lookup is case-sensitive, unlike hasKey.
        val el = obj.get(k)
        if (el != null && !el.isJsonNull) {
            val v = JsonUtils.stringValue(el)
            // "-" is treated as absent, just like a blank value.
            if (v.isNotBlank() && v != "-") return v
        }
    }
    // No candidate key had a usable value.
    return null
}

/** Whether any of the given keys exists on the object (case-insensitive). */
private fun hasKey(obj: JsonObject, vararg keys: String): Boolean =
    keys.any { k -> obj.keySet().any { it.equals(k, ignoreCase = true) } }

/** Picks a colourful leading icon from the record's dominant fields. */
private fun leadingIconFor(obj: JsonObject): ImageVector = when {
    // Branches are checked top to bottom, and only key presence matters, not values. An object
    // with both plaka and tutar gets Payments, because the tutar branch comes first. Anything with
    // is_durumu gets LocalShipping.
    hasKey(obj, "is_durumu", "cekici_telefon", "cekici_id", "hizmet_veren") -> Icons.Filled.LocalShipping
    hasKey(obj, "police_no", "sozlesme_no", "kalan_gun", "bitis_tarihi") -> Icons.Filled.VerifiedUser
    hasKey(obj, "iban", "banka", "banka_adi", "hesap_sahibi") -> Icons.Filled.AccountBalance
    hasKey(obj, "tutar", "bakiye", "odenen", "odeme_yontemi", "toplam_tutar") -> Icons.Filled.Payments
    hasKey(obj, "paket_adi", "paket_id") -> Icons.Filled.Inventory2
    hasKey(obj, "baslik", "mesaj") -> Icons.Filled.SupportAgent
    hasKey(obj, "plaka", "marka_model") -> Icons.Filled.DirectionsCar
    // Timestamps and movement records only set the icon when none of the more specific fields
    // matched.
    hasKey(obj, "created_at", "olusturma_tarihi", "hareket") -> Icons.AutoMirrored.Filled.ReceiptLong
    else -> Icons.Filled.Description
}

/** A compact one-line summary (up to 2 meaningful fields) shown under the title. */
private fun subtitleOf(obj: JsonObject): String? {
    // The title is computed so that a field repeating it is not shown a second time in the
    // subtitle.
    val title = JsonUtils.titleOf(obj)
    // The list order is the priority: earlier keys take the two available slots first.
    val order = listOf(
        "plaka", "paket_adi", "marka_model", "hizmet", "tarih", "toplam_tutar", "tutar",
        "bakiye", "bitis_tarihi", "kalan_gun", "hizmet_veren", "aciklama",
        "olusturma_tarihi", "created_at"
    )
    val parts = ArrayList<String>()
    for (k in order) {
        // The lookup is exact and case-sensitive, and missing keys are skipped.
        val el = obj.get(k) ?: continue
        if (el.isJsonNull) continue
        var v = JsonUtils.stringValue(el)
        // Blank values, "-" and copies of the title are skipped and do not use up a slot.
        if (v.isBlank() || v == "-" || v == title) continue
        // The remaining-days value gets a unit, so 5 becomes "5 gün".
        if (k == "kalan_gun") v = "$v gün"
        parts.add(v)
        // The loop stops after two parts. For example, with plaka "X" and tutar "150", the
        // subtitle is "X • 150" and later keys are never read.
        if (parts.size >= 2) break
    }
    // When no part qualifies the result is null rather than "", so the subtitle line is
    // skipped.
    return parts.joinToString(" • ").ifBlank { null }
}
