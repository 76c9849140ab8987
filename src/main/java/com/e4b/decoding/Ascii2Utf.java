/*
 * Lists the JVM's charsets, or walks a folder tree and rewrites each file with a chosen extension
 * from the charset the universalchardet detector finds into a target charset. main parses the
 * flags and picks help, the charset list, or, once checkEncoding accepts the target, start, which
 * hands the root folder to convertFolder. Each matching file is first streamed through the
 * detector, then mapped, decoded, re-encoded and written back in place.
 */
package com.e4b.decoding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import org.mozilla.universalchardet.UniversalDetector;

public class Ascii2Utf {

    public static void main(String[] args) {
        // These stay null unless given with -p, -c and -e, and convert mode will not run while any
        // of them is null.
        String absoluteFolderPath = null, encoding = null, extensions = null;
        boolean help = false;
        int programMode = 0;// 0 - info mode, 1 - convert mode

        // With exactly two arguments only "-m" is read: "1" turns on help, because convert mode
        // also needs -p, -c and -e, while any other value stays in info mode, so "-m 0" and "-m x"
        // both print the charset list.
        if (args.length == 2 && "-m".equals(args[0])) {
            String mode = args[1];
            if ("0".equals(mode)) {
                programMode = 0;
                help = false;
            } else if ("1".equals(mode)) {
                help = true;
                programMode = 1;
            }
        } else if (args.length > 2) {
            help = false;
            int cnt = 0;
            // Flags are read until the first argument not starting with "-"; each known flag takes
            // the next argument as its value, and an unknown flag is skipped alone. "-m 1 -p c:/d
            // -e txt,php -c UTF-8" sets mode 1, the folder, "txt,php" and "UTF-8".
            while (cnt < args.length && args[cnt].startsWith("-")) {
                String arg = args[cnt++];
                if (arg.equals("-m")) {
                    String mode = args[cnt++];
                    if ("0".equals(mode)) {
                        programMode = 0;
                    } else if ("1".equals(mode)) {
                        programMode = 1;
                    }
                } else if (arg.equals("-p")) {
                    absoluteFolderPath = args[cnt++];
                } else if (arg.equals("-c")) {
                    encoding = args[cnt++];
                } else if (arg.equals("-e")) {
                    extensions = args[cnt++];
                }
            }
        }
        else {
            // Zero or one argument, or two arguments that are not "-m" plus a value, end in help.
            help = true;
        }

        // Info mode needs no other option, but convert mode falls back to help when any of the
        // three is missing.
        if (programMode == 1
                && (absoluteFolderPath == null || encoding == null || extensions == null)) {
            help = true;
        }

        Ascii2Utf ascii2Utf = new Ascii2Utf();
        if (help) {
            ascii2Utf.printHelp();
        } else if (programMode == 0) {
            ascii2Utf.printCharsetLst();
        } else if (ascii2Utf.checkEncoding(encoding)) {
            // Extensions come without the dot and separated by commas, and nothing is trimmed, so
            // "txt,php" gives {"txt","php"}.
            String extLst[] = extensions.split(",");
            ascii2Utf.start(absoluteFolderPath, encoding, extLst);
        } else
            System.out.println("Encoding '" + encoding + "' not found!");

    }

    /**
     * This only accepts the canonical names used as keys of availableCharsets, compared with
     * case-sensitive equals, so "UTF-8" passes and "utf-8" does not.
     */
    private boolean checkEncoding(String encoding) {
        boolean isEncodingPresent = false;
        Map<String, Charset> charsets = Charset.availableCharsets();

        Iterator<String> it = charsets.keySet().iterator();
        while (it.hasNext()) {
            String curCharset = it.next();
            if (curCharset.equals(encoding)) {
                isEncodingPresent = true;
                break;
            }
        }
        return isEncodingPresent;
    }

    /**
     * Prints one canonical name per line, in the map's sorted order.
     */
    private void printCharsetLst() {
        Map<String, Charset> charsets = Charset.availableCharsets();

        Iterator<String> it = charsets.keySet().iterator();
        while (it.hasNext()) {
            String charsetName = it.next();
            System.out.println(charsetName);
        }
    }

