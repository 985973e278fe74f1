package com.quaneza.welvonex.calcul

/**
 * Paramètres de calcul du pointage.
 */
data class Regles(
    val plafondCagnotte: Double = 80.0,
    val coefCagnotteHS25: Double = 1.25,
    val maxCagnotteParSemaine: Double = 5.0,
    val trancheHS25: Double = 8.0,
    val maxJournee: Double = 10.0,
    val maxSemaine: Double = 48.0,
)
