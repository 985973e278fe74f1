package com.quaneza.welvonex.importer

import com.quaneza.welvonex.model.Agence
import com.quaneza.welvonex.model.Mois
import com.quaneza.welvonex.model.Technicien

/** Résultat d'un import : l'agence et le mois du classeur, ses techniciens et les feuilles écartées. */
data class ResultatImport(
    val agence: Agence,
    val mois: Mois,
    val techniciens: List<Technicien>,
    val avertissements: List<String>,
)
