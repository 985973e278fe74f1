/*
 * Defines two levels; declaration order makes CRITIQUE compare below ALERTE.
 */
package com.quaneza.welvonex.calcul

enum class Niveau { CRITIQUE, ALERTE }
