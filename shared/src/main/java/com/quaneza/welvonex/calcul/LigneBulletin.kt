package com.quaneza.welvonex.calcul

/**
 * Totaux d'heures d'une ligne de bulletin, répartis par rubrique
 * (heures normales, heures supp, routes et cagnottes).
 */
data class LigneBulletin(
    val hn: Double = 0.0,
    val hs25: Double = 0.0,
    val hs50: Double = 0.0,
    val hs75: Double = 0.0,
    val hs100: Double = 0.0,
    val routeDansHS: Double = 0.0,
    val route75: Double = 0.0,
    val route100: Double = 0.0,
    val cagnotteHN: Double = 0.0,
    val cagnotteHS25: Double = 0.0,
    val routeExcedent: Double = 0.0
) {
    /**
     * Only hn, hs25 and hs50 count here; hs75 and hs100 are left out, so hn 35, hs25 4 and hs75 2
     * gives 39.
     */
    val totalPaye: Double
        get() = hn + hs25 + hs50

    /**
     * routeExcedent is not included here; travailEffectif subtracts it on its own.
     */
    val totalRoute: Double
        get() = routeDansHS + route75 + route100

    val totalCagnotte: Double
        get() = cagnotteHN + cagnotteHS25

    // Somme de toutes les heures et cagnottes, moins les heures de route.
    val travailEffectif: Double
        get() = (hn + hs25 + hs50 + hs75 + hs100 +
                 cagnotteHN + cagnotteHS25 -
                 totalRoute - routeExcedent)

    /**
     * Adds field by field, so an all-zero LigneBulletin() is a neutral starting value when summing
     * lines.
     */
    operator fun plus(o: LigneBulletin) = LigneBulletin(
        hn + o.hn,
        hs25 + o.hs25,
        hs50 + o.hs50,
        hs75 + o.hs75,
        hs100 + o.hs100,
        routeDansHS + o.routeDansHS,
        route75 + o.route75,
        route100 + o.route100,
        cagnotteHN + o.cagnotteHN,
        cagnotteHS25 + o.cagnotteHS25,
        routeExcedent + o.routeExcedent
    )
}
