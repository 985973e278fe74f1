/*
 * Checks MiseAJour.comparer on dotted versions, looking only at the sign of its result. Parts
 * compare as numbers, so 1.10.0 is above 1.9.3, and a missing part counts as zero.
 */
package com.quaneza.welvonex

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MiseAJourTest {
    @Test
    fun `compare les versions nombre par nombre, les nombres absents valant zéro`() {
        assertEquals(listOf(1, -1, 0, 0), listOf(
            MiseAJour.comparer("1.10.0", "1.9.3"),
            MiseAJour.comparer("2.0", "2.0.1"),
            MiseAJour.comparer("1.2", "1.2.0"),
            MiseAJour.comparer("3.1", "3.1"),
        ).map { Integer.signum(it) })
    }
}
