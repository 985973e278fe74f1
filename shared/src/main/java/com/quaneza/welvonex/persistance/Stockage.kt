package com.quaneza.welvonex.persistance

/** Support de la sauvegarde JSON : un contenu principal, sa copie précédente et les contenus illisibles. */
interface Stockage {
    /** Où les données sont conservées, pour l'affichage. */
    val description: String

    /** Contenu principal, ou null s'il n'existe pas. */
    fun lire(): String?

    /** Copie précédente, ou null s'il n'y en a pas. */
    fun lireSecours(): String?

    /** Remplace le contenu principal ; l'ancien devient la copie précédente. */
    fun ecrire(contenu: String)

    /** Met de côté un contenu illisible, sans rien écraser. */
    fun conserverIllisible(contenu: String)
}
