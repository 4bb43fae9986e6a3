/*
 * Reduces raw number text to international digits without a plus; same and forCode both work on
 * the output of normalize with its default country.
 */
package at.eltevan.app

/**
 * Normalisierung und Vergleich von Rufnummern.
 * Echte Nummern bestehen NUR aus Ziffern (+,Leerzeichen,Bindestriche weg).
 * Auch * und # werden verworfen.
 */
object PhoneNumbers {

    fun normalize(raw: String, defaultCountry: String = "43"): String {
        val trimmed = raw.trim()
        val plus = trimmed.startsWith("+")
        // NUR echte Ziffern – * und # werden verworfen.
        var digits = trimmed.filter { it.isDigit() }
        // Without a leading plus, "0043 664 12" becomes "4366412" and "0664 12" becomes "4366412";
        // with a plus the digits are kept as they are.
        if (!plus) {
            when {
                digits.startsWith("00") -> digits = digits.drop(2)   // 0043… -> 43…
                digits.startsWith("0") -> digits = defaultCountry + digits.drop(1)
            }
        }
        return digits // ohne fuehrendes +
    }

    /** Zwei Nummern als gleich, wenn normalisierte Ziffernfolgen gleich UND nicht leer. */
    fun same(a: String, b: String): Boolean {
        val na = normalize(a)
        val nb = normalize(b)
        return na.isNotEmpty() && na == nb
    }

    /**
     * Format fuer die Codes: 0 = fuehrende Null (060x123456) bei 43-Nummern,
     * sonst 00 vor der normalisierten Nummer.
     */
    fun forCode(raw: String, format: Int): String {
        val n = normalize(raw)
        // With format 0, "0664 12" gives "066412"; otherwise it gives "004366412".
        return if (format == 0 && n.startsWith("43")) "0" + n.drop(2) else "00$n"
    }
}
