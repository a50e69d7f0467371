package com.example.atakasistans.ui.navigation

/** AppNavHost'taki composable(...) kalıplarına uyan rota metinleri. */
object Routes {
    fun siparisDetay(id: String) = "siparis_detay/$id"
    fun isDetay(id: String) = "is_detay/$id"
    fun policeDetay(id: String) = "police_detay/$id"
    fun talepDetay(id: String) = "talep_detay/$id"
}
