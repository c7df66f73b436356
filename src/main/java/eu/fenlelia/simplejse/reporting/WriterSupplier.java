/*
 * Supplies a Writer given a clear flag, possibly throwing IOException.
 */
package eu.fenlelia.simplejse.reporting;

import java.io.IOException;
import java.io.Writer;

public interface WriterSupplier {
    Writer get(boolean clear) throws IOException;
}
