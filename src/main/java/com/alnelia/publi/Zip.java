/*
 * Extracts every entry of a zip file into an output directory, optionally encrypting extracted
 * HTML files with FileCrypt. Entries are streamed one by one; directory entries become folders,
 * file entries are copied to disk, and any entry that would land outside the output directory is
 * skipped. The result is false on bad arguments or any exception and true otherwise; files
 * extracted before a failure stay on disk.
 */
package com.alnelia.publi;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Zip {

    public boolean unzip(File zipfile, File output) {
        return unzip(zipfile, output, false);
    }

    public boolean unzip(File zipfile, File output, boolean crypt) {
        // The zip must be an existing regular file and the output an existing directory, otherwise
        // nothing is read and false is returned.
        if (zipfile != null && output != null && zipfile.isFile() && output.isDirectory()) {
            FileOutputStream fos = null;
            ZipInputStream zipInputStream = null;
            try {
                int buffer_size = 1024 * 512;
                InputStream inputStream = new FileInputStream(zipfile);
                zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
                // Entries resolving outside the output directory are skipped
                String outputPath = output.getCanonicalPath() + File.separator;
                ZipEntry zipEntry;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                    byte[] buf = new byte[buffer_size];
                    if (zipEntry.isDirectory()) {
                        File f = new File(output, zipEntry.getName());
                        // The trailing separator matters: with output /data/out, an entry ../x
                        // resolves to /data/x and a path /data/outside/y both fail the prefix test
                        // against /data/out/.
                        if (!f.getCanonicalPath().startsWith(outputPath)) {
                            continue;
                        }
                        if (!f.isDirectory()) {
                            f.mkdirs();
                        }
                        continue;
                    }
                    File f = new File(output, zipEntry.getName());
                    if (!f.getCanonicalPath().startsWith(outputPath)) {
                        continue;
                    }
                    // Creates missing parent folders, since directory entries may be absent or
                    // come after their files.
                    f.getParentFile().mkdirs();

                    fos = new FileOutputStream(f);
                    int read;
                    // Copies the entry in chunks of up to 512 KiB; read returns -1 at the end of
                    // the current entry, not of the whole archive.
                    while (-1 != (read = zipInputStream.read(buf))) {
                        chunk.write(buf, 0, read);
                        fos.write(chunk.toByteArray());
                        chunk.reset();
                    }
                    fos.close();
                    zipInputStream.closeEntry();
                    // An encryption failure removes the plain file and fails the extraction.
                    try {
                        // HTML files are encrypted in place when requested
                        String path = "file://" + f.getAbsolutePath();
                        String ext = MimeTypeMap.getFileExtensionFromUrl(path).toLowerCase();
                        // The extension comes from the file's own path, lowercased, so INDEX.HTML
                        // matches but .htm does not.
                        if (crypt && ext.equals("html")) {
                            File outputFile = new File(output, zipEntry.getName() + ".crypt");
                            FileCrypt.encrypt(FileCrypt.CONTENT_KEY, f, outputFile);
                            // The encrypted copy, written beside the plain file under a .crypt
                            // suffix, is renamed onto the original name.
                            outputFile.renameTo(f);
                        }
                    } catch (Exception e) {
                        f.delete();
                        throw e;
                    }
                }
                zipInputStream.close();
            } catch (Exception e) {
                // Streams are closed quietly here so a close error cannot replace the false
                // result.
                try {
                    if (fos != null) fos.close();
                } catch (Exception ignored) {
                }
                try {
                    if (zipInputStream != null) zipInputStream.close();
                } catch (Exception ignored) {
                }
                return false;
            }
            return true;
        }
        return false;
    }



}
