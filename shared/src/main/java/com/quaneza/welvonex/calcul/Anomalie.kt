/*
 * Holds one anomaly: its type, level, detail text and an optional day number.
 */
package com.quaneza.welvonex.calcul

data class Anomalie(
    val type: TypeAnomalie,
    val niveau: Niveau,
    val detail: String,
    val jour: Int? = null,
)
