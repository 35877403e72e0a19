package com.dorvofen.core.bundles;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers for installing bundles.
 */
final class BundleUtils {

  private BundleUtils() {
  }

  /**
   * Deletes a file, or a directory with everything in it.
   */
  static void deleteRecursive(File fileOrDirectory) {
    File[] children = fileOrDirectory.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteRecursive(child);
      }
    }
    fileOrDirectory.delete();
  }

  /**
   * Moves everything in source into dest, creating dest and its subdirectories as needed and
   * replacing files of the same name. Source itself stays, empty.
   */
  static void moveDirectoryRecursive(File source, File dest) throws IOException {
    if (!dest.isDirectory() && !dest.mkdirs()) {
      throw new IOException("Cannot create " + dest);
    }
    File[] children = source.listFiles();
    if (children == null) {
      throw new IOException("Cannot list " + source);
    }
    for (File child : children) {
      File target = new File(dest, child.getName());
      if (child.isDirectory()) {
        moveDirectoryRecursive(child, target);
        child.delete();
      } else {
        if (target.exists()) {
          deleteRecursive(target);
        }
        if (!child.renameTo(target)) {
          throw new IOException("Cannot move " + child + " to " + target);
        }
      }
    }
  }

  /**
   * Whether the file's SHA-1 is the given hex digest (either case).
   */
  static boolean testSHA1(String sha1Hex, File file) {
    if (sha1Hex == null || !file.isFile()) {
      return false;
    }
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      InputStream in = new FileInputStream(file);
      try {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          digest.update(buffer, 0, count);
        }
      } finally {
        in.close();
      }
      StringBuilder hex = new StringBuilder();
      for (byte b : digest.digest()) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString().equalsIgnoreCase(sha1Hex);
    } catch (IOException e) {
      return false;
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
