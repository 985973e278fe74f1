/*
 * Closed set of update states; the download and available states carry a version, the error state
 * a message.
 */
package com.quaneza.welvonex

/** États successifs de la mise à jour. */
sealed interface EtatMiseAJour {
    data object Inconnu : EtatMiseAJour
    data object Verification : EtatMiseAJour
    data object AJour : EtatMiseAJour
    data class Telechargement(val version: String) : EtatMiseAJour
    data class Disponible(val version: String) : EtatMiseAJour
    data class Erreur(val message: String) : EtatMiseAJour
}
