package com.quaneza.welvonex.model

/**
 * Heures réparties entre cagnotte et paiement, par type d'heure (HN, HS25, HS50).
 */
data class Repartition(
    val cagnotteHN: Double = 0.0,
    val cagnotteHS25: Double = 0.0,
    val payeesHN: Double = 0.0,
    val payeesHS25: Double = 0.0,
    val payeesHS50: Double = 0.0
) {
    /**
     * Exact comparison: a tiny rounding residue such as 1e-12 makes this non-empty.
     */
    val estVide get() = cagnotteHN == 0.0 && cagnotteHS25 == 0.0 &&
            payeesHN == 0.0 && payeesHS25 == 0.0 && payeesHS50 == 0.0
}
