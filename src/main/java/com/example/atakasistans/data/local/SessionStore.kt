/*
 * Keeps the login fields in a private preferences file and mirrors them in a StateFlow, so
 * observers see each save or clear at once. The flow starts from whatever the file already holds,
 * so a stored login survives a restart.
 */
package com.example.atakasistans.data.local

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Oturumu SharedPreferences'ta saklar; yeniden başlatmada ve işçinin sürecinde de okunur. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("atak_session", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(read())
    val session: StateFlow<Session> = state.asStateFlow()

    fun save(token: String, role: String, name: String?, phone: String?, userId: String?) {
        prefs.edit()
            .putString("token", token).putString("role", role).putString("name", name)
            .putString("phone", phone).putString("userId", userId)
            .commit()
        // The session is re-read from prefs instead of being built by hand, so the flow matches
        // what was written. commit writes synchronously, so the data is stored before observers
        // react.
        state.value = read()
    }

    fun clear() {
        // Removes every key in the file, not only the five session keys.
        prefs.edit().clear().commit()
        state.value = Session()
    }

    private fun read() = Session(
        token = prefs.getString("token", null),
        role = prefs.getString("role", null),
        name = prefs.getString("name", null),
        phone = prefs.getString("phone", null),
        userId = prefs.getString("userId", null),
    )
}
