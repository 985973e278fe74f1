package com.quaneza.welvonex.ui

/** État de la dernière sauvegarde. */
sealed interface EtatSauvegarde {
    data object AJour : EtatSauvegarde
    data object EnCours : EtatSauvegarde
    /**
     * Carries the failure text.
     */
    data class Erreur(val message: String) : EtatSauvegarde
}
