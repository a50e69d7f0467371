/*
 * Posts high-priority status-bar notifications after comparing polled job lists against a baseline
 * kept in the "atak_notif" SharedPreferences. There are two checks: one for newly assigned çekici
 * jobs and one for changed customer job statuses. Both checks normalise the payload with
 * extractKayitlar and read fields with idOf and strOf. Both then call show, which checks
 * permission, creates the channels and posts. The first non-empty run of each check only records a
 * baseline and posts nothing; clearState wipes the baseline, so the next run counts as a first run
 * again.
 */
package com.example.atakasistans.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.atakasistans.MainActivity
import com.example.atakasistans.R
import com.example.atakasistans.ui.common.JsonUtils
import com.example.atakasistans.ui.common.StatusUtils
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Sistem (durum çubuğu) bildirimleri: yüksek öncelikli kanal + titreşim kullanır.
 */
object Notifier {
    /**
     * These channel ids are used both to create the channels and to post; a different id would
     * create a separate channel with its own user settings.
     */
    const val CH_ATAMA = "atak_atama"     // Çekici: yeni atanan iş
    const val CH_DURUM = "atak_durum"     // Müşteri: durum değişti

    private const val PREFS = "atak_notif"
    /**
     * Holds every job id already seen by the çekici check, stored as strings.
     */
    private const val KEY_CEKICI_SEEN = "cekici_seen_ids"
    private const val KEY_CEKICI_INIT = "cekici_init"

    /** Bildirim kanallarını (Android 8+) oluşturur. */
    fun ensureChannels(context: Context) {
        // Notification channels only exist from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists does not reset its importance or vibration, so
        // calling this again is harmless.
        nm.createNotificationChannel(
            NotificationChannel(CH_ATAMA, "İş Atamaları", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Size yeni bir iş atandığında bildirir."
                enableVibration(true)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_DURUM, "Durum Güncellemeleri", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Çekici işinizin durumu değiştiğinde bildirir."
                enableVibration(true)
            }
        )
    }

    /** Bildirim gösterilebilir mi? (Android 13+ çalışma zamanı izni + uygulama anahtarı.) */
    fun canPost(context: Context): Boolean {
        // The POST_NOTIFICATIONS runtime permission only exists from API 33; older versions check
        // only the app-level toggle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun show(context: Context, channel: String, id: Int, title: String, text: String) {
        if (!canPost(context)) return
        // Channels are created right before each post, so posts from the background worker work
        // even if no screen has created them.
        ensureChannels(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            // Brings an existing MainActivity to the front instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Every notification uses request code 0, so they all share one PendingIntent;
        // UPDATE_CURRENT refreshes its extras.
        val pi = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL) // ses + titreşim
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // Failures from notify are swallowed, so they do not reach the caller, such as the worker,
        // where they would cause a retry.
        runCatching { NotificationManagerCompat.from(context).notify(id, notif) }
    }

    // ---------------- Çekici: yeni atanan iş ----------------------------------

