/*
 * Drives the login screen by its visible labels and checks the role and name the session store
 * then holds. The dealer path first meets a wrong password and a wrong one-time code before the
 * right ones.
 */
package com.example.atakasistans

import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Test

/** Jobs 1-4 from a fresh start: the login screen, each role's sign-in, a failed request. */
class LoginTest : AppTest() {
    @Test
    fun bayiSignsInWithOtpAndWrongValuesShowServerMessage() {
        waitText("Giriş Yap")
        type("Bayi adı", "atakbayi")
        type("Şifre", "yanlis")
        click("Giriş Yap")
        waitText("Bayi adı veya şifre hatalı.")
        type("Şifre", "bayi123")
        click("Giriş Yap")
        // Reads whatever code the screen shows, taking the text after ': ', so the test needs no
        // fixed code.
        val kod = waitText("Doğrulama kodu: ", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.substringAfter(": ")
        // Types a value that surely differs from the shown code: 111111 when the code is 000000,
        // otherwise 000000.
        type("Doğrulama Kodu", if (kod == "000000") "111111" else "000000")
        click("Doğrula")
        waitText("Doğrulama kodu hatalı veya süresi dolmuş.")
        type("Doğrulama Kodu", kod)
        click("Doğrula")
        waitText("Genel Bakış")
        assertEquals("bayi", ServiceLocator.sessionStore.session.value.role)
        assertEquals("Atak Oto Bayi", ServiceLocator.sessionStore.session.value.name)
    }

    @Test
    fun cekiciSignsIn() {
        click("Çekici")
        // The name is padded with spaces, and sign-in is still expected to succeed.
        type("Kullanıcı adı", " cekici1 ")
        type("Şifre", "cekici123")
        click("Giriş Yap")
        waitText("İşlerim")
        assertEquals("Murat Yılmaz", ServiceLocator.sessionStore.session.value.name)
    }

    @Test
    fun musteriSignsInWithTrimmedUpperCasedPlate() {
        click("Müşteri")
        // The plate is lower case and padded, yet it is expected to sign in like the 34ABC123 that
        // RepositoryTest uses.
        type("Plaka", " 34abc123 ")
        type("Şifre", "musteri123")
        click("Giriş Yap")
        waitText("Poliçelerim")
        assertEquals("musteri", ServiceLocator.sessionStore.session.value.role)
    }
}
