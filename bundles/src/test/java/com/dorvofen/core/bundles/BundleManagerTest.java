/*
 * Tests a bundle manager that installs zips into bundles/<type> under a temporary root. The zip
 * helper builds archives in memory with zip4j, optionally encrypted and optionally carrying a
 * manifest.json that maps each entry path to the SHA-1 of its UTF-8 content. The Manager subclass
 * stubs every lookup and records each saveBundle type, so the tests see which installs were saved.
 * The tests expect add to return the type on success and the empty string on failure, and the temp
 * directory under the root to be empty after every call.
 */
package com.dorvofen.core.bundles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleManagerTest {

	/**
	 * Each test gets a fresh root, so bundles and temp start absent and nothing leaks between
	 * tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A module's bundle manager that records what it saves. */
	static class Manager extends BundleManager<Bundle> {
		/**
		 * Types are appended in call order, so two installs of maps then locked give "[maps,
		 * locked]".
		 */
		final List<String> saved = new ArrayList<String>();

		Manager(String root) {
			super(root);
		}

		/**
		 * The lookups and delete are stubs; only add and saveBundle matter to these tests.
		 */
		@Override public Collection<Bundle> getBundles() { return null; }
		@Override public Bundle getBundle(String type) { return null; }
		@Override protected Bundle getBundle(String bundleId, String filePath) { return null; }
		@Override public void deleteBundle(String type) { }
		@Override protected void saveBundle(String type) { saved.add(type); }
	}

	private static String sha1(String content) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(content.getBytes(StandardCharsets.UTF_8))) {
			// %02x gives two lowercase hex digits per byte, a byte of -1 becoming "ff", so the
			// hash is 40 characters long.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** Zips the files, with a manifest of their SHA-1s unless manifest is false. */
	private File zip(String password, boolean manifest, Map<String, String> files) throws Exception {
		// The copy keeps insertion order and leaves the caller's map untouched; the manifest goes
		// in last and is not listed in itself.
		Map<String, String> entries = new LinkedHashMap<String, String>(files);
		if (manifest) {
			StringBuilder json = new StringBuilder("{");
			for (Map.Entry<String, String> file : files.entrySet()) {
				// Once "{" is written the length exceeds 1, so only entries after the first get a
				// leading comma, giving {"a.txt":"…","dir/b.txt":"…"}.
				json.append(json.length() > 1 ? "," : "").append('"').append(file.getKey()).append("\":\"").append(sha1(file.getValue())).append('"');
			}
			entries.put("manifest.json", json.append("}").toString());
		}
		// The time in the name keeps successive zips in one test in separate files.
		File zip = new File(folder.getRoot(), "b" + System.nanoTime() + ".zip");
		ZipFile zipFile = new ZipFile(zip);
		for (Map.Entry<String, String> entry : entries.entrySet()) {
			ZipParameters parameters = new ZipParameters();
			// External-stream mode lets zip4j add bytes from memory, taking the entry name from
			// setFileNameInZip.
			parameters.setSourceExternalStream(true);
			parameters.setFileNameInZip(entry.getKey());
			if (password != null) {
				parameters.setEncryptFiles(true);
				// Standard zip encryption marks the archive as encrypted, which is what
				// ZipExtractorZip4J checks before applying a password.
				parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
				parameters.setPassword(password);
			}
			zipFile.addStream(new ByteArrayInputStream(entry.getValue().getBytes(StandardCharsets.UTF_8)), parameters);
		}
		return zip;
	}

	private static Map<String, String> files(String... pathsAndContents) {
		Map<String, String> files = new LinkedHashMap<String, String>();
		// Arguments are read as path, content pairs; an odd count throws at the last index.
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			files.put(pathsAndContents[i], pathsAndContents[i + 1]);
		}
		return files;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static boolean isEmpty(File dir) {
		String[] names = dir.list();
		// A directory that was never created lists as null and counts as empty.
		return names == null || names.length == 0;
	}

	@Test
	public void aCheckedZipIsInstalled() throws Exception {
		Manager manager = new Manager(folder.getRoot().getPath());
		File zip = zip(null, true, files("a.txt", "alpha", "dir/b.txt", "beta"));
		assertEquals("maps", manager.add("maps", zip, null, false));

		File bundle = new File(folder.getRoot(), "bundles/maps");
		assertEquals("alpha", read(new File(bundle, "a.txt")));
		assertEquals("beta", read(new File(bundle, "dir/b.txt")));
		assertFalse(new File(bundle, "manifest.json").exists());
		assertTrue(isEmpty(new File(folder.getRoot(), "temp")));

		File locked = zip("secret", true, files("c.txt", "gamma"));
		assertEquals("locked", manager.add("locked", locked, "secret", false));
		assertEquals("gamma", read(new File(folder.getRoot(), "bundles/locked/c.txt")));
		assertEquals("[maps, locked]", manager.saved.toString());
	}

	@Test
	public void badZipsAreRefused() throws Exception {
		Manager manager = new Manager(folder.getRoot().getPath());
		Map<String, File> bad = new LinkedHashMap<String, File>();
		// The manifest is added as a plain file holding the hash of "other", so the check of
		// a.txt's content must fail.
		File tampered = zip(null, false, files("a.txt", "alpha", "manifest.json", "{\"a.txt\":\"" + sha1("other") + "\"}"));
		bad.put("wrong SHA-1", tampered);
		bad.put("no manifest", zip(null, false, files("a.txt", "alpha")));
		bad.put("wrong password", zip("secret", true, files("a.txt", "alpha")));
		// The entry path climbs out of the destination; the check at the end confirms nothing
		// landed in the root.
		bad.put("outside the destination", zip(null, true, files("../evil.txt", "evil")));
		File notZip = folder.newFile("not.zip");
		Files.write(notZip.toPath(), "plain text".getBytes(StandardCharsets.UTF_8));
		bad.put("not a zip", notZip);

		for (Map.Entry<String, File> zip : bad.entrySet()) {
			// The key labels the failing case; every case gets the same password, which is wrong
			// for the encrypted zip.
			assertEquals(zip.getKey(), "", manager.add("x", zip.getValue(), "guess", false));
			assertTrue(zip.getKey(), isEmpty(new File(folder.getRoot(), "temp")));
		}
		// A missing password reaches zip4j as an empty one and must be refused too.
		assertEquals("no password", "", manager.add("x", bad.get("wrong password"), null, false));
		assertTrue(isEmpty(new File(folder.getRoot(), "temp")));
		assertTrue(manager.saved.isEmpty());
		assertFalse(new File(folder.getRoot(), "evil.txt").exists());
		assertFalse(new File(folder.getRoot(), "bundles/x").exists());
	}

	@Test
	public void forceReplacesAnExistingBundle() throws Exception {
		Manager manager = new Manager(folder.getRoot().getPath());
		manager.add("maps", zip(null, true, files("old.txt", "old")), null, false);
		// Without force the second zip is merged in, so old.txt survives beside new.txt.
		manager.add("maps", zip(null, true, files("new.txt", "new")), null, false);
		File bundle = new File(folder.getRoot(), "bundles/maps");
		assertTrue(new File(bundle, "old.txt").exists());
		assertTrue(new File(bundle, "new.txt").exists());

		manager.add("maps", zip(null, true, files("newer.txt", "newer")), null, true);
		// With force the earlier contents are gone and only the newest zip's single file remains.
		assertEquals("[newer.txt]", java.util.Arrays.toString(bundle.list()));
	}
}
