/*
 * Filter values, each carrying a fixed French label in libelle.
 */
package com.quaneza.welvonex.ui

enum class Filtre(val libelle: String) {
    TOUS("Tous"), A_CORRIGER("À corriger"), A_COMPLETER("À compléter"), OK("Prêts / validés")
}
