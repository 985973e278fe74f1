/*
 * Tests how PointageState writes and reads its data through a Stockage. It covers a file round
 * trip with recovery from an unreadable file, migration of a v1 save, and the automatic save flow
 * that skips snapshots already written.
 */
package com.quaneza.welvonex

import com.quaneza.welvonex.Classeurs.MAJOREES
import com.quaneza.welvonex.Classeurs.PAYEES_HS25
import com.quaneza.welvonex.Classeurs.PRESENCE
import com.quaneza.welvonex.Classeurs.ligne
import com.quaneza.welvonex.Classeurs.pointage
import com.quaneza.welvonex.Classeurs.xlsx
import com.quaneza.welvonex.model.Activite
import com.quaneza.welvonex.model.DateJour
import com.quaneza.welvonex.model.Mois
import com.quaneza.welvonex.persistance.Sauvegarde
import com.quaneza.welvonex.persistance.StockageFichier
import com.quaneza.welvonex.persistance.StockageMemoire
import com.quaneza.welvonex.ui.EtatSauvegarde
import com.quaneza.welvonex.ui.PointageState
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Enregistrement et relecture des données. */
class SauvegardeTest {
    @TempDir
    lateinit var dossier: File

    /** Un mois importé avec une répartition et des congés, validé et clôturé. */
    private fun PointageState.importe() = apply {
        // The month has a 12.5-h balance, a manual split in week 0 and leave counters, and is then
        // validated and closed, so the snapshot holds each of these.
        val f = pointage("LYON", "Jean Dupont", DateJour.of(2026, 6, 1), 12.5, listOf(10.0, 2.0, 1.0))
        f["$PRESENCE${ligne(0, 0)}"] = 10.0
        f["$MAJOREES${ligne(0, 7)}"] = 3.0
        f["$PAYEES_HS25${ligne(0, 7)}"] = 3.0
        importer("juin.xlsx", xlsx("Dupont" to f))
        basculerValidation(techniciens.single().id)
        cloturer("lyon", Mois(2026, 6))
    }

    @Test
    fun `enregistre dans le dossier, relit, et restaure la copie précédente d'un fichier illisible`() {
        val a = PointageState(StockageFichier(dossier)).importe()
        a.sauvegarder()
        val premiere = a.instantane()
        val t = a.techniciens.single()
        a.rouvrir("lyon", t.mois)
        a.modifierJournee(t.id, 5, t.journees[5].avec(Activite.PRESENCE, 2.0))
        // The second save turns the first into the backup copy, which the restore below relies on.
        a.sauvegarder()

        val b = PointageState(StockageFichier(dossier)).apply { charger() }
        assertEquals(a.techniciens.toList(), b.techniciens.toList())
        assertEquals(a.instantane(), b.instantane())

        // Corrupting the main file makes charger fall back to the backup, which equals the first
        // save, and keep the bad text aside in pointage.illisible-1.json.
        File(dossier, "pointage.json").writeText("{ illisible")
        val c = PointageState(StockageFichier(dossier)).apply { charger() }
        assertEquals("La dernière sauvegarde était illisible : copie précédente restaurée", c.message)
        assertEquals(premiere, c.instantane())
        assertEquals("{ illisible", File(dossier, "pointage.illisible-1.json").readText())
    }

    @Test
    fun `migre une sauvegarde v1 - mois majoritaire de chaque fiche, clés de validation`() {
        // Du samedi 27 juin au vendredi 3 juillet : quatre jours de juin.
        val debut = DateJour.of(2026, 6, 27).epochDay
        // Seven days run from Saturday 27 June to Friday 3 July, four in June and three in July,
        // so the fiche is placed in June.
        val jours = (0 until 7).joinToString(",") { """{"jour":${debut + it},"heures":{"PRESENCE":7.0}}""" }
        val v1 = """{"agenceCourante":"lyon","agences":[{"cle":"lyon","nom":"Lyon"}],
            "techniciens":[{"feuille":"Dupont","agence":"lyon","journees":[$jours]}],
            "valides":["lyon/Dupont","lyon/Absent"]}"""
        val s = PointageState(StockageMemoire().apply { principal = v1 }).apply { charger() }

        val t = s.techniciens.single()
        assertEquals(Mois(2026, 6), t.mois)
        assertEquals(0.0, t.soldeRecupPrecedent)
        assertEquals(7.0, t.journees[6][Activite.PRESENCE])
        // The v1 key agence/feuille gains the month, while lyon/Absent matches no fiche and is
        // dropped.
        assertEquals(listOf("lyon/2026-06/Dupont"), s.instantane().valides)
        assertEquals(Mois(2026, 6), s.moisChoisi)
        // Pas encore écrite sous sa forme v2 : l'enregistrement automatique la réécrira.
        assertNull(s.derniereEcrite)
    }

    @Test
    fun `enregistrement automatique - ignore ce qui vient d'être écrit, écrit le reste`() = runBlocking<Unit> {
        val stockage = StockageMemoire()
        val s = PointageState(stockage).importe()
        s.sauvegarder()
        val ecrite = s.derniereEcrite!!
        s.rouvrir("lyon", Mois(2026, 6))
        val nouvelle = s.instantane()

        // The flow emits the snapshot already written, then the new one twice. The first is
        // skipped, the new one is written once, and its repeat is skipped because derniereEcrite
        // now equals it.
        FiltreSauvegardes(flowOf(ecrite, nouvelle, nouvelle), s).collect { EnregistrerSauvegarde(s)(it) }
        assertEquals(Sauvegarde.encoder(nouvelle), stockage.principal)
        // Had the new snapshot been written twice, the backup would hold it instead of the earlier
        // snapshot.
        assertEquals(Sauvegarde.encoder(ecrite), stockage.secours)
        assertTrue(s.etatSauvegarde == EtatSauvegarde.AJour && s.derniereEcrite == nouvelle)
    }
}
