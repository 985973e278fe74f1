package com.quaneza.welvonex.persistance

import kotlinx.serialization.Serializable

/** Forme stockée des compteurs de congés. */
@Serializable
data class CongesDto(
    val cpReprise: Double,
    val rttAvant: Double,
    val rttAcquis: Double,
)
