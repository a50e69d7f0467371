package com.example.atakasistans

import android.app.Application
import androidx.work.Configuration

/** WorkManager'ı istek anında başlatır (kütüphane manifest'leri birleştirilmez). */
class AtakApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
