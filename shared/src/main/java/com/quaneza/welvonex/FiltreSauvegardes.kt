package com.quaneza.welvonex

import com.quaneza.welvonex.persistance.Sauvegarde
import com.quaneza.welvonex.ui.PointageState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filtre les émissions de sauvegardes. Une émission est ignorée si elle
 * est égale à la dernière écriture connue ([PointageState.derniereEcrite]).
 */
class FiltreSauvegardes(
    private val source: Flow<Sauvegarde>,
    private val state: PointageState
) : Flow<Sauvegarde> {
    override suspend fun collect(collector: FlowCollector<Sauvegarde>) {
        // derniereEcrite is read again for each value, so a write made during collection affects
        // later emissions. Any value equal to it by equals is dropped.
        source.collect { value ->
            if (value != state.derniereEcrite) {
                collector.emit(value)
            }
        }
    }
}
