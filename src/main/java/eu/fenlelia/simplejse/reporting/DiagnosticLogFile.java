/*
 * Writes compiler and custom diagnostics as text to a log file, serving both reporting handler
 * interfaces. onStart must run first: it deletes any existing file and creates the writer wrapper
 * that every diagnostic callback appends to, and each end or failure callback closes it. Compiler
 * diagnostics pass through formatDiagnostic, which adds the offending source line with a caret
 * marker under it.
 */
package eu.fenlelia.simplejse.reporting;

import eu.fenlelia.simplejse.config.JCSCConfig;
import eu.fenlelia.simplejse.logging.LazyWriterWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

public final class DiagnosticLogFile implements AptReportingHandler, JavacReportingHandler {
    private final Path _logFile;
    private final Charset _sourceEncoding;
    /**
     * Replaced on each onStart and closed by onEnd or onFailure; it stays null until the first
     * onStart.
     */
    private LazyWriterWrapper _activeLogger;
    
    public DiagnosticLogFile(Path logFile, Charset sourceEncoding) {
        _logFile = logFile;
        _sourceEncoding = sourceEncoding;
    }
    public DiagnosticLogFile(Path logFile) {
        this(logFile, JCSCConfig.DEFAULT_ENCODING);
    }
    
    @Override
    public void report(Diagnostic<? extends JavaFileObject> diagnostic) {
        onCustomDiagnostic(formatDiagnostic(diagnostic, _sourceEncoding));
    }
    
    /**
     * Builds "name:line: kind: first message line", then the source line, then a row of padding
     * and carets, then the rest of the message.
     */
    public static final String formatDiagnostic(Diagnostic<? extends JavaFileObject> diagnostic, Charset fallbackSourceEncoding) {
        JavaFileObject source = diagnostic.getSource();
        if (source == null) return diagnostic.getMessage(null);
        StringBuilder sb = new StringBuilder(source.getName());
        if (diagnostic.getLineNumber() != -1)
            sb.append(':').append(diagnostic.getLineNumber());
        // Locale.ENGLISH keeps the lowercasing independent of the default locale, so ERROR always
        // becomes "error".
        sb.append(": ").append(diagnostic.getKind().toString().toLowerCase(Locale.ENGLISH)).append(": ");
        // Only the text before the first line break goes in the header; for "x\ny" the header gets
        // "x" and "\ny" is appended after the carets.
        String message = diagnostic.getMessage(null);
        int lineEnd = message.indexOf('\r');
        if (lineEnd == -1)
            lineEnd = message.length();
        lineEnd = Math.min(lineEnd, message.indexOf('\n'));
        if (lineEnd == -1)
            lineEnd = message.length();
        sb.append(message.substring(0, lineEnd)).append("\r\n");
        if (diagnostic.getPosition() != -1)
            try {
                boolean endPosInclusive = false;
                String code;
                // Text from getCharContent(true) is used directly; if that throws
                // NullPointerException, the raw bytes are decoded with the fallback encoding, and
                // the end position is then widened by one.
                try {
                    code = String.valueOf(source.getCharContent(true));
                } catch (NullPointerException e) {
                    endPosInclusive = true;
                    try (   InputStream is = source.openInputStream();
                            BufferedInputStream in = new BufferedInputStream(is);
                            ByteArrayOutputStream out = new ByteArrayOutputStream())
                    {
                        int b;
                        while ((b = in.read()) != -1)
                            out.write(b);
                        code = new String(out.toByteArray(), fallbackSourceEncoding);
                    }
                }
                int diagStart = (int)diagnostic.getStartPosition();
                int codeLineStart = code.lastIndexOf('\r', diagStart - 1);
                // One past the last line break before the start, or 0 if none; for "ab\ncd" and
                // start 4 this gives 3, and for start 2, the line break itself, 0.
                codeLineStart = Math.max(codeLineStart, code.lastIndexOf('\n', diagStart - 1)) + 1;
                // Same pattern as the start: the first break at or after the start, else the text
                // length; for "ab\ncd" and start 0 this gives 2, so the line is "ab".
                int codeLineEnd = code.indexOf('\r', diagStart);
                if (codeLineEnd == -1)
                    codeLineEnd = code.length();
                codeLineEnd = Math.min(codeLineEnd, code.indexOf('\n', diagStart));
                if (codeLineEnd == -1)
                    codeLineEnd = code.length();
                sb.append(code.substring(codeLineStart, codeLineEnd)).append("\r\n");
                // Tabs are copied and everything else becomes a space, so the carets line up under
                // tab-indented code.
                for (int i = codeLineStart; i < diagStart; i++)
                    sb.append(code.charAt(i) == '\t' ? '\t' : ' ');
                // Carets stop at the diagnostic end or the line end, whichever comes first; start
                // 4 and end 6 give two carets, and an end not past the start gives none.
                int diagEnd = Math.min(codeLineEnd,	(int)diagnostic.getEndPosition() + (endPosInclusive ? 1 : 0));
                for (int i = diagStart; i < diagEnd; i++)
                    sb.append('^');
            } catch (IOException ignored) {
            }
        return sb.append(message.substring(lineEnd)).toString();
    }
    
    @Override
    public void onSanityDiagnostic(String diagnosticText) {
        onCustomDiagnostic("[SANITY] " + diagnosticText);
    }
    
    @Override
    public void onCustomDiagnostic(String diagnosticText) {
        try {
            // Each entry ends with CRLF and write errors are dropped; onStart must have run, or
            // the logger is null.
            _activeLogger.get().append(diagnosticText).append("\r\n");
        } catch (IOException ignored) {
        }
    }
    
    @Override
    public void onFirstStart() {
        onStart();
    }
    
    @Override
    public void onStart() {
        try {
            // Each run starts with an empty log; a failed delete or a null path does not stop the
            // start.
            Files.deleteIfExists(_logFile);
        } catch (IOException | NullPointerException ignored) {
        }
        _activeLogger = new LazyWriterWrapper(_logFile);
    }
    
    @Override
    public void onEnd(Collection<Path> errorneousScripts) {
        onEnd();
    }
    
    @Override
    public void onEnd(Map<Collection<Path>, Collection<String>> compilationErrors) {
        onEnd();
    }
    
    @Override
    public void onFailure() {
        onCustomDiagnostic("Abnormal process termination");
        onEnd();
    }
    
    private void onEnd() {
        _activeLogger.close();
    }
}
