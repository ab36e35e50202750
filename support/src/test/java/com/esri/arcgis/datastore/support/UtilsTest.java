/*
 * Covers the Utils helpers for paths, file reading and writing, class-path resources and class
 * loaders, using a temporary folder that is removed after each test.
 */
package com.esri.arcgis.datastore.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void pathsFilesResourcesAndClassLoaders() throws Exception {
		assertEquals("/data/a.txt", Utils.getFullPath("/data", "a.txt"));
		// A trailing slash on the folder is not doubled.
		assertEquals("/data/a.txt", Utils.getFullPath("/data/", "a.txt"));
		assertEquals("a/b", Utils.asUnixPath("a\\b"));

		String file = new File(folder.getRoot(), "a.txt").getPath();
		// The non-ASCII character checks that writing and reading use the same charset.
		Utils.writeStringToFile(file, "first \u00e9", false);
		// Writing to an existing file without the overwrite flag throws and leaves the first
		// content in place.
		assertThrows(Exception.class, () -> Utils.writeStringToFile(file, "second", false));
		assertEquals("first \u00e9", Utils.readFileAsString(file));
		// With both extra flags true, the existing content is replaced.
		Utils.writeStringToFile(file, "second", true, true);
		assertEquals("second", Utils.readFileAsString(file));

		// The resource path has no leading slash because it is resolved by the class loader.
		assertTrue(Utils.getFileResourceAsString(Utils.class, "com/esri/arcgis/datastore/support/ignite/templates/cachestorelogger.xml")
				.contains("<RollingFile"));
		// A missing resource fails with a RuntimeException rather than returning null.
		assertThrows(RuntimeException.class, () -> Utils.getFileResourceAsString(Utils.class, "missing.xml"));

		assertEquals(folder.getRoot().toURI().toURL(),
				((URLClassLoader) Utils.getClassLoaderFromURL(folder.getRoot().toURI().toString())).getURLs()[0]);
		// Naming a class returns the loader that defined it.
		assertSame(Utils.class.getClassLoader(), Utils.getClassLoaderFromClassName(Utils.class.getName()));
	}
}
