/*
 * Stand-in for an outside class that no registry serves: reads class-path resources.
 */
package com.esri.arcgis.discovery.util;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileUtil {

	/**
	 * The resource at a class-path path given without a leading slash.
	 */
	public static InputStream getFileResourceAsStream(Class c, String path) throws FileNotFoundException {
		InputStream is = c.getClassLoader().getResourceAsStream(path);
		if (is == null) {
			throw new FileNotFoundException("Resource not found: " + path);
		}
		return is;
	}
}
