/*
 * Installs bundles under a root directory: add extracts a zip into a temp folder, checks the files
 * against their manifest, then moves them into a folder named by the bundle id and calls
 * saveBundle. Subclasses supply lookup, deletion and saving. Each add wipes and reuses the same
 * temp folder.
 */
package com.dorvofen.core.bundles;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import net.lingala.zip4j.exception.ZipException;

public abstract class BundleManager<T extends Bundle> {

  protected static final String TAG = BundleManager.class.getSimpleName();

  protected static final String BUNDLES = "bundles";
  protected static final String TEMP = "temp";

  private final File mBaseDir;
  private final File mTempDir;

  protected File getBaseDir() {
    return mBaseDir;
  }

  protected File getTempDir() {
    return mTempDir;
  }

  /**
   * Both folders sit side by side under rootDir, and neither is created here.
   */
  public BundleManager(String rootDir) {
    mBaseDir = new File(rootDir, BUNDLES);
    mTempDir = new File(rootDir, TEMP);
  }

  // --------------------- Bundle Actions -------------------

  public abstract Collection<T> getBundles();

  public abstract T getBundle(String type);

  protected abstract T getBundle(String bundleId, String filePath);

  public abstract void deleteBundle(String type);

  protected abstract void saveBundle(String type);

  //--------------------- Bundle Adding -------------------

  protected String add(String bundleId, File source, String password, boolean force) {
    //make sure we can extract the file
    if (!extractBundle(source, password)) {
      // An empty string reports failure to the caller. The temp folder was already cleared during
      // extraction.
      return "";
    }

    //validate the files
    if (!BundleValidator.validate(getTempDir())) {
      // The validator deletes the manifest only on success. On failure the temp folder is wiped so
      // no partial bundle stays behind.
      cleanup(getTempDir());
      return "";
    }

    //make sure the directory exists
    File dest = new File(mBaseDir, bundleId);
    // With force, an existing folder is deleted and not recreated here. Otherwise mkdirs leaves an
    // existing folder and its files in place.
    if (dest.exists() && force) {
      deleteRecursive(dest);
    } else {
      dest.mkdirs();
    }

    //copy the files over
    try {
      BundleUtils.moveDirectoryRecursive(getTempDir(), dest);
    } catch (IOException e) {
      cleanup(getTempDir());
      return "";
    }

    //all done -  let's save
    saveBundle(bundleId);

    // Returns the caller's id, so any non-empty result means success.
    return bundleId;
  }

  private boolean extractBundle(File source, String password) {
    //delete the temp dir and recreate it
    BundleUtils.deleteRecursive(mTempDir);
    // Recreated empty so that validation sees only this archive's files.
    mTempDir.mkdirs();

    try {
      ZipExtractorZip4J.extractZip4J(source.getPath(), password, getTempDir().getPath());
      return true;
    } catch (IOException | ZipException e) {
      // Clearing the temp folder removes a half-extracted archive. The cause is only logged and
      // returned as false.
      cleanup(getTempDir());
      Log.e(TAG, e.getLocalizedMessage());
      return false;
    }

  }

  /**
   * Deletes children before their parent because File.delete fails on a non-empty directory.
   * Delete results are ignored.
   */
  private void deleteRecursive(File fileOrDirectory) {
    if (fileOrDirectory.isDirectory()) {
      for (File child : fileOrDirectory.listFiles()) {
        deleteRecursive(child);
      }
    }
    fileOrDirectory.delete();
  }

  protected void cleanup(File dest) {
    BundleUtils.deleteRecursive(dest);
  }
}
