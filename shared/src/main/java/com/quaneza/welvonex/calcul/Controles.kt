/*
 * Runs the month-end checks on a technician's sheet and condenses them into grouped anomalies.
 * identite cross-checks the T1 name against the sheet name. anomalies then walks the monthly
 * balance week by week and day by day against the Regles limits. regrouper folds the resulting
 * list into one GroupeAnomalies per type. lettres and ACCENTS normalise names so that accented or
 * differently cased spellings still match.
 */
package com.quaneza.welvonex.calcul

import com.quaneza.welvonex.model.Activite
import com.quaneza.welvonex.model.DateJour
import com.quaneza.welvonex.model.Technicien
import com.quaneza.welvonex.util.h

/** Les contrôles de fin de mois. */
object Controles {

    /**
     * Maps accented lowercase letters to their plain form; lettres drops any other letter outside
     * a to z rather than mapping it.
     */
    private val ACCENTS = mapOf(
        'é' to 'e', 'è' to 'e', 'ê' to 'e', 'ë' to 'e',
        'à' to 'a', 'â' to 'a', 'ä' to 'a',
        'î' to 'i', 'ï' to 'i', 'ô' to 'o', 'ö' to 'o',
        'ù' to 'u', 'û' to 'u', 'ü' to 'u', 'ç' to 'c',
    )

    /** Résume les anomalies par type, triées par niveau. */
    fun regrouper(an: List<Anomalie>): List<GroupeAnomalies> {
        // groupBy keeps types in order of first appearance, and sortedBy is stable, so types
        // sharing a level keep that order after sorting by Niveau declaration order.
        val groupes = an.groupBy { it.type }
        return groupes.map { (type, liste) ->
            val resume = if (liste.size == 1) liste[0].detail else when (type) {
                TypeAnomalie.JOURNEE_TROP_LONGUE -> "${liste.size} journées de plus de 10 h"
                TypeAnomalie.SEMAINE_TROP_LONGUE -> "${liste.size} semaines de plus de 48 h"
                TypeAnomalie.JOUR_VIDE -> "${liste.size} jours ouvrés sans saisie"
                TypeAnomalie.SEMAINE_NON_SAISIE -> "${liste.size} semaines non saisies"
                else -> liste[0].detail
            }
            GroupeAnomalies(type, liste[0].niveau, liste.size, resume, liste.firstNotNullOfOrNull { it.jour })
        }.sortedBy { it.niveau.ordinal }
    }

    /** Identité du technicien, ou l'anomalie de nom à corriger en T1. */
    fun identite(t: Technicien): Identite {
        val nom = t.nom?.trim().orEmpty()
        if (nom.isEmpty()) {
            return Identite(
                t.feuille.uppercase(),
                Anomalie(TypeAnomalie.NOM_ABSENT, Niveau.CRITIQUE,
                    "La feuille « ${t.feuille} » n'a pas de nom en T1")
            )
        }
        // Compares at most the first five letters of the normalised sheet name: sheet "Dupré B"
        // gives "dupre", which is found in "jeandupre" from name "Jean Dupré". A sheet name with
        // no letters skips the check.
        val cleFeuille = lettres(t.feuille).take(5)
        if (cleFeuille.isNotEmpty() && !lettres(nom).contains(cleFeuille)) {
            return Identite(
                t.feuille.uppercase(),
                Anomalie(TypeAnomalie.NOM_INCOHERENT, Niveau.CRITIQUE,
                    "La feuille « ${t.feuille} » affiche le nom $nom")
            )
        }
        return Identite(nom, null)
    }

    fun anomalies(t: Technicien, b: BilanMois, regles: Regles): List<Anomalie> {
        val an = mutableListOf<Anomalie>()
        identite(t).probleme?.let { an.add(it) }
        // The 0.005 h margins ignore rounding residue, so near-zero balances raise nothing.
        if (b.cagnotte.soldeBrut < -0.005) {
            an.add(Anomalie(TypeAnomalie.CAGNOTTE_NEGATIVE, Niveau.CRITIQUE,
                "Solde récup fin de mois : ${h(b.cagnotte.soldeBrut)} h"))
        }
        if (b.cagnotte.aPayer > 0.005) {
            an.add(Anomalie(TypeAnomalie.CAGNOTTE_PLAFONNEE, Niveau.ALERTE,
                "${h(b.cagnotte.aPayer)} h au-delà de ${h(regles.plafondCagnotte)} h passent en paiement"))
        }
        for (s in b.semaines) {
            val debut = s.jours[0].date
            // Indice du premier jour de la semaine
            val i0 = s.index * 7
            // An unentered week with expected hours is reported once here, and its days are
            // skipped below, so it never also yields JOUR_VIDE entries.
            if (!s.saisie && s.normales > 0) {
                an.add(Anomalie(TypeAnomalie.SEMAINE_NON_SAISIE, Niveau.ALERTE,
                    "Semaine du ${debut.court()}", i0))
            }
            if (s.presence > regles.maxSemaine) {
                an.add(Anomalie(TypeAnomalie.SEMAINE_TROP_LONGUE, Niveau.CRITIQUE,
                    "${h(s.presence)} h de présence la semaine du ${debut.court()}", i0))
            }
            if (s.saisie) {
                for ((k, j) in s.jours.withIndex()) {
                    if (j[Activite.PRESENCE] > regles.maxJournee) {
                        an.add(Anomalie(TypeAnomalie.JOURNEE_TROP_LONGUE, Niveau.ALERTE,
                            "${h(j[Activite.PRESENCE])} h le ${jourCourt(j.date)}" +
                                " (max ${h(regles.maxJournee)} h)", i0 + k))
                    }
                    // Day anomalies carry i0 + k, the day's index across the month, which
                    // regrouper takes as the group's first day.
                    if (j.normales > 0 && !j.estSaisie) {
                        an.add(Anomalie(TypeAnomalie.JOUR_VIDE, Niveau.ALERTE,
                            jourCourt(j.date).replaceFirstChar { it.uppercaseChar() } + " sans saisie", i0 + k))
                    }
                }
            }
        }
        return an
    }

    private fun jourCourt(d: DateJour): String =
        ("${DateJour.JOURS_COURTS[d.jourSemaine].lowercase()}. ${d.court()}")

    /** Minuscules sans accent, lettres seulement (sert à recouper nom et feuille). */
    private fun lettres(s: String): String =
        s.lowercase().map { ACCENTS[it] ?: it }.filter { it in 'a'..'z' }.joinToString("")
}
