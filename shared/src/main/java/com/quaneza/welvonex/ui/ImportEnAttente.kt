/*
 * Bundles a file name, its ResultatImport, two counts and a flag into one immutable value with
 * structural equality.
 */
package com.quaneza.welvonex.ui

import com.quaneza.welvonex.importer.ResultatImport

data class ImportEnAttente(
    val nomFichier: String,
    val resultat: ResultatImport,
    val remplaces: Int,
    val valides: Int,
    val cloture: Boolean,
)
