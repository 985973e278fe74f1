/*
 * Wraps PointageState.annulerImport in a () -> Unit callback that keeps its state reference.
 */
package com.quaneza.welvonex

import com.quaneza.welvonex.ui.PointageState

/** Annule l'import en cours. */
class AnnulerImportAction(private val state: PointageState) : () -> Unit {
    override fun invoke() {
        state.annulerImport()
    }
}