    fun checkCekiciAssignments(context: Context, data: JsonElement?) {
        val kayitlar = extractKayitlar(data)
        // An empty or unreadable payload returns before the init flag is set, so it does not count
        // as the first run.
        if (kayitlar.isEmpty()) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val seen = prefs.getStringSet(KEY_CEKICI_SEEN, emptySet()).orEmpty().toMutableSet()
        // Records without an id are ignored both for notifications and for the saved set.
        val current = kayitlar.mapNotNull { idOf(it) }.toSet()
        val firstRun = !prefs.getBoolean(KEY_CEKICI_INIT, false)

        if (firstRun) {
            // İlk çalıştırmada mevcut işleri görmüş sayarız; böylece geçmiş işler için bildirim gelmez.
            prefs.edit().putStringSet(KEY_CEKICI_SEEN, current).putBoolean(KEY_CEKICI_INIT, true).apply()
            return
        }

        // For example, if seen is {1,2} and current is {2,3}, then newIds is {3}, and only job 3
        // is announced.
        val newIds = current - seen
        kayitlar.forEach { o ->
            val id = idOf(o) ?: return@forEach
            if (id !in newIds) return@forEach
            val plaka = strOf(o, "plaka") ?: strOf(o, "belge_no") ?: "-"
            // A service value that is blank or "-" is left out of the notification body.
            val hizmet = strOf(o, "hizmet")?.takeIf { it.isNotBlank() && it != "-" }
            val body = buildString {
                append("Plaka: $plaka")
                if (hizmet != null) append(" • ").append(hizmet)
            }
            // Because the id comes from the job id, a repeat for the same job replaces its
            // notification; the "atama_" prefix keeps these ids apart from the status ids.
            show(context, CH_ATAMA, "atama_$id".hashCode(), "Yeni iş atandı", body)
        }
        // Ids that have vanished are kept, so a job that reappears is not announced again; this
        // set is only emptied by clearState.
        prefs.edit().putStringSet(KEY_CEKICI_SEEN, seen + current).apply()
    }

    // ---------------- Müşteri: durum değişti ------------------------------------

    fun checkMusteriStatuses(context: Context, data: JsonElement?) {
        val kayitlar = extractKayitlar(data)
        if (kayitlar.isEmpty()) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The customer check keeps its own init flag, separate from the çekici one, plus one
        // "musteri_durum_<id>" key per job.
        val firstRun = !prefs.getBoolean("musteri_init", false)
        val editor = prefs.edit()
        kayitlar.forEach { o ->
            val id = idOf(o) ?: return@forEach
            val durum = strOf(o, "is_durumu") ?: return@forEach
            val key = "musteri_durum_$id"
            val prev = prefs.getString(key, null)
            // A notification is sent only when a stored status exists and differs, e.g. stored "A"
            // and received "B"; a job seen for the first time is recorded silently.
            if (!firstRun && prev != null && prev != durum) {
                val plaka = strOf(o, "plaka") ?: strOf(o, "belge_no").orEmpty()
                val durumEtiket = strOf(o, "is_durumu_etiket")?.takeIf { it.isNotBlank() }
                    ?: StatusUtils.label(durum)
                // When there is neither a plate nor a belge_no, a generic title is used instead.
                val title = if (plaka.isNotBlank()) "Çekici Durumu • $plaka" else "Çekici Durumu Güncellendi"
                show(context, CH_DURUM, "durum_$id".hashCode(), title, "Yeni durum: $durumEtiket")
            }
            // The latest status is stored for every record that has an id and a status, whether or
            // not a notification was sent.
            editor.putString(key, durum)
        }
        // A single apply writes all statuses and the init flag together.
        editor.putBoolean("musteri_init", true).apply()
    }

    /** Kaydedilmiş bildirim durum izini temizler. */
    fun clearState(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    // ---------------- Yardımcılar -------------------------------------------------

    private fun extractKayitlar(data: JsonElement?): List<JsonObject> {
        if (data == null || data.isJsonNull) return emptyList()
        val obj = JsonUtils.asObject(data)
        // Two payload shapes are accepted: an object with a "kayitlar" array, or a bare array; any
        // other shape gives an empty list.
        val arr: JsonArray = when {
            obj != null && obj.get("kayitlar")?.isJsonArray == true -> obj.getAsJsonArray("kayitlar")
            data.isJsonArray -> data.asJsonArray
            else -> return emptyList()
        }
        // Array elements that are not JSON objects are dropped.
        return arr.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
    }

    private fun idOf(o: JsonObject): String? {
        val el = o.get("id") ?: return null
        // A JSON null id is treated the same as a missing id.
        return if (el.isJsonNull) null else JsonUtils.stringValue(el)
    }

    private fun strOf(o: JsonObject, key: String): String? {
        val el = o.get(key) ?: return null
        return if (el.isJsonNull) null else JsonUtils.stringValue(el)
    }
}
