package com.quaneza.welvonex.calcul

import com.quaneza.welvonex.model.Activite
import com.quaneza.welvonex.model.Journee
import com.quaneza.welvonex.model.Repartition

/** Résultat calculé pour UNE feuille hebdo (une semaine). */
data class BilanSemaine(
    val index: Int,
    val jours: List<Journee>,
    /** Normales de la semaine. */
    val normales: Double,
    val heuresAPayer: Double,
    val heuresHorsMajoration: Double,
    /** Travail effectif de la semaine. */
    val travailEffectif: Double,
    val heuresMajorees: Double,
    val ecart: Double,
    val totaux: Map<Activite, Double>,
    val saisie: Boolean,
    val repartition: Repartition,
    /** Vrai si la répartition a été calée à la main. */
    val repartitionManuelle: Boolean,
    val bulletin: LigneBulletin,
) {
    /**
     * An activity absent from totaux reads as 0.0 hours instead of null, so callers can sum
     * without null checks.
     */
    operator fun get(activite: Activite): Double = totaux[activite] ?: 0.0
    /**
     * Recomputed from totaux on each read; 0.0 when the week has no PRESENCE entry.
     */
    val presence: Double get() = get(Activite.PRESENCE)
}
