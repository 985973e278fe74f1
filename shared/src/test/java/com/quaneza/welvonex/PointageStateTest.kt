/*
 * Tests the application's operations by calling PointageState the way the screens do, starting
 * from Classeurs workbooks: import and re-import, the monthly calculation, day edits, validation,
 * closure and the next month. The workbook starts on Monday 1 June 2026, so journee index k falls
 * on that date plus k days.
 */
package com.quaneza.welvonex

import com.quaneza.welvonex.Classeurs.PRESENCE
import com.quaneza.welvonex.Classeurs.ligne
import com.quaneza.welvonex.Classeurs.pointage
import com.quaneza.welvonex.Classeurs.xlsx
import com.quaneza.welvonex.model.Activite
import com.quaneza.welvonex.model.Agence
import com.quaneza.welvonex.model.DateJour
import com.quaneza.welvonex.model.Journee
import com.quaneza.welvonex.model.Mois
import com.quaneza.welvonex.ui.NouveauMoisPropose
import com.quaneza.welvonex.ui.PointageState
import com.quaneza.welvonex.ui.Statut
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Les travaux de l'application, menés par PointageState comme l'écran les mène. */
class PointageStateTest {
    private val juin = Mois(2026, 6)
    private val lundi = DateJour.of(2026, 6, 1)
    /**
     * This is a getter, so each use zips a fresh workbook.
     */
    private val dupont get() = xlsx("Dupont" to pointage("LYON", "Jean Dupont", lundi))

    private fun importe() = PointageState().apply { importer("juin.xlsx", dupont) }

    @Test
    fun `importe un classeur - agence de C1, mois, une fiche par feuille de pointage`() {
        val s = PointageState()
        // Bytes that are not a zip archive give this message and import nothing.
        s.importer("x.xlsx", "pas un classeur".toByteArray())
        assertEquals("Import impossible : Classeur Excel introuvable dans le fichier", s.message)

        // Here A1 reads "Région :" instead of "REGION". The Notes sheet holds only A1 and is
        // counted as ignored.
        s.importer("juin.xlsx", xlsx(
            "Dupont" to pointage("Saint-Étienne Nord", "Jean Dupont", lundi).apply { this["A1"] = "Région :" },
            "Notes" to mapOf("A1" to "Récapitulatif"),
            "Martin" to pointage("Saint-Étienne Nord", "Paul Martin", lundi).apply { this["A1"] = "Région :" },
        ))
        // The region text becomes the key in lower case with spaces turned into hyphens, and the
        // shown name with hyphens turned into spaces. Ids then read agence/month/sheet.
        assertEquals(Agence("saint-étienne-nord", "Saint Étienne Nord"), s.agences.first())
        assertEquals(listOf("saint-étienne-nord/2026-06/Dupont", "saint-étienne-nord/2026-06/Martin"),
            s.techniciens.map { it.id })
        assertEquals(juin, s.moisCourant)
        assertEquals("Juin 2026 : 2 techniciens importés depuis juin.xlsx (1 feuille(s) ignorée(s))", s.message)
        val t = s.techniciens[0]
        assertEquals("Jean Dupont", t.nom)
        // Day 0 is Monday 1 June, with 7 h planned and 7 h present. Day 34 is Sunday 5 July, with
        // 0 h planned and no hours.
        assertEquals(Journee(lundi, 7.0, mapOf(Activite.PRESENCE to 7.0)), t.journees[0])
        assertEquals(Journee(DateJour.of(2026, 7, 5), 0.0), t.journees[34])
    }

    @Test
    fun `réimporter un mois existant attend confirmation - annuler garde, confirmer remplace`() {
        val s = importe()
        val t = s.techniciens.single()
        // This sets up an edit, a validation and a closure that a re-import would wipe.
        s.modifierJournee(t.id, 0, t.journees[0].avec(Activite.PRESENCE, 8.0))
        s.basculerValidation(t.id)
        s.cloturer(t.agence, juin)

        s.importer("juin.xlsx", dupont)
        val attente = s.importEnAttente!!
        // The pending import reports one fiche replaced, one validated and the month closed.
        assertEquals(listOf(1, 1, 1), listOf(attente.remplaces, attente.valides, if (attente.cloture) 1 else 0))
        s.annulerImport()
        assertNull(s.importEnAttente)
        assertEquals(8.0, s.techniciens.single().journees[0][Activite.PRESENCE])
        assertTrue(s.estValide(t.id) && s.estCloture(t))

        s.importer("juin.xlsx", dupont)
        // Confirming brings back the imported day, so t, taken before the edit, matches again, and
        // validation and closure are dropped.
        s.confirmerImport()
        assertEquals(t, s.techniciens.single())
        assertFalse(s.estValide(t.id) || s.estCloture(t))
    }

