/*
 * Formats a nanosecond count as a comma-separated list of whole time units, largest first,
 * skipping units that come to zero.
 */
package eu.fenlelia.simplejse.logging;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeAmountInterpreter {

	private static final TimeUnit[] UNIT_CACHE = TimeUnit.values();

	private TimeAmountInterpreter() {}

	/**
	 * Splits into descending whole units, as BytesizeInterpreter.consolidate does: 1250000000 gives
	 * "1 second, 250 milliseconds"; zero gives "0".
	 */
	public static final String consolidateNanos(long nanos) {
		if (nanos < 1) {
			return "0";
		}
		final StringBuilder sb = new StringBuilder();
		// TimeUnit.values() lists nanoseconds first, so counting down starts at days.
		for (int i = UNIT_CACHE.length - 1; i >= 0; i--) {
			final TimeUnit activeUnit = UNIT_CACHE[i];
			final long num = activeUnit.convert(nanos, TimeUnit.NANOSECONDS);
			if (num == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(", ");
			}
			final String unit = activeUnit.name().toLowerCase(Locale.ENGLISH);
			// Drops the trailing "s" for a count of one, giving "1 second".
			sb.append(num).append(' ').append(unit, 0, num == 1 ? unit.length() - 1 : unit.length());
			// Only the remainder passes on to smaller units.
			nanos -= activeUnit.toNanos(num);
		}
		return sb.toString();
	}
}
