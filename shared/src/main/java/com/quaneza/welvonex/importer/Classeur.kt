/*
 * Turns the bytes of an .xlsx archive into named sheets whose cells map a reference to a Double,
 * Boolean or String. lire reads workbook.xml and resolves each sheet's r:id to a part path through
 * the relationships file. It decodes the shared-string table once, before any sheet, because "s"
 * cells only hold an index into it. Each sheet part is then scanned with regular expressions
 * rather than an XML parser. Feuille offers typed lookups over the result, and Classeur.feuille
 * finds a sheet by name.
 */
package com.quaneza.welvonex.importer

/**
 * The constructor is private, so instances only come from lire.
 */
class Classeur private constructor(val feuilles: List<Feuille>) {

    /** Une feuille : son nom et ses cellules indexées par leur référence ("A1"). */
    class Feuille(val nom: String, private val cellules: Map<String, Any>) {
        fun get(ref: String): Any? = cellules[ref]
        /**
         * An absent cell or any non-Double value gives 0.0, so empty and zero look alike here;
         * nombreOuNull keeps them apart.
         */
        fun nombre(ref: String): Double = cellules[ref] as? Double ?: 0.0
        fun nombreOuNull(ref: String): Double? = cellules[ref] as? Double
        /**
         * Whole numbers lose their decimals, so 12.0 gives "12" and 12.5 gives "12.5"; booleans
         * become "true" or "false".
         */
        fun texte(ref: String): String? = when (val v = cellules[ref]) {
            null -> null
            is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
            else -> v.toString()
        }
    }

    /**
     * The name must match exactly, case included; if several sheets share it, the first in
     * workbook order wins.
     */
    fun feuille(nom: String): Feuille? = feuilles.firstOrNull { it.nom == nom }

    companion object {
        private val RE_REL = Regex("""<Relationship\b([^>]*)/?>""")
        private val RE_SHEET = Regex("""<sheet\b([^>]*)/?>""")
        private val RE_ATTR = Regex("""([\w:]+)\s*=\s*"([^"]*)"""")
        /**
         * Group 2 is empty for self-closing cells, and the lazy body stops at the first closing
         * tag.
         */
        private val RE_CELL = Regex("""<c\b([^>]*?)(?:/>|>([\s\S]*?)</c>)""")
        private val RE_V = Regex("""<v>([^<]*)</v>""")
        private val RE_T = Regex("""<t(?:\s[^>]*)?>([^<]*)</t>""")
        private val RE_SI = Regex("""<si>([\s\S]*?)</si>""")
        private val RE_ENT = Regex("""&(#x[0-9a-fA-F]+|#\d+|amp|lt|gt|quot|apos);""")

        /** Analyse un fichier .xlsx (octets archivés). */
        fun lire(octets: ByteArray): Classeur {
            val zip = ZipArchive(octets)
            // Only workbook.xml is required; with no relationships file every sheet is dropped and
            // the result has no sheets.
            val workbook = zip.lireTexte("xl/workbook.xml") ?: throw FormatInvalide("Classeur Excel introuvable dans le fichier")
            val rels = zip.lireTexte("xl/_rels/workbook.xml.rels").orEmpty()
            val partages = zip.lireTexte("xl/sharedStrings.xml")?.let { chainesPartagees(it) }.orEmpty()

            // Résolution rId → chemin de feuille.
            val cibles = RE_REL.findAll(rels).associate { m ->
                val a = attributs(m.groupValues[1])
                (a["Id"] ?: "") to (a["Target"] ?: "")
            }

            val feuilles = RE_SHEET.findAll(workbook).mapNotNull { m ->
                val a = attributs(m.groupValues[1])
                val nom = xmlDecode(a["name"] ?: return@mapNotNull null)
                val cible = cibles[a["r:id"] ?: return@mapNotNull null] ?: return@mapNotNull null
                // Relative targets are taken from xl/, so "worksheets/sheet1.xml" becomes
                // "xl/worksheets/sheet1.xml".
                val chemin = if (cible.startsWith("/")) cible.removePrefix("/") else "xl/$cible"
                val xml = zip.lireTexte(chemin) ?: return@mapNotNull null
                Feuille(nom, cellules(xml, partages))
            }.toList()
            return Classeur(feuilles)
        }

        private fun attributs(s: String): Map<String, String> =
            RE_ATTR.findAll(s).associate { it.groupValues[1] to it.groupValues[2] }

        private fun chainesPartagees(xml: String): List<String> {
            // Rich text split into several runs is joined into one string per entry, keeping the
            // indexes that "s" cells use.
            return RE_SI.findAll(xml).map { si ->
                RE_T.findAll(si.groupValues[1]).joinToString("") { xmlDecode(it.groupValues[1]) }
            }.toList()
        }

        private fun cellules(xml: String, partages: List<String>): Map<String, Any> {
            val res = HashMap<String, Any>()
            for (m in RE_CELL.findAll(xml)) {
                val a = attributs(m.groupValues[1])
                val ref = a["r"] ?: continue
                val corps = m.groupValues[2]
                val brut = RE_V.find(corps)?.groupValues?.get(1)
                // Without a t attribute the value is read as a number; a shared index that is out
                // of range or not an integer gives null.
                val valeur: Any? = when (a["t"]) {
                    "s" -> brut?.toIntOrNull()?.let { partages.getOrNull(it) }
                    "inlineStr" -> RE_T.findAll(corps).joinToString("") { xmlDecode(it.groupValues[1]) }
                    "b" -> brut == "1"
                    "str" -> brut?.let(::xmlDecode)
                    "e" -> null
                    else -> brut?.toDoubleOrNull()
                }
                // Valueless cells are not stored, so get returns null for them as for cells that
                // never existed.
                if (valeur != null) res[ref] = valeur
            }
            return res
        }

        internal fun xmlDecode(s: String): String {
            // Text without an ampersand is returned unchanged.
            if (!s.contains('&')) return s
            return RE_ENT.replace(s) { m ->
                when (val e = m.groupValues[1]) {
                    "amp" -> "&"; "lt" -> "<"; "gt" -> ">"; "quot" -> "\""; "apos" -> "'"
                    else -> {
                        // Numeric references may be decimal or hexadecimal, so "&#233;" and
                        // "&#xE9;" give the same character.
                        val code = if (e.startsWith("#x")) e.drop(2).toInt(16) else e.drop(1).toInt()
                        // Hors du plan multilingue de base : paire de substitution UTF-16.
                        if (code > 0xFFFF) {
                            // For 0x1F600, c is 0xF600, giving a high half of 0xD83D and a low
                            // half of 0xDE00.
                            val c = code - 0x10000
                            String(charArrayOf((0xD800 + (c shr 10)).toChar(), (0xDC00 + (c and 0x3FF)).toChar()))
                        } else code.toChar().toString()
                    }
                }
            }
        }
    }
}
