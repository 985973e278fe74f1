/*
 * Converts a Journee to and from a flat serializable form for storage, keyed by day number and
 * activity name. depuis builds the stored form and versModele rebuilds the model, so only keys
 * matching an Activite name survive a round trip.
 */
package com.quaneza.welvonex.persistance

import com.quaneza.welvonex.model.Activite
import com.quaneza.welvonex.model.DateJour
import com.quaneza.welvonex.model.Journee
import kotlinx.serialization.Serializable

/** Forme stockée, aplatie : une Map nom d'activité -> heures. */
@Serializable
data class JourneeDto(
    val jour: Int,
    val normales: Double = 0.0,
    val heures: Map<String, Double> = emptyMap(),
) {
    /**
     * Fields missing from stored data fall back to their defaults, so an entry holding only a day
     * reads back with zero hours.
     */
    fun versModele(): Journee = Journee(
        date = DateJour(jour),
        normales = normales,
        // Les noms d'activité inconnus sont ignorés.
        heures = heures.mapNotNull { (k, v) ->
            Activite.entries.firstOrNull { it.name == k }?.let { it to v }
        }.toMap(),
    )

    companion object {
        // Keys become enum names, the same strings versModele matches exactly when reading them
        // back.
        fun depuis(j: Journee): JourneeDto = JourneeDto(
            jour = j.date.epochDay,
            normales = j.normales,
            heures = j.heures.mapKeys { it.key.name },
        )
    }
}
