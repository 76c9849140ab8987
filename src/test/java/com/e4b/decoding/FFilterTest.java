/*
 * Checks that FFilter accepts files by a php extension in any letter case and rejects other
 * extensions, such as txt.
 */
package com.e4b.decoding;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileFilter;

import org.junit.jupiter.api.Test;

public class FFilterTest {

    @Test
    public void acceptsPhpInAnyCase() {
        FileFilter filter = new FFilter();
        assertTrue(filter.accept(new File("a.php")));
        assertTrue(filter.accept(new File("B.PHP")));
        assertFalse(filter.accept(new File("a.txt")));
    }
}
