package com.quaneza.welvonex.persistance

import java.io.File

/** Stockage de l'app de bureau : un fichier JSON dans le dossier de données de l'utilisateur
 *  (surchargeable par la propriété `-Dpresto.donnees=`). */
fun stockagePlateforme(): Stockage {
    // When presto.donnees is set, it replaces the default folder entirely.
    val dossier = System.getProperty("presto.donnees")?.let(::File) ?: StockageFichier.dossierParDefaut()
    return StockageFichier(dossier)
}
