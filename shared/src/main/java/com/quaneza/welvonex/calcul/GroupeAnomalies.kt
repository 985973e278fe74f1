/*
 * Holds one summarised anomaly type: its level, count, text and first day.
 */
package com.quaneza.welvonex.calcul

data class GroupeAnomalies(
    val type: TypeAnomalie, val niveau: Niveau, val nombre: Int,
    val resume: String, val premierJour: Int?,
)
