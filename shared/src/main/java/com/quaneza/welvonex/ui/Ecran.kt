/*
 * Screen to show: Equipe, or Fiche for a given techId.
 */
package com.quaneza.welvonex.ui

sealed interface Ecran {
    data object Equipe : Ecran
    data class Fiche(val techId: String) : Ecran
}
