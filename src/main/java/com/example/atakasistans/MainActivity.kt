/*
 * Runs the whole Compose UI in one activity, after first preparing the shared singletons the
 * screens depend on.
 */
package com.example.atakasistans

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.atakasistans.ui.navigation.AppNavHost
import com.example.atakasistans.ui.theme.AtakAsistansTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContent, since screens read ServiceLocator.repository, a lateinit
        // that throws if read before init.
        ServiceLocator.init(this)
        setContent { AtakAsistansTheme { AppNavHost(viewModel()) } }
    }
}
