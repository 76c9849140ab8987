/*
 * Tests the Ascii2Utf command line end to end. Each test writes sample files into a JUnit
 * temporary directory, runs main through a helper that captures standard output, then checks both
 * the printed messages and the bytes left on disk. Mode 0 lists charset names, while mode 1
 * rewrites files with a matching extension.
 */
package com.e4b.decoding;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class Ascii2UtfTest {

    /**
     * Several lines of Cyrillic give encoding detection enough material. Each Cyrillic letter
     * takes one byte in windows-1251 and two in UTF-8, so the two encodings produce different byte
     * arrays.
     */
    private static final String TEXT = "Привет, мир! Это обычный русский текст, написанный для проверки.\n"
            + "В нём несколько строк, чтобы детектор был уверен в своей догадке о кодировке.\n"
            + "Мы надеемся, что программа справится с этой задачей без ошибок и потерь.\n";
    private static final Charset CP1251 = Charset.forName("windows-1251");

    @TempDir
    Path dir;

    /**
     * Standard output is restored in finally so that a throwing main does not leave later tests
     * writing into this buffer. Autoflush makes every println reach the buffer before it is read.
     */
    private String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Ascii2Utf.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    /**
     * Parent directories are created so that nested names such as sub/A.TXT work.
     */
    private Path write(String name, byte[] bytes) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.write(file, bytes);
    }

    @Test
    public void helpWhenArgumentsAreMissing() throws Exception {
        Path file = write("a.txt", TEXT.getBytes(CP1251));
        assertTrue(run().contains("-m, --set program mode. 0 - info mode, 1 - convert mode"));
        // Mode 1 without -e and -c only prints usage, and the file assertion below proves nothing
        // was rewritten.
        assertTrue(run("-m", "1", "-p", dir.toString()).contains("Usage: java -jar converter.jar"));
        assertArrayEquals(TEXT.getBytes(CP1251), Files.readAllBytes(file));
    }

    @Test
    public void listsCharsets() {
        String out = run("-m", "0");
        // Output is split on any line break, so each charset name must appear as a whole line.
        assertTrue(Arrays.asList(out.split("\\R")).containsAll(Arrays.asList("UTF-8", "windows-1251")));
    }

    @Test
    public void convertsMatchingFilesInAllSubfolders() throws Exception {
        // The upper-case extension in a subfolder checks that matching ignores case and that the
        // walk recurses.
        Path cyrillic = write("sub/A.TXT", TEXT.getBytes(CP1251));
        Path utf8 = write("u.txt", TEXT.getBytes(StandardCharsets.UTF_8));
        Path other = write("x.dat", TEXT.getBytes(CP1251));
        Path empty = write("e.txt", new byte[0]);
        Files.createSymbolicLink(dir.resolve("dead.txt"), dir.resolve("missing"));// cannot be opened

        // The dangling link and the empty file must not stop the run, which the final DONE check
        // confirms.
        String out = run("-m", "1", "-p", dir.toString(), "-e", "txt", "-c", "UTF-8");

        assertArrayEquals(TEXT.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(cyrillic));
        assertArrayEquals(TEXT.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(utf8));
        assertArrayEquals(TEXT.getBytes(CP1251), Files.readAllBytes(other));
        assertTrue(out.contains(cyrillic.toAbsolutePath() + " decoded OK"));
        assertTrue(out.contains(utf8.toAbsolutePath() + " encoding is equals. File not decoded!"));
        assertTrue(out.contains(empty.toAbsolutePath() + " encoding not found!"));
        assertTrue(out.endsWith("DONE." + System.lineSeparator()));
    }

    @Test
    public void convertsIntoFewerBytes() throws Exception {
        Path file = write("u.txt", TEXT.getBytes(StandardCharsets.UTF_8));
        // The UTF-8 file shrinks by one byte per Cyrillic letter, so the exact-bytes comparison
        // also shows that the old tail was not left behind.
        run("-m", "1", "-p", dir.toString(), "-e", "txt", "-c", "windows-1251");
        assertArrayEquals(TEXT.getBytes(CP1251), Files.readAllBytes(file));
    }

    @Test
    public void unknownEncodingChangesNothing() throws Exception {
        Path file = write("a.txt", TEXT.getBytes(CP1251));
        // The name utf8 is rejected, and the file stays in windows-1251.
        assertTrue(run("-m", "1", "-p", dir.toString(), "-e", "txt", "-c", "utf8")
                .contains("Encoding 'utf8' not found!"));
        assertArrayEquals(TEXT.getBytes(CP1251), Files.readAllBytes(file));
    }
}
