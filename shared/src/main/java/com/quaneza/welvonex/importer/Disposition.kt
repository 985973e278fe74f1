/*
 * Groups one named entry's figures as unparsed strings, plus an Activite-keyed map of text values;
 * only rtt may be null.
 */
package com.quaneza.welvonex.importer

import com.quaneza.welvonex.model.Activite

/**
 * As a data class, instances compare equal when every field, including the activites map, matches.
 */
data class Disposition(
    val nom: String,
    val activites: Map<Activite, String>,
    val heuresAPayer: String,
    val horsMajoration: String,
    val travailEffectif: String,
    val heuresMajorees: String,
    val ecart: String,
    val cagnotteHN: String,
    val cagnotteHS25: String,
    val payeesHN: String,
    val payeesHS25: String,
    val payeesHS50: String,
    val soldePrecedent: String,
    val aPayerCagnotte: String,
    val soldeFin: String,
    val travailEffectifMois: String,
    val rtt: String?,
)
