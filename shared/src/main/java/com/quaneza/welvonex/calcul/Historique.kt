package com.quaneza.welvonex.calcul

import com.quaneza.welvonex.model.CompteursConges
import com.quaneza.welvonex.model.DateJour
import com.quaneza.welvonex.model.Journee
import com.quaneza.welvonex.model.Mois
import com.quaneza.welvonex.model.Technicien
import com.quaneza.welvonex.util.h

import kotlin.math.abs

/**
 * Les mois d'une même personne, dans l'ordre du temps, et ce qu'il y a à en
 * savoir : le solde de récupération d'un mois et ses soldes de congés sont ceux
 * que le mois précédent calcule.
 */
class Historique(private val moteur: MoteurPointage, toutes: List<Technicien>) {

    /**
     * If one person has two sheets for the same month, the last one wins.
     */
    private val parPersonne = toutes.groupBy { it.personne }.mapValues { (_, fiches) ->
        fiches.associateBy { it.mois }
    }

    /**
     * Only the exact previous month counts: after a gap, the month starts over as a first month.
     */
    fun precedent(t: Technicien): Technicien? =
        parPersonne[t.personne]?.get(t.mois.precedent())

    fun suivant(t: Technicien): Technicien? =
        parPersonne[t.personne]?.get(t.mois.suivant())

    /** Les mois que ce technicien a dans le classeur, le plus ancien d'abord. */
    fun mois(t: Technicien): List<Technicien> =
        parPersonne[t.personne].orEmpty().values.sortedBy { it.mois }

    /** Chaque calcul demande le même effectif : on ne le refait qu'une fois. */
    private val effectifs = HashMap<String, Technicien>()
    /**
     * Both caches are keyed by id and never cleared, so a month's result is computed once and does
     * not change afterwards.
     */
    private val bilans = HashMap<String, BilanMois>()

    /**
     * Ce que vaut ce mois une fois le passé connu : le solde de récupération et les
     * soldes de congés du mois d'avant. Sans mois précédent, le solde de
     * récupération est celui de la fiche, ou zéro.
     */
    fun effectif(t: Technicien): Technicien = effectifs.getOrPut(t.id) {
        // Here effectif and bilan call each other back to the oldest month, once per month thanks
        // to the caches.
        val precedent = precedent(t)
        if (precedent == null) {
            t.copy(soldeRecupPrecedent = t.soldeRecupPrecedent ?: 0.0)
        } else {
            // When a previous month exists, the sheet's own report is replaced; anomaliesReport
            // flags the gap.
            val report = bilan(precedent).cagnotte.solde
            val congesPrec = bilan(precedent).conges
            t.copy(
                soldeRecupPrecedent = report,
                conges = if (congesPrec == null) t.conges else CompteursConges(
                    cpReprise = congesPrec.cpSolde,
                    rttAvant = congesPrec.rttSolde,
                    // Les RTT acquis de ce mois, sinon ceux du mois d'avant.
                    rttAcquis = t.conges?.rttAcquis ?: precedent.conges?.rttAcquis ?: 0.0,
                ),
            )
        }
    }

    fun bilan(t: Technicien): BilanMois = bilans.getOrPut(t.id) { moteur.mois(effectif(t)) }

    /**
     * Là où le classeur dit autre chose que nous : son solde de report face au solde
     * que le mois d'avant calcule.
     */
    fun anomaliesReport(t: Technicien): List<Anomalie> {
        val precedent = precedent(t) ?: return emptyList()
        val excel = t.soldeRecupPrecedent ?: return emptyList()
        val app = bilan(precedent).cagnotte.solde
        // Differences under 0.01 h are ignored, e.g. 12.004 against 12.0.
        if (abs(excel - app) < 0.01) return emptyList()
        return listOf(
            Anomalie(
                TypeAnomalie.REPORT_DIFFERENT, Niveau.ALERTE,
                "Le classeur reporte ${h(excel)} h, " +
                    "mais ${precedent.mois.libelle} se termine à " +
                    "${h(app)} h (valeur retenue)",
            ),
        )
    }

    companion object {
        /**
         * Le jour à partir duquel saisir : une semaine après le début de la dernière
         * semaine saisie, sinon le lendemain de la fin la plus tardive des fiches.
         */
        fun debutPropose(fiches: List<Technicien>): DateJour {
            val derniereSemaineSaisie = fiches
                .flatMap { f -> f.semaines.filter { s -> s.any { it.estSaisie } }.map { it.first().date } }
                .maxOrNull()
            // A last entered week starting on Monday the 3rd gives Monday the 10th.
            if (derniereSemaineSaisie != null) return derniereSemaineSaisie.plus(7)
            // Personne n'a rien saisi : le lendemain de la fin la plus tardive.
            val fin = fiches.maxOf { it.fin }
            return fin.plus(1)
        }

        /**
         * Les semaines du mois qui commence, le contrat repris de chaque personne.
         *
         * Rend les nouvelles fiches et les fiches d'avant, raccourcies aux semaines
         * qui précèdent le début.
         */
        fun nouveauMois(
            precedentes: List<Technicien>,
            mois: Mois,
            debut: DateJour,
            semaines: Int,
        ): Pair<List<Technicien>, List<Technicien>> {
            require(debut.jourSemaine == 0) { "Une période commence un lundi" }

            // For each weekday, the hours of the last day with hours above zero, or zero if that
            // weekday was never worked.
            val nouvelles = precedentes.map { p ->
                val contrat = (0..6).associateWith { js ->
                    p.journees
                        .lastOrNull { it.date.jourSemaine == js && it.normales > 0.0 }
                        ?.normales ?: 0.0
                }
                // For example, 4 weeks give 28 days from the Monday debut.
                val calendrier = (0 until semaines * 7).map { k ->
                    val d = debut.plus(k)
                    Journee(d, contrat.getValue(d.jourSemaine))
                }
                // Pas de solde de report ; des congés, seuls les RTT acquis sont repris.
                Technicien(
                    feuille = p.feuille, nom = p.nom, agence = p.agence, mois = mois,
                    soldeRecupPrecedent = null, journees = calendrier,
                    conges = p.conges?.let {
                        CompteursConges(cpReprise = 0.0, rttAvant = 0.0, rttAcquis = it.rttAcquis)
                    },
                )
            }

            // Sheets with no week starting on or after debut are returned unchanged.
            val sorties = precedentes.map { p ->
                val fermees = p.semaines.indexOfFirst { s -> s.first().date >= debut }
                    .takeIf { it >= 0 }
                    ?: return@map p
                // Throws IllegalStateException if hours were entered in the weeks being dropped.
                check(p.semaines.drop(fermees).none { s -> s.any { it.estSaisie } }) {
                    "${p.feuille} a des heures saisies après le ${debut.court()}"
                }
                // On ne garde que les semaines d'avant le début.
                p.copy(
                    journees = p.journees.take(fermees * 7),
                    repartitionsImportees = p.repartitionsImportees.take(fermees),
                )
            }

            return nouvelles to sorties
        }
    }
}
