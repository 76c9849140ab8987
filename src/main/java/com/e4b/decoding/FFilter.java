/*
 * File filter that accepts only files whose name ends in .php, ignoring case.
 */
package com.e4b.decoding;

import java.io.File;
import java.io.FileFilter;

public class FFilter implements FileFilter {

    @Override
    public boolean accept(File f) {
        if (f.getName().toLowerCase().endsWith(".php"))
            return true;
        else
            return false;
    }
}
