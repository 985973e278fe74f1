/*
 * Lists the kinds of anomaly as constants, each carrying a short French title in titre that can be
 * shown for it.
 */
package com.quaneza.welvonex.calcul

enum class TypeAnomalie(val titre: String) {
    NOM_ABSENT("Nom absent"),
    NOM_INCOHERENT("Nom incohérent"),
    CAGNOTTE_NEGATIVE("Cagnotte négative"),
    CAGNOTTE_PLAFONNEE("Cagnotte plafonnée"),
    SEMAINE_NON_SAISIE("Semaine non saisie"),
    SEMAINE_TROP_LONGUE("Plus de 48 h"),
    JOURNEE_TROP_LONGUE("Journée longue"),
    JOUR_VIDE("Jour vide"),
    REPORT_DIFFERENT("Report de cagnotte");
}
