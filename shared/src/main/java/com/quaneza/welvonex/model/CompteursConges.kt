package com.quaneza.welvonex.model

/** Compteurs de congés : reprise de CP, RTT antérieurs et RTT acquis. */
data class CompteursConges(
    val cpReprise: Double,
    val rttAvant: Double,
    val rttAcquis: Double,
)
