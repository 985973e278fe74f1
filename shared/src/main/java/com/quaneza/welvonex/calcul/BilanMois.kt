package com.quaneza.welvonex.calcul

import com.quaneza.welvonex.model.Activite

data class BilanMois(
    val semaines: List<BilanSemaine>,
    val totaux: Map<Activite, Double>,
    val bulletin: LigneBulletin,
    val cagnotte: Cagnotte,
    val conges: SoldesConges?,
) {
    /**
     * An activity missing from totaux reads as 0.0, never null.
     */
    operator fun get(a: Activite) = totaux[a] ?: 0.0
    val presence get() = get(Activite.PRESENCE)
    val heuresMajorees get() = semaines.sumOf { it.heuresMajorees }
    val semainesSaisies get() = semaines.count { it.saisie }
    /**
     * No weeks gives 0.0 rather than dividing by zero. For example, 3 of 4 weeks entered gives
     * 0.75.
     */
    val avancement get() = if (semaines.isEmpty()) 0.0
        else semainesSaisies.toDouble() / semaines.size

    /** Heures à payer réalisées ÷ prévu contractuel sur les semaines saisies. */
    val tauxRealisation get() = run {
        val saisies = semaines.filter { it.saisie }
        val normales = saisies.sumOf { it.normales }
        // Zero planned hours on the entered weeks gives 0.0 instead of NaN or Infinity.
        if (normales == 0.0) 0.0 else saisies.sumOf { it.heuresAPayer } / normales
    }

    /** Hebdo contractuelle, reprise de la première semaine du mois. */
    val contratHebdo get() = semaines.firstOrNull()?.normales ?: 0.0
}
