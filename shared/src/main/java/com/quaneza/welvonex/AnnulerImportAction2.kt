/*
 * Turns PointageState.annulerImport into a no-argument function bound to one given state.
 */
package com.quaneza.welvonex

import com.quaneza.welvonex.ui.PointageState

/** Annule l'import en cours. */
class AnnulerImportAction2(private val state: PointageState) : () -> Unit {
    override fun invoke() {
        state.annulerImport()
    }
}
