/*
 * Runs real composables in a Compose test host, drives them by visible text through the semantics
 * tree, and then checks the PointageState rather than the drawing. Each test starts from a state
 * holding one imported June sheet. The first test hosts the day popup alone; the second hosts the
 * whole App with an update service whose calls do nothing.
 */
package com.quaneza.welvonex

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.quaneza.welvonex.Classeurs.pointage
import com.quaneza.welvonex.Classeurs.xlsx
import com.quaneza.welvonex.model.Activite
import com.quaneza.welvonex.model.DateJour
import com.quaneza.welvonex.persistance.StockageMemoire
import com.quaneza.welvonex.ui.Ecran
import com.quaneza.welvonex.ui.PointageState
import com.quaneza.welvonex.ui.PopupJour
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Les écrans tels qu'un utilisateur les mène : clics et saisies sur la fenêtre dessinée. */
@OptIn(ExperimentalTestApi::class)
class EcransTest {
    /**
     * A caller passes its own StockageMemoire when it must read what was saved.
     */
    private fun importe(stockage: StockageMemoire = StockageMemoire()) = PointageState(stockage).apply {
        importer("juin.xlsx", xlsx("Dupont" to pointage("LYON", "Jean Dupont", DateJour.of(2026, 6, 1))))
    }

    @Test
    fun `fiche du jour - tuiles, pas du stepper, saisie 8h30, fermeture, rien ne change une fois clôturé`() =
        runComposeUiTest {
            val s = importe()
            val t = s.techniciens.single()
            // Day index 2 is Wednesday 3 June; opening it in the state first lets the close button
            // be checked through jourOuvert.
            s.ouvrir(t.id, 2)
            setContent { PopupJour(s, t.id, 2, true, 1000.dp) }
            // This is re-read on every call, so each assertion sees the current day rather than
            // the copy held in t.
            val jour = { s.technicien(t.id)!!.journees[2] }

            onNodeWithText("CP").performClick()
            assertEquals(mapOf(Activite.CP to 7.0), jour().heures)
            // After Journée type and one "−" step, presence reads 6.75, a quarter hour below the
            // 7-h planned day.
            onNodeWithText("Journée type").performClick()
            onAllNodesWithText("−")[0].performClick()
            assertEquals(6.75, jour()[Activite.PRESENCE])
            // The typed "8h30" is read as 8.5 hours once the IME action commits the field.
            onAllNodes(hasSetTextAction())[0].performTextReplacement("8h30")
            onAllNodes(hasSetTextAction())[0].performImeAction()
            assertEquals(8.5, jour()[Activite.PRESENCE])

            // Once the month is closed, clearing and stepping up both leave presence at 8.5.
            s.cloturer(t.agence, t.mois)
            onNodeWithText("Effacer").performClick()
            onAllNodesWithText("+")[0].performClick()
            assertEquals(8.5, jour()[Activite.PRESENCE])

            onNodeWithText("✕").performClick()
            assertNull(s.jourOuvert)
        }

    @Test
    fun `fenêtre - fiche ouverte depuis l'équipe, validée, mois clôturé puis suivant créé, tout enregistré`() =
        runComposeUiTest {
            val stockage = StockageMemoire()
            val s = importe(stockage)
            val t = s.techniciens.single()
            setContent { App(s, SansMisesAJour) }

            onNodeWithText("Jean Dupont").performClick()
            assertEquals(Ecran.Fiche(t.id), s.ecran)
            onNodeWithText("Valider").performClick()
            assertTrue(s.estValide(t.id))
            onNodeWithText("VALIDÉ").assertExists()

            onNodeWithText("‹ Équipe").performClick()
            onNodeWithText("Clôturer le mois").performClick()
            assertTrue(s.estCloture(t.agence, t.mois))
            onNodeWithText("Nouveau mois").performClick()
            onNodeWithText("Créer").performClick()
            assertEquals(t.mois.suivant(), s.moisCourant)

            // The test polls for up to 5 s until the stored text mentions 2026-07, the month just
            // created.
            waitUntil(timeoutMillis = 5000) { stockage.principal?.contains("2026-07") == true }
        }

    private object SansMisesAJour : MisesAJour {
        override val version: String? = null
        override val actives = false
        override val etat: EtatMiseAJour = EtatMiseAJour.Inconnu
        override fun verifier() {}
        override fun installer() {}
    }
}
