package com.quaneza.welvonex.model

import kotlin.math.roundToLong

/** Saisie d'une journée : un compteur par rubrique, et la durée [normales] du jour. */
data class Journee(
    val date: DateJour,
    val normales: Double,
    val heures: Map<Activite, Double> = emptyMap(),
) {
    operator fun get(a: Activite): Double = heures[a] ?: 0.0

    val estSaisie: Boolean get() = heures.values.any { it != 0.0 }

    fun avec(a: Activite, valeur: Double): Journee {
        // Negative input is clamped to zero and rounded to the quarter. A zero removes the key, so
        // the map never holds zeros.
        val v = valeur.coerceAtLeast(0.0).arrondiQuart()
        return copy(heures = if (v == 0.0) heures - a else heures + (a to v))
    }

    fun vide() = copy(heures = emptyMap())
}

/** Arrondi au quart d'heure le plus proche. */
fun Double.arrondiQuart(): Double = (this * 4).roundToLong() / 4.0
