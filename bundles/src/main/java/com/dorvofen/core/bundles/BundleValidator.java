package com.dorvofen.core.bundles;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okio.BufferedSource;
import okio.Okio;

/**
 * Checks an extracted bundle against its manifest.json, a JSON object mapping file paths to SHA-1
 * values.
 */
final class BundleValidator {

  private static final String MANIFEST_FILENAME = "manifest.json";

  public static boolean validate(File bundle){
    BufferedSource source = null;
    Map<String, String> values = null;
    File manifest = new File(bundle, MANIFEST_FILENAME);
    //parse the JSON
    Moshi moshi = new Moshi.Builder().build();

    try {
      InputStream in = new FileInputStream(manifest);
      source = Okio.buffer(Okio.source(in));
      //convert the JSON
      JsonAdapter<Map> adapter = moshi.adapter(Map.class);
      values = adapter.fromJson(source);
    } catch (FileNotFoundException e)  {
      // A bundle without a manifest is rejected.
      return false;
    } catch (IOException e) {
      return false;
    } finally {
      // Closing the buffered source also closes the file stream. A close error is ignored because
      // the values were already read.
      try {
        if (source != null) {
          source.close();
        }
      } catch (IOException e) {
        // no problem.
      }
    }

    // for each file in the list, make sure it matches its SHA-1
    for (Map.Entry<String, String> entry : values.entrySet()) {
      // Keys are paths relative to the bundle directory. The first mismatch returns false and
      // keeps the manifest.
      File file = new File(bundle, entry.getKey());
      if (! BundleUtils.testSHA1(entry.getValue(), file)){
        return false;
      }
    }

    // clean up the manifest file before copying
    manifest.delete();

    // return without error
    return true;
  }
}
