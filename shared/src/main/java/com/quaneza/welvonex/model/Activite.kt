/*
 * Defines the entry categories for work, travel, on-call and absence hours. Each one carries a
 * business label, a short screen label, an optional column header and the group it belongs to.
 */
package com.quaneza.welvonex.model

/**
 * Rubriques de saisie, avec leur libellé métier, leur libellé d'écran et leur en-tête de colonne
 * (null quand la rubrique n'en a pas).
 */
enum class Activite(
    val libelle: String,
    val court: String,
    val entete: String?,
    val groupe: Groupe,
) {
    PRESENCE("Heures de présence", "Travail", "heuresdepresence", Groupe.TRAVAIL),
    /**
     * This entry and MAJ_100 have no column header (entete is null). Their labels present them as
     * shares of the presence hours.
     */
    MAJ_75("dont majorées 75 %", "Maj. 75 %", null, Groupe.TRAVAIL),
    MAJ_100("dont majorées 100 %", "Maj. 100 %", null, Groupe.TRAVAIL),

    ROUTE_HH("Route hors horaire", "Route", "heuresrtehorshoraire", Groupe.ROUTE),
    ROUTE_75("Route à 75 %", "Route 75 %", "heuresderoutea75", Groupe.ROUTE),
    ROUTE_100("Route à 100 %", "Route 100 %", "heuresderoutea100", Groupe.ROUTE),

    DISPO("Dispo (astreinte)", "Dispo", "dispo", Groupe.ASTREINTE),
    DISPO_10("Dispo au-delà de 10 h/sem", "Dispo +10h", "dispoaudessusde10hsem", Groupe.ASTREINTE),

    RECUP("Récup", "Récup", "recup", Groupe.ABSENCE),
    CP("Congés payés", "CP", "cp", Groupe.ABSENCE),
    EVENEMENT("Jours événement (Jrs eve)", "Évén.", "jrseve", Groupe.ABSENCE),
    RTT("RTT", "RTT", "rtt", Groupe.ABSENCE),
    FERIE("Jour férié", "Férié", "joursferie", Groupe.ABSENCE),
    MALADIE("Maladie", "Maladie", "maladie", Groupe.ABSENCE),
    AT("Accident du travail", "A.T", "at", Groupe.ABSENCE);

    /**
     * This is the grouping referenced by each entry's groupe field, and libelle is the group's
     * display name.
     */
    enum class Groupe(val libelle: String) {
        TRAVAIL("Travail"),
        ROUTE("Route"),
        ASTREINTE("Astreinte"),
        ABSENCE("Absences"),
    }

    companion object {
        /** Rubriques du groupe [Groupe.ABSENCE]. */
        val ABSENCES = listOf(RECUP, CP, EVENEMENT, RTT, FERIE, MALADIE, AT)
    }
}
