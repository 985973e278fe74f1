package com.quaneza.welvonex.ui

import com.quaneza.welvonex.calcul.Anomalie
import com.quaneza.welvonex.calcul.BilanMois
import com.quaneza.welvonex.model.Technicien

/** Un technicien et son état calculé. */
data class Fiche(val tech: Technicien, val nom: String, val bilan: BilanMois, val anomalies: List<Anomalie>, val statut: Statut)
