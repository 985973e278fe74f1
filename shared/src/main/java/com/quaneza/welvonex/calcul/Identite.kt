package com.quaneza.welvonex.calcul

/**
 * Résultat de l'identification d'une ligne.
 * @param nom Nom du salarié
 * @param probleme Anomalie détectée, le cas échéant
 */
data class Identite(val nom: String, val probleme: Anomalie?)
