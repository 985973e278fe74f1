/*
 * Copies a Repartition's five amounts into a storable form and back; a field absent from stored
 * data decodes as 0.0.
 */
package com.quaneza.welvonex.persistance

import com.quaneza.welvonex.model.Repartition
import kotlinx.serialization.Serializable

/** Forme stockée d'une répartition ; les zéros ne sont pas écrits. */
@Serializable
data class RepartitionDto(
    val cagnotteHN: Double = 0.0,
    val cagnotteHS25: Double = 0.0,
    val payeesHN: Double = 0.0,
    val payeesHS25: Double = 0.0,
    val payeesHS50: Double = 0.0,
) {
    /**
     * Arguments are positional, so both calls must follow Repartition's constructor order.
     */
    fun versModele(): Repartition = Repartition(cagnotteHN, cagnotteHS25, payeesHN, payeesHS25, payeesHS50)

    companion object {
        fun depuis(r: Repartition): RepartitionDto =
            RepartitionDto(r.cagnotteHN, r.cagnotteHS25, r.payeesHN, r.payeesHS25, r.payeesHS50)
    }
}
