package com.quaneza.welvonex.model

/**
 * Un mois civil (année + mois).
 */
data class Mois(val annee: Int, val mois: Int) : Comparable<Mois> {
    init {
        require(mois in 1..12) { "Mois invalide : $mois" }
    }

    /** Clé au format AAAA-MM. */
    val cle: String get() = "$annee-${mois.toString().padStart(2, '0')}"

    /** Nom du mois en français, suivi de l'année. */
    val libelle: String get() = "${DateJour.MOIS[mois - 1]} $annee"

    /** Libellé précédé de "d'" (voyelle minuscule en tête) ou de "de " (sinon). Pour les phrases en français. */
    val deLibelle get() = if (libelle.first() in "aeiou") "d'$libelle" else "de $libelle"
    val court get() = "${COURTS[mois - 1]} $annee"

    /**
     * Orders by year, then month, so sorting is chronological and matches the order of the cle
     * strings.
     */
    override fun compareTo(other: Mois): Int = compareValuesBy(this, other, Mois::annee, Mois::mois)

    override fun toString(): String = cle

    companion object {
        fun de(d: DateJour) = Mois(d.annee, d.mois)

        private val COURTS = listOf("Janv.", "Févr.", "Mars", "Avr.", "Mai", "Juin",
                                   "Juil.", "Août", "Sept.", "Oct.", "Nov.", "Déc.")

        /**
         * Returns null for an empty list. On a tie, the month met first in jours wins.
         */
        fun majoritaire(jours: List<DateJour>): Mois? =
            jours.groupingBy { Mois.de(it) }.eachCount().maxByOrNull { it.value }?.key

        /**
         * Reconstruit un [Mois] à partir de sa [cle] (format "YYYY-MM", cf. [cle]), ou null
         * si la chaîne ne correspond pas à ce format.
         */
        fun depuisCle(cle: String): Mois? {
            // Only four-digit years match. "2024-13" passes the regex, but the constructor then
            // throws IllegalArgumentException instead of returning null.
            val m = Regex("""^(\d{4})-(\d{2})$""").matchEntire(cle) ?: return null
            return Mois(m.groupValues[1].toInt(), m.groupValues[2].toInt())
        }
    }

    /**
     * December rolls over into January of the next year, e.g. 2024-12 to 2025-01.
     */
    fun suivant() = if (mois == 12) Mois(annee + 1, 1) else Mois(annee, mois + 1)
    fun precedent() = if (mois == 1) Mois(annee - 1, 12) else Mois(annee, mois - 1)
}
