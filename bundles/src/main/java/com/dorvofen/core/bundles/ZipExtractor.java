package com.dorvofen.core.bundles;

import com.alutam.ziputils.ZipDecryptInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Unpacks zip streams, plain or password protected, into a destination directory.
 */
final class ZipExtractor {

  /**
   * Bytes copied per read of an entry.
   */
  public static final int BUFFER_SIZE = 1024;

  public static void extractEncrypt(InputStream encryptedSrc, String password, File dest) throws IOException {
    BufferedSource in = Okio.buffer(Okio.source(encryptedSrc));
    // The password stream decrypts the raw bytes, so ZipInputStream sees a plain archive.
    ZipDecryptInputStream decryptFile = new ZipDecryptInputStream(in.inputStream(), password);
    ZipInputStream zis = new ZipInputStream(decryptFile);
    try {
      writeToFile(zis, dest);
    } finally {
      zis.close();
    }
  }

  public static void extract(InputStream src, File dest) throws IOException {
    BufferedSource in = Okio.buffer(Okio.source(src));
    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in.inputStream()));
    try {
      writeToFile(zis, dest);
    } finally {
      zis.close();
    }
  }

  /**
   * Write the zip file to disk
   *
   * @param zis the zip stream to read the entries from
   * @param dest the directory the entries are written to
   * @throws IOException if reading or writing fails
   */
  private static void writeToFile(ZipInputStream zis, File dest) throws IOException {

    //set up some variables.  These are used in the saving loop
    byte[] buffer = new byte[BUFFER_SIZE];
    ZipEntry ze;

    //make sure that the destination directory exists
    if (!dest.exists()) {
      dest.mkdirs();
    }

    //save all the files from the zip
    while ((ze = zis.getNextEntry()) != null) {

      String filename = ze.getName();

      //see if this is a directory.  If so, create the directory
      if (ze.isDirectory()) {
        File dirFile = new File(dest + File.separator + filename);
        // Checked before mkdirs so a name with ".." or an absolute path cannot create directories
        // outside dest.
        ensureInside(dest, dirFile);
        dirFile.mkdirs();
        continue;
      }

      //we must have gotten a file. Let's save it!
      File out = new File(dest + File.separator + filename);
      // Checked before the sink is opened, because opening it creates or truncates the file.
      ensureInside(dest, out);
      // Archives often hold no entry for a file's folders, so they are made here.
      out.getParentFile().mkdirs();
      BufferedSink sink = Okio.buffer(Okio.sink(out));

      //write all the bytes to disk
      int count;
      try {
        // -1 marks the end of the current entry, not of the archive.
        while ((count = zis.read(buffer)) != -1) {
          sink.write(buffer, 0, count);
        }
      } finally {
        //close the sink
        sink.close();
      }
      zis.closeEntry();
    }

    //close the zip file
    zis.close();
  }

  // rejects zip entries whose path would resolve outside the destination directory
  private static void ensureInside(File dest, File target) throws IOException {
    // The trailing separator stops sibling prefixes matching: dest /data/b gives "/data/b/", so
    // /data/b2/x is rejected.
    String destPath = dest.getCanonicalPath() + File.separator;
    // Canonical paths resolve ".." and symlinks before the comparison.
    if (!target.getCanonicalPath().startsWith(destPath)) {
      throw new IOException("Zip entry is outside of the target directory");
    }
  }
}
