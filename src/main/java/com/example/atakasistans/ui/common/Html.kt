package com.example.atakasistans.ui.common

import androidx.core.text.HtmlCompat

/** Yaygın HTML etiketleri (<p>, <br/>, <li> ...) veya varlıkları (&amp;, &#39; ...). */
private val HTML_MARKERS = Regex(
    "</?(p|br|li|ul|ol|div|b|strong|i|em|span|h[1-6])\\b[^>]*>|&(amp|lt|gt|quot|apos|nbsp|#x?[0-9a-f]+);",
    RegexOption.IGNORE_CASE,
)

/** Metin HTML gibi görünüyor mu. */
fun String.looksLikeHtml(): Boolean = HTML_MARKERS.containsMatchIn(this)

/** HTML'i düz metne çevirir (etiketler atılır, varlıklar çözülür). */
fun String.htmlToPlainText(): String =
    HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim()