    private void printHelp() {
        String helpText = "\n" + "Usage: java -jar converter.jar [init-opt] [main-opt]" + "\n\n"
                + "init options:" + "\n"
                + "-m, --set program mode. 0 - info mode, 1 - convert mode" + "\n" + "\n"
                + "-h, -?, --help Print this help message and exit" + "\n" + "\n"
                + "main options:" + "\n" + "-p, --absolute path to encoding directory" + "\n"
                + "-e, --extensions to be encoded" + "\n" + "-c, --encoding" + "\n" + "\n"
                + "Examples:" + "\n"
                + "java -jar converter.jar -m 0 - prints all available encodings." + "\n"
                + "java -jar converter.jar -m 1 -p c:/test/folder -e txt,php -c UTF-8 - encodes txt and php files in given folder and all subfolders."
                + "\n";

        System.out.println(helpText);
    }

    /**
     * DONE is printed even when the folder does not exist, because convertFolder then returns at
     * once.
     */
    private void start(String targetPathName, String targetEncoding, String[] targetExtensions) {
        File targetFolder = new File(targetPathName);
        convertFolder(targetFolder, targetEncoding, targetExtensions);
        System.out.println("DONE.");
    }

    private void convertFolder(File targetFolder, String targetEncoding, String[] targetExtensions) {
        File[] listOfFiles = targetFolder.listFiles();
        // not a directory or not readable
        if (listOfFiles == null) {
            return;
        }

        // The walk is depth-first: each subfolder is processed fully before the next entry, in
        // whatever order listFiles returns.
        for (int cntFile = 0; cntFile < listOfFiles.length; cntFile++) {
            File curr = listOfFiles[cntFile];
            String currPathName = curr.getAbsolutePath();

            if (curr.isDirectory()) {
                convertFolder(curr, targetEncoding, targetExtensions);
            } else {
                boolean extEquals = false;
                // A name matches when, lower-cased, it ends with a dot plus any lower-cased
                // extension, so "txt" matches "a.TXT" but not "atxt".
                for (String currTargetExt : targetExtensions) {
                    if (listOfFiles[cntFile].getName().toLowerCase()
                            .endsWith("." + currTargetExt.toLowerCase())) {
                        extEquals = true;// do decode
                    }
                }

                if (extEquals) {// do decode

                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(currPathName);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        continue;// cannot be opened, go on with the next file
                    }

                    byte[] buf = new byte[4096];
                    UniversalDetector detector = new UniversalDetector(null);

                    int nread;
                    try {
                        // Sampling stops at end of file or as soon as the detector is done, so
                        // large files are often not read in full; a read error keeps whatever was
                        // fed so far.
                        while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
                            detector.handleData(buf, 0, nread);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // dataEnd makes the detector settle on its best guess, and getDetectedCharset
                    // is null when nothing was recognized.
                    detector.dataEnd();

                    String encoding = detector.getDetectedCharset();
                    detector.reset();
                    if (encoding != null) {

                        // The detected name is compared with the target as an exact string, and
                        // files that already match are left untouched.
                        if (!targetEncoding.equals(encoding)) {
                            System.out.println(curr.getAbsolutePath() + " decoded OK");
                            try (RandomAccessFile inraf = new RandomAccessFile(curr, "rw")) {

                                FileChannel finc = inraf.getChannel();
                                // The whole file is mapped with its length cast to int, and
                                // decoding the mapped buffer does not move the channel position.
                                MappedByteBuffer inmbb = finc.map(FileChannel.MapMode.READ_WRITE,
                                        0, (int) curr.length());

                                // The bytes are decoded with the detected charset and the
                                // resulting chars are encoded with the target charset into a new
                                // buffer.
                                CharBuffer cb = Charset.forName(encoding).decode(inmbb);
                                ByteBuffer outbb = Charset.forName(targetEncoding).encode(cb);

                                // Nothing was read through the channel, so its position is still 0:
                                // the re-encoded bytes overwrite the file from the start, and the
                                // file is cut where they end, so no old bytes are left behind.
                                finc.write(outbb);
                                finc.truncate(finc.position());
                                finc.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else
                            System.out.println(curr.getAbsolutePath() + " encoding is equals. File not decoded!");
                    } else
                        System.out.println(curr.getAbsolutePath() + " encoding not found!");
                }
            }
        }
    }

}
