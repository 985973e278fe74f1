package com.quaneza.welvonex.calcul

/** Congés pris et soldes restants, en jours. */
data class SoldesConges(
    val cpPris: Double,
    val cpSolde: Double,
    val rttPris: Double,
    val rttSolde: Double,
)
