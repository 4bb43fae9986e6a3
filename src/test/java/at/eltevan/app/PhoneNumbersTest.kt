package at.eltevan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneNumbersTest {

    @Test
    fun normalizeGivesInternationalDigits() {
        assertEquals("493012", PhoneNumbers.normalize("+49 30-12"))
        assertEquals("4366412", PhoneNumbers.normalize("0043 664 12"))
        assertEquals("4366412", PhoneNumbers.normalize(" 0664/12 "))
        assertEquals("4366412", PhoneNumbers.normalize("*0664#12"))
    }

    @Test
    fun sameComparesNormalizedNonEmptyNumbers() {
        assertTrue(PhoneNumbers.same("+43 664 12", "066412"))
        assertFalse(PhoneNumbers.same("066412", "066413"))
        assertFalse(PhoneNumbers.same("*#", ""))
    }

    @Test
    fun forCodeUsesLeadingZeroOnlyForAustrianNumbersInFormatZero() {
        assertEquals("066412", PhoneNumbers.forCode("+43 664 12", 0))
        assertEquals("004366412", PhoneNumbers.forCode("0664 12", 1))
        assertEquals("004930", PhoneNumbers.forCode("+49 30", 0))
    }
}
