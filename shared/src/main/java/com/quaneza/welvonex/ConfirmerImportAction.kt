/*
 * Wraps PointageState.confirmerImport as a () -> Unit, so callers can confirm without holding the
 * state.
 */
package com.quaneza.welvonex

import com.quaneza.welvonex.ui.PointageState

/** Confirme l'import d'une sauvegarde. */
class ConfirmerImportAction(private val state: PointageState) : () -> Unit {
    override fun invoke() {
        state.confirmerImport()
    }
}
