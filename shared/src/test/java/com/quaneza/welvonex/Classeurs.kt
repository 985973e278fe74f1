/*
 * Builds minimal .xlsx workbooks in memory for the tests. pointage returns a mutable map from cell
 * reference to String or Double, and tests change that map before xlsx zips one or more maps into
 * workbook, relationship and sheet XML parts. Strings become inline strings and any other value
 * becomes a plain value, so no shared-strings or styles part is ever written.
 */
package com.quaneza.welvonex

import com.quaneza.welvonex.model.DateJour
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Classeurs .xlsx minimaux, disposés comme ImportPointage les lit. */
object Classeurs {
    // Colonnes repérées par leurs en-têtes de la ligne 3.
    const val PRESENCE = "D"
    const val RECUP = "E"
    const val CP = "F"
    const val RTT = "G"
    const val MAJOREES = "K"
    const val CAGNOTTE_HS25 = "N"
    const val PAYEES_HS25 = "P"

    /** Ligne du jour [jour] (0 = lundi) de la semaine [semaine] ; le jour 7 est la ligne de totaux. */
    fun ligne(semaine: Int, jour: Int) = 4 + 8 * semaine + jour

    /**
     * Cellules d'une feuille de 5 semaines à partir du lundi [debut] : 7 h prévues du lundi au
     * vendredi, toutes faites en présence. [conges] : CP, RTT d'avant et RTT acquis.
     */
    fun pointage(
        region: String, nom: String?, debut: DateJour, soldeM1: Double = 0.0,
        conges: List<Double>? = null,
    ): MutableMap<String, Any> {
        val c = mutableMapOf<String, Any>("A1" to "REGION", "C1" to region, "E1" to "Nom :")
        nom?.let { c["F1"] = it }
        // The row 3 headers place the columns that the constants above name, and rows 50–51 label
        // the month summary, whose previous balance is written to C57.
        listOf("D3" to "Heures de présence", "E3" to "Récup", "F3" to "CP", "G3" to "RTT",
            "H3" to "Heures à payer", "J3" to "Travail effectif", "K3" to "Heures majorées",
            "M3" to "Heure normale", "O3" to "Taux normal", "C50" to "Solde M-1",
            "D50" to "Heures à payer", "E50" to "Solde fin de mois", "F51" to "Mois").forEach { c += it }
        c["C57"] = soldeM1
        for (k in 0 until 35) {
            // k covers 35 days. For k = 8, ligne(1, 1) gives row 4 + 8 + 1 = 13, the Tuesday of
            // the second week, and the eighth row of each block is left for the totals.
            val l = ligne(k / 7, k % 7)
            c["B$l"] = (debut.epochDay + k + 25569).toDouble()
            // Only Monday to Friday (k % 7 below 5) get 7 h planned in C and 7 h of presence;
            // weekend rows keep only their date.
            if (k % 7 < 5) { c["C$l"] = 7.0; c["$PRESENCE$l"] = 7.0 }
        }
        // The leave block is written only when conges is given: its three values go to C64, D64
        // and E64, under the labels on row 62.
        if (conges != null) {
            c["C62"] = "CP"; c["D62"] = "RTT"
            c["C64"] = conges[0]; c["D64"] = conges[1]; c["E64"] = conges[2]
        }
        return c
    }

    /** Archive .xlsx des [feuilles] (nom → cellules), textes en chaînes en ligne. */
    fun xlsx(vararg feuilles: Pair<String, Map<String, Any>>): ByteArray {
        val sortie = ByteArrayOutputStream()
        ZipOutputStream(sortie).use { zip ->
            fun entree(chemin: String, xml: String) {
                zip.putNextEntry(ZipEntry(chemin)); zip.write(xml.toByteArray()); zip.closeEntry()
            }
            val ids = feuilles.indices.map { it + 1 }
            entree("xl/workbook.xml", "<workbook xmlns:r=\"r\"><sheets>" + ids.joinToString("") {
                "<sheet name=\"${feuilles[it - 1].first}\" sheetId=\"$it\" r:id=\"rId$it\"/>"
            } + "</sheets></workbook>")
            entree("xl/_rels/workbook.xml.rels", "<Relationships>" + ids.joinToString("") {
                "<Relationship Id=\"rId$it\" Target=\"worksheets/sheet$it.xml\"/>"
            } + "</Relationships>")
            for (i in ids) {
                // The row number comes from the digits of the reference, so "D13" groups under 13.
                // Rows are then sorted, while the cells in a row keep the map's insertion order.
                val lignes = feuilles[i - 1].second.entries.groupBy { it.key.dropWhile(Char::isLetter).toInt() }
                entree("xl/worksheets/sheet$i.xml", "<worksheet><sheetData>" +
                    lignes.toSortedMap().map { (r, cs) ->
                        "<row r=\"$r\">" + cs.joinToString("") { (ref, v) ->
                            if (v is String) "<c r=\"$ref\" t=\"inlineStr\"><is><t>$v</t></is></c>"
                            else "<c r=\"$ref\"><v>$v</v></c>"
                        } + "</row>"
                    }.joinToString("") + "</sheetData></worksheet>")
            }
        }
        return sortie.toByteArray()
    }
}
