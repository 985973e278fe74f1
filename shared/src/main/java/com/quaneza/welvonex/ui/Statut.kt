package com.quaneza.welvonex.ui

/** État de pointage d'une journée, avec son libellé affiché. */
enum class Statut(val libelle: String) {
    /**
     * Declaration order sets ordinal and compareTo; reordering changes how statuts sort.
     */
    VALIDE("Validé"),
    PRET("Prêt"),
    A_COMPLETER("À compléter"),
    A_CORRIGER("À corriger"),
}
