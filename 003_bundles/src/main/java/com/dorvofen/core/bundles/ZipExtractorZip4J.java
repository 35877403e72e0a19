package com.dorvofen.core.bundles;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * Extracts plain and password-protected zip files with zip4j.
 */
final class ZipExtractorZip4J {

  private ZipExtractorZip4J() {
  }

  /**
   * Extracts every entry of the zip into destPath.
   *
   * @param password used only when the zip is encrypted
   * @throws IOException when an entry's path would leave destPath
   * @throws ZipException when the file isn't a zip or the password is wrong
   */
  static void extractZip4J(String sourcePath, String password, String destPath) throws IOException, ZipException {
    ZipFile zipFile = new ZipFile(sourcePath);
    if (!zipFile.isValidZipFile()) {
      throw new ZipException("Not a zip file: " + sourcePath);
    }
    if (zipFile.isEncrypted()) {
      zipFile.setPassword(password == null ? "" : password);
    }
    String destCanonical = new File(destPath).getCanonicalPath() + File.separator;
    for (Object header : (List<?>) zipFile.getFileHeaders()) {
      String name = ((FileHeader) header).getFileName();
      if (!new File(destPath, name).getCanonicalPath().startsWith(destCanonical)) {
        throw new IOException("Zip entry is outside of the target directory: " + name);
      }
    }
    zipFile.extractAll(destPath);
  }
}
