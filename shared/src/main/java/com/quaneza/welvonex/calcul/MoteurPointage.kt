package com.quaneza.welvonex.calcul

import com.quaneza.welvonex.model.Activite
import com.quaneza.welvonex.model.Journee
import com.quaneza.welvonex.model.Repartition
import com.quaneza.welvonex.model.RepartitionImportee
import com.quaneza.welvonex.model.Technicien
import kotlin.math.max
import kotlin.math.min

/**
 * Moteur de calcul du pointage : répartitions, bulletin, cagnotte, congés.
 *
 * Sans état : toutes les valeurs en entrée, un résultat en sortie.
 */
class MoteurPointage(val regles: Regles = Regles()) {

    // --- Heures comptées et travail effectif -------------------------------

    /** Travail effectif du jour : présence hors majorées, plus férié, dispo, récup, CP et événement. */
    fun travailEffectif(j: Journee): Double =
        j[Activite.PRESENCE] -
            j[Activite.MAJ_75] - j[Activite.MAJ_100] +
            j[Activite.FERIE] + j[Activite.DISPO] + j[Activite.DISPO_10] +
            j[Activite.RECUP] + j[Activite.CP] + j[Activite.EVENEMENT]

    /** Heures à payer pour le jour (somme des activités de HEURES_A_PAYER). */
    fun heuresComptees(j: Journee): Double =
        HEURES_A_PAYER.sumOf { j[it] }

    // --- Semaine -----------------------------------------------------------

    /**
     * Tout le calcul d'une semaine. `cagnotteAvant` sert
     * uniquement à la répartition automatique des majorées.
     */
    fun semaine(t: Technicien, index: Int, cagnotteAvant: Double): BilanSemaine {
        val jours = t.semaines[index]
        val tot = Activite.entries.associateWith { a -> jours.sumOf { it[a] } }

        val normales = jours.sumOf { it.normales }
        val heuresAPayer = HEURES_A_PAYER.sumOf { tot.getValue(it) }
        val horsMajoration = heuresAPayer - tot.getValue(Activite.MAJ_75) - tot.getValue(Activite.MAJ_100)
        val effectif = jours.sumOf { travailEffectif(it) }

        // À partir du moment où le travail effectif plus les heures majorées
        // dépassent les normales, tout part en heures sup.
        val depasse = effectif + tot.getValue(Activite.MAJ_75) + tot.getValue(Activite.MAJ_100) > normales
        // Once the threshold is crossed, all hours above the normal hours are overtime and
        // ecart is 0. Otherwise ecart is horsMajoration - normales, which is negative when the week
        // falls short. Example: normales=35, horsMajoration=38 gives 3 overtime hours.
        val heuresMajorees = if (depasse) max(0.0, horsMajoration - normales) else 0.0
        val ecart = if (depasse) 0.0 else horsMajoration - normales

        // Répartition : la saisie importée fait foi si elle n'est pas vide et
        // correspond aux heures majorées de la semaine, sinon calcul automatique.
        val saisie = t.repartitionsImportees.getOrNull(index)
        // Imported entries are compared with the computed overtime using the 0.01-hour tolerance
        // of proche. A mismatch falls back to the automatic split.
        val manuelle = saisie != null
            && !saisie.repartition.estVide
            && saisie.heuresMajorees.proche(heuresMajorees)
        // manuelle is true only when saisie is non-null.
        val rep = if (manuelle) saisie!!.repartition
                  else repartitionAuto(heuresMajorees, cagnotteAvant)

        // Route hours of the HN kind are paid only up to the paid total. Any excess goes into
        // routeExcedent.
        val totalPaye = rep.payeesHN + rep.payeesHS25 + rep.payeesHS50
        val bulletin = LigneBulletin(
            hn = rep.payeesHN,
            hs25 = rep.payeesHS25,
            hs50 = rep.payeesHS50,
            hs75 = tot.getValue(Activite.MAJ_75),
            hs100 = tot.getValue(Activite.MAJ_100),
            routeDansHS = min(tot.getValue(Activite.ROUTE_HH), totalPaye),
            route75 = tot.getValue(Activite.ROUTE_75),
            route100 = tot.getValue(Activite.ROUTE_100),
            cagnotteHN = rep.cagnotteHN,
            cagnotteHS25 = rep.cagnotteHS25,
            // Part du trajet au-delà des heures payées
            routeExcedent = max(0.0, tot.getValue(Activite.ROUTE_HH) - totalPaye),
        )

        val saisieJour = jours.any { it.estSaisie }
        return BilanSemaine(
            index = index,
            jours = jours,
            normales = normales,
            heuresAPayer = heuresAPayer,
            heuresHorsMajoration = horsMajoration,
            travailEffectif = effectif,
            heuresMajorees = heuresMajorees,
            ecart = ecart,
            totaux = tot,
            saisie = saisieJour,
            repartition = rep,
            repartitionManuelle = manuelle,
            bulletin = bulletin,
        )
    }

