package com.quaneza.welvonex.model

/** Une agence : une clé technique et un nom. */
data class Agence(val cle: String, val nom: String) {
    /**
     * cleDe("  Lyon Sud-Est ") gives "lyon-sud-est". In nomLisible, consecutive separators leave
     * empty words, so "a - b" gives "A   B" with three spaces.
     */
    companion object {
        /**
         * Nettoie un nom en clé : minuscules, toute suite de caractères hors lettres (accentuées
         * comprises) et chiffres remplacée par `-`, sans `-` en début ni en fin.
         */
        fun cleDe(nom: String): String =
            nom.trim().lowercase()
                .replace(Regex("[^a-z0-9àâäéèêëîïôöùûüç]+"), "-")
                .trim('-')

        /**
         * Met en forme un nom brut : chaque mot (séparé par une espace ou un tiret) prend une
         * majuscule initiale, et les mots sont rejoints par des espaces.
         */
        fun nomLisible(brut: String): String =
            brut.trim().lowercase().split(' ', '-').joinToString(" ") { mot ->
                mot.replaceFirstChar { it.uppercaseChar() }
            }
    }
}
