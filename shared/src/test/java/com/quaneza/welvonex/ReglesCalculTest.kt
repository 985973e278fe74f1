/*
 * Tests the calculation rules behind the fiches, each from a small workbook changed cell by cell.
 * It covers when an imported split is trusted, which anomalies are raised and in what order, and
 * how a new month carries over the cagnotte and the leave balances.
 */
package com.quaneza.welvonex

import com.quaneza.welvonex.Classeurs.CAGNOTTE_HS25
import com.quaneza.welvonex.Classeurs.CP
import com.quaneza.welvonex.Classeurs.MAJOREES
import com.quaneza.welvonex.Classeurs.PAYEES_HS25
import com.quaneza.welvonex.Classeurs.PRESENCE
import com.quaneza.welvonex.Classeurs.RECUP
import com.quaneza.welvonex.Classeurs.RTT
import com.quaneza.welvonex.Classeurs.ligne
import com.quaneza.welvonex.Classeurs.pointage
import com.quaneza.welvonex.Classeurs.xlsx
import com.quaneza.welvonex.calcul.TypeAnomalie.CAGNOTTE_NEGATIVE
import com.quaneza.welvonex.calcul.TypeAnomalie.CAGNOTTE_PLAFONNEE
import com.quaneza.welvonex.calcul.TypeAnomalie.JOURNEE_TROP_LONGUE
import com.quaneza.welvonex.calcul.TypeAnomalie.JOUR_VIDE
import com.quaneza.welvonex.calcul.TypeAnomalie.NOM_ABSENT
import com.quaneza.welvonex.calcul.TypeAnomalie.NOM_INCOHERENT
import com.quaneza.welvonex.calcul.TypeAnomalie.REPORT_DIFFERENT
import com.quaneza.welvonex.calcul.TypeAnomalie.SEMAINE_NON_SAISIE
import com.quaneza.welvonex.calcul.TypeAnomalie.SEMAINE_TROP_LONGUE
import com.quaneza.welvonex.model.DateJour
import com.quaneza.welvonex.model.Mois
import com.quaneza.welvonex.model.Repartition
import com.quaneza.welvonex.ui.PointageState
import com.quaneza.welvonex.ui.Statut
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Les règles de calcul sur lesquelles reposent les fiches. */
class ReglesCalculTest {
    private val lundi = DateJour.of(2026, 6, 1)

    private fun importe(vararg feuilles: Pair<String, Map<String, Any>>) =
        PointageState().apply { importer("juin.xlsx", xlsx(*feuilles)) }

    @Test
    fun `la répartition importée ne fait foi que si elle porte les heures majorées de la semaine`() {
        // 3 h majorées chaque semaine ; le classeur en annonce 3 puis 5.
        val f = pointage("LYON", "Jean Dupont", lundi)
        // Each Monday at 10 h gives 3 h over the 7 planned. Week 0 announces 3 h, which matches,
        // and week 1 announces 5 h, which does not; each week pays its announced figure at 25 %.
        for ((semaine, annoncees) in listOf(0 to 3.0, 1 to 5.0)) {
            f["$PRESENCE${ligne(semaine, 0)}"] = 10.0
            f["$MAJOREES${ligne(semaine, 7)}"] = annoncees
            f["$PAYEES_HS25${ligne(semaine, 7)}"] = annoncees
        }
        val semaines = importe("Dupont" to f).let { it.fiche(it.techniciens.single()).bilan.semaines }
        assertEquals(listOf(true, false), semaines.take(2).map { it.repartitionManuelle })
        assertEquals(Repartition(payeesHS25 = 3.0), semaines[0].repartition)
        // The rejected week falls back to the automatic split: with an empty cagnotte, all 3 h go
        // to cagnotteHS25.
        assertEquals(Repartition(cagnotteHS25 = 3.0), semaines[1].repartition)
    }

