/*
 * Pairs the heuresMajorees figure with a stored split; versModele rebuilds the model and converts
 * the nested split through RepartitionDto.versModele.
 */
package com.quaneza.welvonex.persistance

import com.quaneza.welvonex.model.RepartitionImportee
import kotlinx.serialization.Serializable

/** Forme stockée d'une répartition importée. */
@Serializable
data class RepartitionImporteeDto(
    val heuresMajorees: Double,
    val repartition: RepartitionDto,
) {
    fun versModele(): RepartitionImportee = RepartitionImportee(heuresMajorees, repartition.versModele())
}
