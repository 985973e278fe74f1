package com.quaneza.welvonex.persistance

import kotlinx.serialization.Serializable

/** Forme stockée d'une agence. */
@Serializable
data class AgenceDto(
    val cle: String,
    val nom: String,
)
