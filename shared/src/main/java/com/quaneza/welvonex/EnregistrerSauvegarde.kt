package com.quaneza.welvonex

import com.quaneza.welvonex.persistance.Sauvegarde
import com.quaneza.welvonex.ui.EtatSauvegarde
import com.quaneza.welvonex.ui.PointageState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Enregistre la sauvegarde courante.
 *
 * Passe en [EtatSauvegarde.EnCours] pour afficher l'indicateur, attend
 * un court délai, puis enchaîne sur [PointageState.sauvegarder] hors du
 * thread principal.
 */
class EnregistrerSauvegarde(private val state: PointageState) {
    suspend operator fun invoke(s: Sauvegarde) {
        // Set before the delay so the indicator is visible for 400 ms before the save starts.
        state.etatSauvegarde = EtatSauvegarde.EnCours
        // If the coroutine is cancelled during this wait, the save never runs.
        delay(400)
        // sauvegarder runs on Dispatchers.Default, off the caller's thread.
        withContext(Dispatchers.Default) {
            state.sauvegarder(s)
        }
    }
}
