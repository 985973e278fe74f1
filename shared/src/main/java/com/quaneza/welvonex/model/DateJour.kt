package com.quaneza.welvonex.model

/**
 * Date calendaire (année/mois/jour), sans heure ni fuseau, conservée en jours depuis 1970.
 *
 * Entièrement calculée en arithmétique pure (conversions « civil_from_days » / « days_from_civil »).
 */
data class DateJour(val epochDay: Int) : Comparable<DateJour> {

    val annee: Int
    val mois: Int
    val jour: Int

    init {
        // 719468 moves day zero to 1 March of year 0. The year then starts in March, which puts
        // any leap day at the end of the year.
        val z = epochDay + 719468
        // Floor division into 400-year eras of 146097 days, so dates before 1970 still land in the
        // right era.
        val era = (if (z >= 0) z else z - 146096) / 146097
        val doe = z - era * 146097
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        jour = doy - (153 * mp + 2) / 5 + 1
        // mp counts months from March (0 = March … 11 = February).
        mois = if (mp < 10) mp + 3 else mp - 9
        // January and February belong to the next civil year.
        annee = yoe + era * 400 + if (mois <= 2) 1 else 0
    }

    /** 0 = lundi … 6 = dimanche (le 1er janvier 1970 tombait un jeudi, d'où le décalage). */
    val jourSemaine: Int get() = ((epochDay + 3) % 7 + 7) % 7

    /**
     * 5 and 6 are Saturday and Sunday.
     */
    val estWeekEnd: Boolean get() = jourSemaine >= 5

    fun plus(jours: Int): DateJour = DateJour(epochDay + jours)

    override fun compareTo(other: DateJour): Int = epochDay.compareTo(other.epochDay)

    /** `15/06` : jour et mois sur deux chiffres. */
    fun court(): String = "${jour.pad()}/${mois.pad()}"

    /** `15/06/2026` : jour et mois sur deux chiffres. */
    override fun toString(): String = "${court()}/$annee"

    /** `lundi 15 juin`. */
    fun long(): String = "${JOURS[jourSemaine]} $jour ${MOIS[mois - 1]}"

    companion object {

        /** Jours de la semaine à partir du lundi, dans l'ordre de [jourSemaine]. */
        val JOURS = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")
        val JOURS_COURTS = listOf("Lun", "Mar", "Mer", "Jeu", "Ven", "Sam", "Dim")
        val MOIS = listOf(
            "janvier", "février", "mars", "avril", "mai", "juin",
            "juillet", "août", "septembre", "octobre", "novembre", "décembre",
        )

        /**
         * There is no range check, so of(2026, 2, 31) rolls over to 3 March. of(1970, 1, 1) gives
         * epochDay 0.
         */
        fun of(annee: Int, mois: Int, jour: Int): DateJour {
            val y = if (mois <= 2) annee - 1 else annee
            val era = (if (y >= 0) y else y - 399) / 400
            val yoe = y - era * 400
            val mp = if (mois > 2) mois - 3 else mois + 9
            val doy = (153 * mp + 2) / 5 + jour - 1
            val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
            return DateJour(era * 146097 + doe - 719468)
        }

        /** Date d'un numéro de série Excel : un nombre de jours depuis le 30/12/1899. */
        fun depuisExcel(serie: Double): DateJour = DateJour(serie.toInt() - 25569)
    }
}

private fun Int.pad() = toString().padStart(2, '0')
