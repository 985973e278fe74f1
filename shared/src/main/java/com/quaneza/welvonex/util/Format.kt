/*
 * Formats doubles as French-style numbers, using narrow no-break spaces between thousands and a
 * comma before decimals, and parses hour entries written with h or as decimals.
 */
package com.quaneza.welvonex.util

import kotlin.math.abs
import kotlin.math.roundToLong

/** "1 234,50" avec espace fine insécable français. */
fun Double.h(decimales: Int = 2): String {
    var f = 1L; repeat(decimales) { f *= 10 }
    val n = (abs(this) * f).roundToLong()
    val entier = n / f
    // Trailing zeros are trimmed: for 1234.5, n is 123450 and frac "50" becomes "5", so the output
    // is 1 234,5.
    var frac = (n % f).toString().padStart(decimales, '0').trimEnd('0')
    // The sign is taken after rounding, so -0.004 prints 0, not -0.
    val signe = if (this < 0 && n != 0L) "-" else ""
    val entierTxt = entier.toString().reversed().chunked(3).joinToString("\u202F").reversed()
    if (decimales == 0) frac = ""
    return if (frac.isEmpty()) signe + entierTxt else "$signe$entierTxt,$frac"
}

fun h(x: Double): String = x.h()

fun Double.hSigne() = if (this > 0) "+" + h() else h()

/** Accepte 8h30, 8h3, 8,5 et 8.5 — renvoie des heures décimales, ou null si invalide. */
fun parseHeures(txt: String): Double? {
    val t = txt.trim().lowercase().replace(" ", "")
    if (t.isEmpty()) return 0.0
    Regex("""^(\d{1,2})h(\d{0,2})$""").matchEntire(t)?.let { m ->
        val min = m.groupValues[2].ifEmpty { "0" }.toInt()
        return m.groupValues[1].toInt() + min / 60.0
    }
    return t.replace(',', '.').toDoubleOrNull()
}