    /**
     * Répartition automatique : la tranche HS25 va en cagnotte dans la limite
     * de la place restante et du maximum par semaine, le reste est payé.
     */
    fun repartitionAuto(heuresMajorees: Double, cagnotteAvant: Double): Repartition {
        val hs25Dispo = min(heuresMajorees, regles.trancheHS25)
        // Dividing by the coefficient turns the remaining room into raw HS25 hours, because each
        // banked hour counts 1.25. Example with the default rules: previous total 76 gives
        // (80-76)/1.25 = 3.2 hours of room.
        val placeCagnotte = max(0.0, (regles.plafondCagnotte - cagnotteAvant) / regles.coefCagnotteHS25)
        // With 12 overtime hours and 76 banked, this gives min(5, 8, 3.2) = 3.2 banked, 4.8 paid
        // at 25% and 4 paid at 50%.
        val cagnHS25 = min(regles.maxCagnotteParSemaine, min(hs25Dispo, placeCagnotte))
        return Repartition(
            cagnotteHS25 = cagnHS25,
            payeesHS25 = hs25Dispo - cagnHS25,
            payeesHS50 = max(0.0, heuresMajorees - regles.trancheHS25),
        )
    }

    // --- Mois --------------------------------------------------------------

    fun mois(t: Technicien): BilanMois {
        // Les semaines sont calculées dans l'ordre : la répartition automatique
        // dépend du niveau de cagnotte atteint à la fin de la semaine précédente.
        var cagnotte = t.soldeRecupPrecedent ?: 0.0
        val semaines = t.semaines.indices.map { i ->
            val s = semaine(t, i, cagnotte)
            // The running total only adds accruals. RECUP and DISPO_10 taken during the month are
            // not deducted here, unlike in soldeBrut.
            cagnotte += s.repartition.cagnotteHS25 * regles.coefCagnotteHS25 + s.repartition.cagnotteHN
            s
        }

        val totaux = Activite.entries.associateWith { a -> semaines.sumOf { it[a] } }
        val bulletin = semaines.fold(LigneBulletin()) { acc, s -> acc + s.bulletin }

        // Cagnotte
        val cagnotteAcquise25 = bulletin.cagnotteHS25 * regles.coefCagnotteHS25
        // Example: 70 previous, minus 4 recup, plus 15 accrued gives 81. That is 80 allowed and 1
        // to pay.
        val soldeBrut = (t.soldeRecupPrecedent ?: 0.0) -
            totaux.getValue(Activite.RECUP) - totaux.getValue(Activite.DISPO_10) +
            bulletin.cagnotteHN + cagnotteAcquise25

        val cag = Cagnotte(
            soldePrecedent = t.soldeRecupPrecedent ?: 0.0,
            acquisHS25 = cagnotteAcquise25,
            acquisHN = bulletin.cagnotteHN,
            prises = totaux.getValue(Activite.RECUP),
            dispoAuDela = totaux.getValue(Activite.DISPO_10),
            soldeBrut = soldeBrut,
            solde = min(regles.plafondCagnotte, soldeBrut),
            aPayer = max(0.0, soldeBrut - regles.plafondCagnotte),
        )

        // When conges is null, the month has no leave balances.
        val conges = t.conges?.let { c ->
            // Le jour type sert à convertir les heures de congé en jours.
            val jourType = (semaines.firstOrNull()?.normales ?: 37.5) / 5.0
            val cpPris = totaux.getValue(Activite.CP) / jourType
            val rttPris = totaux.getValue(Activite.RTT) / jourType
            SoldesConges(
                cpPris = cpPris,
                cpSolde = c.cpReprise - cpPris,
                rttPris = rttPris,
                rttSolde = c.rttAvant + c.rttAcquis - rttPris,
            )
        }

        return BilanMois(semaines, totaux, bulletin, cag, conges)
    }

    private fun Double.proche(autre: Double) = kotlin.math.abs(this - autre) < 0.01

    companion object {
        /** Activités comptées comme heures à payer. */
        val HEURES_A_PAYER = listOf(
            Activite.PRESENCE, Activite.FERIE, Activite.DISPO, Activite.DISPO_10,
            Activite.RECUP, Activite.CP, Activite.EVENEMENT, Activite.RTT,
            Activite.MALADIE, Activite.AT,
        )
    }
}