    @Test
    fun `anomalies et statut`() {
        // Sheet Martin names Paul Durand, which gives NOM_INCOHERENT. The cells below add a 12-h
        // day, a 50-h week 1, an empty Tuesday in week 2, a week 3 of récup only and an unfilled
        // week 4.
        val martin = pointage("LYON", "Paul Durand", lundi)
        martin["$PRESENCE${ligne(0, 0)}"] = 12.0
        (0..4).forEach { martin["$PRESENCE${ligne(1, it)}"] = 10.0 }
        martin.remove("$PRESENCE${ligne(2, 1)}")
        (0..4).forEach { martin.remove("$PRESENCE${ligne(3, it)}"); martin["$RECUP${ligne(3, it)}"] = 7.0 }
        (0..4).forEach { martin.remove("$PRESENCE${ligne(4, it)}") }
        // Sans nom, et 3 h mises en cagnotte par le classeur au-delà des 80 h.
        val petit = pointage("LYON", null, lundi, soldeM1 = 79.0)
        petit["$PRESENCE${ligne(0, 0)}"] = 10.0
        petit["$MAJOREES${ligne(0, 7)}"] = 3.0
        petit["$CAGNOTTE_HS25${ligne(0, 7)}"] = 3.0

        val s = importe("Martin" to martin, "Petit" to petit)
        val (fm, fp) = s.techniciens.map { s.fiche(it) }
        // jour is the journee index: 0 for the 12-h Monday, 7 for the first day of the long week,
        // 15 for the empty Tuesday and 28 for the unfilled week. Anomalies without a day come
        // first.
        assertEquals(listOf(NOM_INCOHERENT to null, CAGNOTTE_NEGATIVE to null, JOURNEE_TROP_LONGUE to 0,
            SEMAINE_TROP_LONGUE to 7, JOUR_VIDE to 15, SEMAINE_NON_SAISIE to 28),
            fm.anomalies.map { it.type to it.jour })
        // Petit starts at 79 h. The sheet puts 3 h into the cagnotte, which count as 3.75,
        // reaching 82.75, so the 80-h cap leaves 2.75 h to pay and raises CAGNOTTE_PLAFONNEE.
        assertEquals(listOf(NOM_ABSENT, CAGNOTTE_PLAFONNEE), fp.anomalies.map { it.type })
        assertEquals(2.75, fp.bilan.cagnotte.aPayer, 1e-9)
        // When the name is missing or mismatched, the fiche shows the sheet name in upper case.
        assertEquals(listOf("MARTIN", "PETIT"), listOf(fm.nom, fp.nom))
        assertEquals(listOf(Statut.A_CORRIGER, Statut.A_CORRIGER), listOf(fm.statut, fp.statut))
    }

    @Test
    fun `le mois suivant reprend la cagnotte et les soldes de CP et RTT du mois précédent`() {
        // Juin : 20 h en cagnotte, 3 h majorées (3,75 h acquises), un jour de CP, un jour de RTT.
        val f = pointage("LYON", "Jean Dupont", lundi, soldeM1 = 20.0, conges = listOf(10.0, 2.0, 1.0))
        f["$PRESENCE${ligne(0, 0)}"] = 10.0
        // The June counters are CP 10, RTT before 2 and RTT acquired 1. A 7-h CP or RTT day counts
        // as one day, so CP goes from 10 to 9 and RTT is 2 + 1 − 1 = 2.
        f.remove("$PRESENCE${ligne(3, 0)}"); f["$CP${ligne(3, 0)}"] = 7.0
        f.remove("$PRESENCE${ligne(3, 1)}"); f["$RTT${ligne(3, 1)}"] = 7.0
        val s = importe("Dupont" to f)
        val conges = s.fiche(s.techniciens.single()).bilan.conges!!
        assertEquals(listOf(1.0, 9.0, 1.0, 2.0), listOf(conges.cpPris, conges.cpSolde, conges.rttPris, conges.rttSolde))

        s.proposerNouveauMois()
        s.creerNouveauMois(s.nouveauMoisPropose!!)
        val juillet = s.fiche(s.techniciensDe("lyon", Mois(2026, 7)).single()).bilan
        // June's 20 h plus 3 × 1.25 = 3.75 h gives the 23.75 h carried into July.
        assertEquals(23.75, juillet.cagnotte.solde, 1e-9)
        // Les RTT acquis chaque mois s'ajoutent au solde repris.
        assertEquals(listOf(9.0, 3.0), juillet.conges!!.let { listOf(it.cpSolde, it.rttSolde) })

        // Un classeur de juillet dont la feuille s'écrit autrement reste la même personne ;
        // son report de 20 h est signalé et remplacé par celui de juin.
        s.importer("juillet.xlsx", xlsx("DUPONT" to pointage("LYON", "Jean Dupont", DateJour.of(2026, 7, 6), 20.0)))
        // July already exists, so the re-import waits for confirmation, and the sheet spelled
        // DUPONT is matched to the same technician.
        s.confirmerImport()
        val fiche = s.fiche(s.techniciensDe("lyon", Mois(2026, 7)).single())
        assertEquals(listOf(REPORT_DIFFERENT), fiche.anomalies.map { it.type })
        assertEquals(23.75, fiche.bilan.cagnotte.solde, 1e-9)
        assertEquals(listOf(9.0, 3.0), fiche.bilan.conges!!.let { listOf(it.cpSolde, it.rttSolde) })
    }
}