    @Test
    fun `calcule le mois - répartition automatique sous le plafond de cagnotte, bulletin, statut`() {
        // 12 h majorées la 1re semaine (lundi à jeudi à 10 h) avec 76 h en cagnotte, 3 h la 3e.
        val f = pointage("LYON", "Jean Dupont", lundi, soldeM1 = 76.0)
        (0..3).forEach { f["$PRESENCE${ligne(0, it)}"] = 10.0 }
        f["$PRESENCE${ligne(2, 0)}"] = 10.0
        val s = PointageState().apply { importer("juin.xlsx", xlsx("Dupont" to f)) }
        val fiche = s.fiche(s.techniciens.single())
        val b = fiche.bilan
        assertEquals(5, b.semaines.size)
        assertEquals(listOf(12.0, 0.0, 3.0, 0.0, 0.0), b.semaines.map { it.heuresMajorees })
        val r = b.semaines[0].repartition
        // Worked numbers: 12 h over 7-h days, of which the first 8 h are at 25 % and the other 4 h
        // at 50 %. Each cagnotte hour counts 1.25, so the 4 h left under the 80-h cap take 4 /
        // 1.25 = 3.2 h, and 8 − 3.2 = 4.8 h are paid.
        assertEquals(listOf(3.2, 4.8, 4.0), listOf(r.cagnotteHS25, r.payeesHS25, r.payeesHS50).map { it.arrondi() })
        // Cagnotte pleine : les 3 h de la 3e semaine sont payées.
        assertEquals(3.0, b.semaines[2].repartition.payeesHS25, 1e-9)
        // On the bulletin, 4.8 + 3 = 7.8 h are at 25 %, 4 h at 50 % and 3.2 h go into the
        // cagnotte. The balance goes from 76 to 80 h, with nothing to pay.
        assertEquals(listOf(7.8, 4.0, 3.2), b.bulletin.let { listOf(it.hs25, it.hs50, it.cagnotteHS25) }.map { it.arrondi() })
        assertEquals(listOf(76.0, 80.0, 0.0), b.cagnotte.let { listOf(it.soldePrecedent, it.solde, it.aPayer) }.map { it.arrondi() })
        assertEquals("Jean Dupont", fiche.nom)
        assertEquals(emptyList<Any>(), fiche.anomalies)
        assertEquals(Statut.PRET, fiche.statut)
    }

    @Test
    fun `saisir une journée - arrondie au quart, invalide le mois, refusée une fois clôturé`() {
        val s = importe()
        val t = s.techniciens.single()
        s.basculerValidation(t.id)
        // Index 5 is Saturday 6 June, and 4.2 h rounds to the nearest quarter, 4.25.
        s.modifierJournee(t.id, 5, t.journees[5].avec(Activite.PRESENCE, 4.2))
        assertEquals(4.25, s.technicien(t.id)!!.journees[5][Activite.PRESENCE])
        assertFalse(s.estValide(t.id))

        s.cloturer(t.agence, juin)
        // t still holds the original day, so if this edit were accepted the value would change
        // back.
        s.modifierJournee(t.id, 5, t.journees[5])
        assertEquals("Ce mois est clôturé : rouvrez-le pour le modifier", s.message)
        assertEquals(4.25, s.technicien(t.id)!!.journees[5][Activite.PRESENCE])
    }

    @Test
    fun `valider, invalider, clôturer et rouvrir`() {
        val s = importe()
        val t = s.techniciens.single()
        s.basculerValidation(t.id)
        assertEquals(Statut.VALIDE, s.fiche(t).statut)
        s.basculerValidation(t.id)
        assertEquals(Statut.PRET, s.fiche(t).statut)

        s.cloturer(t.agence, juin)
        // After closure the toggle is refused, so the fiche stays unvalidated until rouvrir.
        s.basculerValidation(t.id)
        assertTrue(s.estCloture(t) && !s.estValide(t.id))
        s.rouvrir(t.agence, juin)
        s.basculerValidation(t.id)
        assertTrue(!s.estCloture(t) && s.estValide(t.id))
    }

    @Test
    fun `crée le mois suivant, refusé s'il y a des heures après le début`() {
        val s = importe()
        s.proposerNouveauMois()
        val p = s.nouveauMoisPropose!!
        val debut = DateJour.of(2026, 7, 6)
        // The proposed start is Monday 6 July, the day after the last day of the June sheet.
        assertEquals(NouveauMoisPropose("lyon", Mois(2026, 7), debut, 5, 1, debut), p)

        // A start on 22 June is refused because the June sheet has hours from that Monday on, and
        // no July month is added.
        s.creerNouveauMois(p.copy(debut = DateJour.of(2026, 6, 22)))
        assertEquals("Création impossible : Dupont a des heures saisies après le 22/06", s.message)
        assertEquals(listOf(juin), s.moisDe("lyon"))

        s.creerNouveauMois(p)
        val juillet = s.techniciensDe("lyon", Mois(2026, 7)).single()
        assertEquals(Mois(2026, 7), s.moisCourant)
        assertEquals(35, juillet.journees.size)
        // July days start with no hours: 7 h planned on Monday 6 July and 0 h on Saturday 11 July.
        assertEquals(Journee(debut, 7.0), juillet.journees[0])
        assertEquals(Journee(debut.plus(5), 0.0), juillet.journees[5])
    }
}

/** Arrondi au millième, pour comparer des heures calculées en virgule flottante. */
fun Double.arrondi() = Math.round(this * 1000) / 1000.0
