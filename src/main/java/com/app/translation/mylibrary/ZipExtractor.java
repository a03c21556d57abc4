/*
 * Extracts every entry of a zip file into a destination folder, creating folders as needed and
 * overwriting existing files. entryFile first checks that each entry's path stays inside the
 * destination. Any failure, checked or not, leaves unzip through sneakyThrow without a throws
 * clause.
 */
package com.app.translation.mylibrary;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    public static void unzip(String path, String dest) {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(path))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String entryName = entry.getName();
                if (entry.isDirectory()) {
                    // Directory names end with "/", which is cut off before the path check, e.g.
                    // "res/img/" becomes "res/img".
                    String dirName = entryName.substring(0, entryName.length() - 1);
                    File myDir = entryFile(dest, dirName);
                    myDir.mkdirs();
                } else {
                    Log.e("unzip",dest + File.separator + entryName);
                    File file = entryFile(dest, entryName);
                    if( ! file.exists() ){
                        Log.e("unzip", "Create the file:" + dest + File.separator + entryName);
                        // Parent folders are created here as well, so a file entry still extracts
                        // when no directory entry came before it.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }

                    try (FileOutputStream fout = new FileOutputStream(file)) {
                        byte b[] = new byte[1024];
                        int numRead;
                        // Copies in 1024-byte chunks until read returns -1, which marks the end of
                        // the current entry, not of the archive.
                        while ((numRead=zin.read(b)) != -1){
                            fout.write(b,0,numRead);
                            fout.flush();
                        }
                    }
                }

            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    private static File entryFile(String dest, String entryName) throws IOException {
        // Compares canonical paths, so ".." is resolved. For example, dest "/s/out" with entry
        // "../x" resolves to "/s/x", which lacks the "/s/out/" prefix, so extraction stops with an
        // IOException. Requiring the separator also keeps a sibling such as "/s/outer" out.
        String base = new File(dest).getCanonicalPath();
        File file = new File(dest + File.separator + entryName);
        String target = file.getCanonicalPath();
        if (!target.equals(base) && !target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Zip entry outside target directory: " + entryName);
        }
        return file;
    }

    // Rethrows any exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
