package com.quaneza.welvonex.model

/**
 * Une répartition importée, associée à un nombre d'heures majorées.
 */
data class RepartitionImportee(val heuresMajorees: Double, val repartition: Repartition)
