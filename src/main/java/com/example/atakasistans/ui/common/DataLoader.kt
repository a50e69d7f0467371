package com.example.atakasistans.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.example.atakasistans.data.ApiResult

/**
 * DERS NOTU — Döndürülen değeri ekranın içinde tutan, Loading/Success/Error dallanmasını
 * bir kere yazıp tekrar tekrar kullanan composable yardımcısı.
 *
 * `@Composable` olarak işaretli fonksiyon, ekrandaki yaşam döngüsüne bağlı **state** üretir:
 * - [mutableStateOf] değişince Compose bu composable'ı yeniden çizer.
 * - [LaunchedEffect] bu composable ilk göründüğünde ve anahtarlardan (keys) biri her değiştiğinde
 *   `loader()`ı bir **coroutine** içinde çalıştırır. Ekrandan ayrılınca iptal edilir
 *   (bellek sızıntısı olmaz). Composable yeniden çizilirken çalışmaz; yalnızca ilk gelişte
 *   veya anahtarlar değişince çalışır — yani "yan etki" budur.
 * - `retryTrigger`ı artırmak `LaunchedEffect`ı yeniden tetikler, yükleme baştan başlar.
 *
 * @param keys     Değişince tekrar yükleme yapsın istediğin anahtarlar (örn. filtre).
 * @param loader   (suspend) Repository çağrısı.
 * @return ekran Composable'ının üzerine yazacağı (durum, yeniden-dene) çifti.
 */
@Composable
fun <T> rememberApiState(
    vararg keys: Any?,
    loader: suspend () -> ApiResult<T>,
): Pair<UiState<T>, () -> Unit> {
    // Artırıldıkça yükleme yeniden başlar ("Tekrar dene").
    var retryTrigger by remember { mutableIntStateOf(0) }
    // Starts as Loading, so the first frame drawn before loader() returns already shows the
    // loading branch.
    var state by remember { mutableStateOf<UiState<T>>(UiState.Loading) }

    // A change to any key or to retryTrigger cancels the running load and starts a new one.
    LaunchedEffect(retryTrigger, *keys) {
        // Her (yeniden) yüklemede önce Loading'e çek: böylece ekran "Tekrar dene" sonrası
        // yeniden yüklerken eski hatayı göstermez.
        state = UiState.Loading
        // If the effect is cancelled while loader() is suspended, this assignment never runs, so
        // an outdated result cannot overwrite a newer load.
        state = when (val r = loader()) {
            is ApiResult.Success -> UiState.Success(r.data)
            is ApiResult.Error -> UiState.Error(r.message)
        }
    }

    // The retry lambda only bumps the counter, for example from 0 to 1. The effect above reacts to
    // the new value and reloads.
    return state to { retryTrigger++ }
}
