package com.quaneza.welvonex.calcul

/** Cagnotte, en heures. */
data class Cagnotte(
    val soldePrecedent: Double,
    /** Acquis des heures supplémentaires majorées de 25 %. */
    val acquisHS25: Double,
    val acquisHN: Double,
    val prises: Double,
    val dispoAuDela: Double,
    val soldeBrut: Double,
    val solde: Double,
    val aPayer: Double,
)
