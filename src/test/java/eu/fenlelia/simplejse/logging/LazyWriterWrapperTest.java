/*
 * Checks that LazyWriterWrapper opens its target only when get() is first called and reopens it in
 * append mode after each close. A path that cannot be opened does not break writing or closing. A
 * null path sends writes to System.err, and close leaves System.err open.
 */
package eu.fenlelia.simplejse.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LazyWriterWrapperTest {

    @TempDir
    Path _dir;

    @Test
    void opensOnFirstUseAndAppends() throws Exception {
        final Path file = this._dir.resolve("out.log");
        final LazyWriterWrapper wrapper = new LazyWriterWrapper(file);
        // Closing before any get() must not create the file.
        wrapper.close();
        assertFalse(Files.exists(file));
        wrapper.get().write("one");
        wrapper.close();
        // After a close, get() opens the file again and appends, so both writes survive as
        // "onetwo".
        wrapper.get().write("two");
        wrapper.close();
        assertEquals("onetwo", Files.readString(file));

        // A directory cannot be opened as a file; writing and closing still finish without
        // throwing and leave the directory in place.
        final LazyWriterWrapper unopenable = new LazyWriterWrapper(this._dir);
        unopenable.get().write("lost");
        unopenable.close();
        assertTrue(Files.isDirectory(this._dir));
    }

    @Test
    void nullPathWritesToStandardErrorWithoutClosingIt() throws Exception {
        final PrintStream err = System.err;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        final boolean[] closed = new boolean[1];
        // System.err is replaced with a stream that records whether close was called; the original
        // is restored in finally.
        System.setErr(new PrintStream(captured) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        try {
            final LazyWriterWrapper wrapper = new LazyWriterWrapper(null);
            wrapper.get().write("to stderr");
            wrapper.close();
        } finally {
            System.setErr(err);
        }
        assertEquals("to stderr", captured.toString());
        // Closing a wrapper built with a null path must leave System.err open.
        assertFalse(closed[0]);
    }
}
