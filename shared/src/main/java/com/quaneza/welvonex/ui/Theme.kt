/*
 * Holds the app's one light palette, publishes it and a top inset through static composition
 * locals, and defines the shared text styles. With no provider, LocalPalette yields PaletteArdoise
 * and LocalMargeTitre yields 0.dp. Both locals are static, so providing a new value recomposes the
 * whole subtree under the provider, not only the composables that read it. Colors are packed as
 * ARGB, so the glass, reflection and halo entries, whose alpha byte is below FF, stay translucent
 * over what lies behind them.
 */
package com.quaneza.welvonex.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Le thème de l'application : une ardoise claire, accent sarcelle. */
val PaletteArdoise = Palette(
    fond = Color(0xFFE9EDF2),
    surface = Color(0xFFFFFFFF),
    creux = Color(0xFFDDE3EA),
    encre = Color(0xFF18212B),
    discret = Color(0xFF586676),
    trait = Color(0xFFC5CED8),
    accent = Color(0xFF0A7383),
    accentDoux = Color(0xFFCDEBEF),
    surAccent = Color(0xFFFFFFFF),
    travail = Color(0xFF2F6BD0),
    majore = Color(0xFF7B4CCF),
    route = Color(0xFFD4801A),
    recup = Color(0xFF16947F),
    cp = Color(0xFF3E9B3A),
    rtt = Color(0xFFC2577F),
    maladie = Color(0xFF9C3B54),
    at = Color(0xFF7A5230),
    ferie = Color(0xFFB88A24),
    dispo = Color(0xFF3F9DB8),
    ok = Color(0xFF1D7F46),
    okDoux = Color(0xFFD8F0E1),
    alerte = Color(0xFFA35E00),
    alerteDoux = Color(0xFFFBE9CC),
    critique = Color(0xFFC0262D),
    critiqueDoux = Color(0xFFF8D9D8),
    vitreHaut = Color(0xE6FFFFFF),
    vitreBas = Color(0xB8FFFFFF),
    refletHaut = Color(0xF2FFFFFF),
    refletBas = Color(0x80C5CED8),
    halos = listOf(Color(0x660A7383), Color(0x552F6BD0), Color(0x44C2577F), Color(0x44B88A24)),
)

/** Palette du thème en cours. */
val LocalPalette: ProvidableCompositionLocal<Palette> = staticCompositionLocalOf { PaletteArdoise }

/** Marge laissée en haut du contenu à la barre de titre du système. */
val LocalMargeTitre: ProvidableCompositionLocal<Dp> = staticCompositionLocalOf { 0.dp }

/** Styles de texte partagés. */
object Typo {
    /**
     * These styles set no color, so text takes the color supplied where the style is used.
     */
    val sousTitre = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold)
    val etiquette = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
    /** Police des chiffres : à chasse fixe, pour que les colonnes d'heures s'alignent. */
    val chiffres: FontFamily = FontFamily.Monospace
}
