/*
 * Builds the app-wide session store and repository from the application context and sets the API
 * base URL, once per process. Callers must call init before reading either lateinit property.
 */
package com.example.atakasistans

import android.content.Context
import com.example.atakasistans.data.AppRepository
import com.example.atakasistans.data.local.SessionStore
import com.example.atakasistans.data.remote.RetrofitProvider

/** Uygulamanın tek örnekleri; MainActivity ve her işçi çalışmasında init edilir. */
object ServiceLocator {
    private var appContext: Context? = null
    lateinit var repository: AppRepository
        private set
    lateinit var sessionStore: SessionStore
        private set

    fun init(context: Context) {
        val app = context.applicationContext
        // A repeated call with the same application returns here, so the store and repository are
        // built only once and keep their state.
        if (app === appContext) return
        appContext = app
        // Assigned before anything reads RetrofitProvider.api, because that service reads baseUrl
        // lazily on first use.
        RetrofitProvider.baseUrl = app.getString(R.string.api_base_url)
        sessionStore = SessionStore(app)
        repository = AppRepository()
    }
}
