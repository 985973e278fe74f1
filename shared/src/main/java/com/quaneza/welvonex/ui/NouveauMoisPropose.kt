/*
 * Holds an agency name, a Mois, two DateJour values and two counts as one immutable value that
 * compares by field contents.
 */
package com.quaneza.welvonex.ui

import com.quaneza.welvonex.model.DateJour
import com.quaneza.welvonex.model.Mois

data class NouveauMoisPropose(
    val agence: String,
    val mois: Mois,
    val debut: DateJour,
    val semaines: Int,
    val techniciens: Int,
    val minimum: DateJour,
)
