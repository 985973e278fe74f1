package com.quaneza.welvonex.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import com.quaneza.welvonex.calcul.Niveau
import com.quaneza.welvonex.model.Activite

/**
 * Palette d'un thème.
 *
 * Chaque thème porte les mêmes rôles : l'ardoise (fond, surface, creux,
 * traits), l'accent, les couleurs des ACTIVITÉS et des NIVEAUX, les états,
 * ainsi que les teintes du vitrail et ses halos.
 */
@Immutable
data class Palette(
    // --- Fond : l'ardoise --------------------------------------------------
    /** Fond général de l'écran. */
    val fond: Color,
    /** Cartes et surfaces. */
    val surface: Color,
    val creux: Color,
    /** Texte principal. */
    val encre: Color,
    /** Texte discret. */
    val discret: Color,
    /** Traits, filets, contours. */
    val trait: Color,

    // --- Accent : le thème lui-même ----------------------------------------
    /** L'accent du thème. */
    val accent: Color,
    /** La teinte douce de l'accent. */
    val accentDoux: Color,
    /** Texte posé sur une pastille pleine d'accent. */
    val surAccent: Color,

    // --- Activités ---------------------------------------------------------
    val travail: Color,
    val majore: Color,
    val route: Color,
    val recup: Color,
    val cp: Color,
    val rtt: Color,
    val maladie: Color,
    val at: Color,
    val ferie: Color,
    val dispo: Color,

    // --- États -------------------------------------------------------------
    val ok: Color,
    val okDoux: Color,
    val alerte: Color,
    val alerteDoux: Color,
    val critique: Color,
    val critiqueDoux: Color,

    // --- Vitrail -----------------------------------------------------------
    /** Haut et bas du voile du vitrail. */
    val vitreHaut: Color,
    val vitreBas: Color,

    /** Haut et bas du reflet du vitrail. */
    val refletHaut: Color,
    val refletBas: Color,

    /** Les halos lumineux du thème. */
    val halos: List<Color>,
) {
    /** Couleur d'une activité. */
    fun de(a: Activite): Color = when (a) {
        // No else branch, so every Activite must be listed here; a new one fails to compile until
        // it is given a colour.
        Activite.PRESENCE -> travail
        // Both overtime rates share one colour, so colour alone never tells 75 from 100.
        Activite.MAJ_75, Activite.MAJ_100 -> majore
        // All three ROUTE variants map to the same route colour.
        Activite.ROUTE_HH, Activite.ROUTE_75, Activite.ROUTE_100 -> route
        // DISPO and DISPO_10 are drawn alike.
        Activite.DISPO, Activite.DISPO_10 -> dispo
        Activite.RECUP -> recup
        Activite.CP -> cp
        Activite.RTT -> rtt
        // EVENEMENT borrows the holiday colour and looks identical to FERIE.
        Activite.FERIE, Activite.EVENEMENT -> ferie
        Activite.MALADIE -> maladie
        Activite.AT -> at
    }

    /** Couleur d'un niveau : critique, sinon alerte. */
    fun de(n: Niveau): Color = if (n == Niveau.CRITIQUE) critique else alerte
}
