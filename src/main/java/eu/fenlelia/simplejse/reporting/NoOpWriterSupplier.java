package eu.fenlelia.simplejse.reporting;

import java.io.Writer;

/**
 * The default compiler output: every writer it hands out discards everything.
 */
public final class NoOpWriterSupplier implements WriterSupplier {
    private static final NoOpWriterSupplier INSTANCE = new NoOpWriterSupplier();

    private NoOpWriterSupplier() {}

    public static NoOpWriterSupplier getInstance() {
        return INSTANCE;
    }

    @Override
    public Writer get(final boolean clear) {
        return Writer.nullWriter();
    }
}
