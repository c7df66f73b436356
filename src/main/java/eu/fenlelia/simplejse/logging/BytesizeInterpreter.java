/*
 * Formats byte sizes for people in two styles. round picks the largest unit in a range where the
 * size is at least one and prints a localized decimal. consolidate breaks a size into a list of
 * whole amounts, one per unit. Units are 1024 apart, derived from enum ordinals. The append
 * variants write into any Appendable CharSequence and wrap IOException in RuntimeException.
 */
package eu.fenlelia.simplejse.logging;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

public class BytesizeInterpreter {

	public enum BytesizeUnit {
		BYTES, KIBIBYTES, MEBIBYTES, GIBIBYTES, TEBIBYTES;

		/**
		 * Converts by bit shift, truncating when going to a larger unit: MEBIBYTES.convert(3000,
		 * KIBIBYTES) shifts right by 10 and gives 2. Going to a smaller unit shifts left:
		 * KIBIBYTES.convert(2, MEBIBYTES) gives 2048.
		 */
		public long convert(long sourceSize, BytesizeUnit sourceUnit) {
			long shift = getShift(sourceUnit);
			if (shift >= 0) {
				return sourceSize >> shift;
			} else {
				return sourceSize << -shift;
			}
		}

		/**
		 * Same direction logic, but conversion to a larger unit divides as a double to keep the
		 * fraction: MEBIBYTES.convertRounded(1536, KIBIBYTES) gives 1.5.
		 */
		public double convertRounded(long sourceSize, BytesizeUnit sourceUnit) {
			long shift = getShift(sourceUnit);
			if (shift >= 0) {
				return (double) sourceSize / (1L << shift);
			} else {
				return sourceSize << -shift;
			}
		}

		/**
		 * Positive when this unit is larger, with 10 bits per ordinal step; from KIBIBYTES to
		 * GIBIBYTES the shift is 10 * (3 - 1) = 20.
		 */
		private long getShift(BytesizeUnit sourceUnit) {
			return 10 * (ordinal() - sourceUnit.ordinal());
		}
	}

	/**
	 * values() returns a new array on each call, so one copy is kept and indexed by ordinal.
	 */
	private static final BytesizeUnit[] UNIT_CACHE = BytesizeUnit.values();

	private BytesizeInterpreter() {}

	public static final String round(long sizeInBytes) {
		// Defaults to the range from bytes to tebibytes, with up to three fraction digits.
		return round(sizeInBytes, BytesizeUnit.BYTES, BytesizeUnit.BYTES, BytesizeUnit.TEBIBYTES, 0, 3);
	}

	public static final String round(long size, BytesizeUnit sizeUnit, BytesizeUnit minUnit, BytesizeUnit maxUnit,
			int minFracDigits, int maxFracDigits) {
		return appendRounded(new StringBuilder(), size, sizeUnit, minUnit, maxUnit, minFracDigits, maxFracDigits)
				.toString();
	}

	public static final <T extends Appendable & CharSequence> T appendRounded(final T textBuilder,
			final long size, final BytesizeUnit sizeUnit, final BytesizeUnit minUnit, final BytesizeUnit maxUnit,
			final int minFracDigits, final int maxFracDigits) throws RuntimeException {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setParseIntegerOnly(false);
		nf.setGroupingUsed(true);
		nf.setMinimumIntegerDigits(1);
		nf.setMinimumFractionDigits(minFracDigits);
		nf.setMaximumFractionDigits(maxFracDigits);

		// Scans from the largest unit down. The first unit whose truncated value is positive wins,
		// and minUnit is used even when its value is zero. For example, 1536 bytes gives kibibytes
		// with the value 1.5. If minUnit is above maxUnit, nothing is appended.
		for (int i = maxUnit.ordinal(); i >= minUnit.ordinal(); i--) {
			BytesizeUnit unit = UNIT_CACHE[i];
			if (unit.convert(size, sizeUnit) > 0 || unit == minUnit) {
				try {
					textBuilder.append(nf.format(unit.convertRounded(size, sizeUnit))).append(' ');
					textBuilder.append(unit.name().toLowerCase(Locale.ENGLISH));
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
				break;
			}
		}
		return textBuilder;
	}

	public static final String consolidate(long bytes) {
		return consolidate(bytes, BytesizeUnit.BYTES, BytesizeUnit.BYTES, BytesizeUnit.TEBIBYTES, "0");
	}

	public static final String consolidate(long size, BytesizeUnit sizeUnit, BytesizeUnit minConsolidationUnit,
			BytesizeUnit maxConsolidationUnit, String noSizeIndicator) {
		return appendConsolidated(new StringBuilder(), size, sizeUnit, minConsolidationUnit, maxConsolidationUnit,
				noSizeIndicator)
						.toString();
	}

	public static final <T extends Appendable & CharSequence> T appendConsolidated(final T textBuilder, long size,
			final BytesizeUnit sizeUnit, final BytesizeUnit minConsolidationUnit, final BytesizeUnit maxConsolidationUnit,
			final String noSizeIndicator) throws RuntimeException {
		try {
			// Zero or negative sizes produce only the placeholder text.
			if (size < 1) {
				return (T) textBuilder.append(noSizeIndicator);
			}
			// The starting length is kept so separators go only between the parts this call adds,
			// not after text already in the builder.
			int len = textBuilder.length();
			// Greedy split from the largest unit down: 1,049,600 bytes gives "1 mebibyte, 1
			// kibibyte", and the remaining 0 bytes are skipped.
			for (int i = maxConsolidationUnit.ordinal(); i >= minConsolidationUnit.ordinal(); i -= 1) {
				BytesizeUnit activeUnit = UNIT_CACHE[i];
				long num = activeUnit.convert(size, sizeUnit);
				if (num == 0) {
					continue;
				}
				if (textBuilder.length() > len) {
					textBuilder.append(", ");
				}
				textBuilder.append(String.valueOf(num)).append(' ');
				String unit = activeUnit.name().toLowerCase(Locale.ENGLISH);
				// Drops the trailing "s" of the unit name for a count of one.
				textBuilder.append(unit, 0, num == 1 ? unit.length() - 1 : unit.length());
				// Subtracts the part just written, converted back to sizeUnit, so smaller units
				// see only the remainder. A remainder below minConsolidationUnit is dropped, and
				// if every unit is zero, nothing is appended.
				size -= sizeUnit.convert(num, activeUnit);
			}
			return textBuilder;
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
}
