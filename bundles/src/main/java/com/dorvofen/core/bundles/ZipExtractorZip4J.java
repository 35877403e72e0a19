package com.dorvofen.core.bundles;

import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Extracts plain and password-protected zip files with zip4j.
 */
final class ZipExtractorZip4J {

  private ZipExtractorZip4J() {
  }

  /**
   * Extracts every entry of the zip into destPath. zip4j refuses an entry whose path would leave
   * destPath.
   *
   * @param password used only when the zip is encrypted; a missing one is refused as a wrong one
   * @throws ZipException when the file isn't a zip, the password is wrong or an entry is refused
   */
  static void extractZip4J(String sourcePath, String password, String destPath) throws IOException, ZipException {
    ZipFile zipFile = new ZipFile(sourcePath);
    if (zipFile.isEncrypted()) {
      zipFile.setPassword(password == null ? new char[0] : password.toCharArray());
    }
    zipFile.extractAll(destPath);
  }
}
