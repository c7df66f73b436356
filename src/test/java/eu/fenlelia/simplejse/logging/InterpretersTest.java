/*
 * Pins the text of the byte-size and time-amount formatters. round picks the largest whole unit
 * and formats the value with the default locale. consolidate splits an amount into whole units
 * from largest to smallest. convert truncates, while convertRounded returns the exact quotient.
 */
package eu.fenlelia.simplejse.logging;

import static org.junit.jupiter.api.Assertions.*;

import eu.fenlelia.simplejse.logging.BytesizeInterpreter.BytesizeUnit;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class InterpretersTest {

    @Test
    void bytesizesRoundToTheLargestWholeUnit() {
        final Locale locale = Locale.getDefault();
        // English is pinned for the separators below, and the caller's locale is restored in
        // finally.
        Locale.setDefault(Locale.ENGLISH);
        try {
            // 1536 / 1024 = 1.5, so kibibytes is the largest whole unit.
            assertEquals("1.5 kibibytes", BytesizeInterpreter.round(1536));
            assertEquals("0 bytes", BytesizeInterpreter.round(0));
            // 1023 is below one kibibyte, so it stays in bytes, with English grouping.
            assertEquals("1,023 bytes", BytesizeInterpreter.round(1023));
            // 1 mebibyte is capped at kibibytes as the largest unit, giving 1024; with both
            // trailing arguments set to 2, exactly two decimals are shown.
            assertEquals("1,024.00 kibibytes", BytesizeInterpreter.round(1, BytesizeUnit.MEBIBYTES,
                    BytesizeUnit.BYTES, BytesizeUnit.KIBIBYTES, 2, 2));
        } finally {
            Locale.setDefault(locale);
        }
        // 1536 bytes convert to 1 kibibyte truncated, or 1.5 rounded; 2 kibibytes give 2048 bytes.
        assertEquals(1, BytesizeUnit.KIBIBYTES.convert(1536, BytesizeUnit.BYTES));
        assertEquals(1.5, BytesizeUnit.KIBIBYTES.convertRounded(1536, BytesizeUnit.BYTES));
        assertEquals(2048, BytesizeUnit.BYTES.convertRounded(2, BytesizeUnit.KIBIBYTES));
    }

    @Test
    void bytesizesAndTimesConsolidateIntoWholeUnits() {
        // 1025 = 1024 + 1 gives one kibibyte and one byte; zero gives the bare "0".
        assertEquals("1 kibibyte, 1 byte", BytesizeInterpreter.consolidate(1025));
        assertEquals("0", BytesizeInterpreter.consolidate(0));
        // With kibibytes as the smallest unit, 1500 bytes keep 1 kibibyte, and the remaining 476
        // bytes are dropped.
        assertEquals("1 kibibyte", BytesizeInterpreter.consolidate(1500, BytesizeUnit.BYTES,
                BytesizeUnit.KIBIBYTES, BytesizeUnit.TEBIBYTES, "none"));
        assertEquals("x: 1 mebibyte", BytesizeInterpreter.appendConsolidated(new StringBuilder("x: "), 1,
                BytesizeUnit.MEBIBYTES, BytesizeUnit.BYTES, BytesizeUnit.MEBIBYTES, "none").toString());

        // 1,250,000,000 ns = 1 s + 250,000,000 ns = 1 second and 250 milliseconds.
        assertEquals("1 second, 250 milliseconds", TimeAmountInterpreter.consolidateNanos(1_250_000_000L));
        assertEquals("0", TimeAmountInterpreter.consolidateNanos(0));
    }
}
