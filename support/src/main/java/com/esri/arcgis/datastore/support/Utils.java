/*
 * Static helpers for path strings, UTF-8 text file reading and writing, loading classpath
 * resources as text, and getting class loaders. The Ignite configuration classes save and load
 * their JSON settings through writeStringToFile and readFileAsString.
 */
package com.esri.arcgis.datastore.support;

import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class Utils {

	
	/**
	 * File normalises the path to the platform form, dropping duplicate and trailing separators.
	 */
	public static String asFilePath(String path) {
		File file = new File(path);
		return file.getPath();
	}
	
	/**
	 * The regex "\\\\" matches one backslash, so "C:\data\x.json" becomes "C:/data/x.json".
	 */
	public static String asUnixPath(String path) {
		return path.replaceAll("\\\\", "/");
	}
	
	/**
	 * asFilePath strips any trailing separator, and the separator is then added back once, so on
	 * Unix "data/" or "data" with "x.json" both give "data/x.json".
	 */
	public static String getFullPath(String fileFolder, String fileName) {
		// make sure the fileFolder conform the current OS file separator
		fileFolder = Utils.asFilePath(fileFolder);
    	if (!fileFolder.endsWith(File.separator))
    		fileFolder += File.separator;
    	return fileFolder + fileName;
	}
	
	public static String readFileAsString(String pathToFile) throws Exception {
		FileInputStream fIn = null;
		BufferedReader bufferedReader = null;

		try {
			fIn = new FileInputStream(pathToFile);
			bufferedReader = new BufferedReader(new InputStreamReader(fIn, Charset.forName("UTF-8")));

			StringBuilder strBuilder = new StringBuilder();
			char[] buffer = new char[1024];
			int read = 0;
			// Reads up to 1024 decoded chars per pass until -1 marks end of file.
			while ((read = bufferedReader.read(buffer, 0, 1024)) != -1) {
				strBuilder.append(buffer, 0, read);
			}

			return strBuilder.toString();
		} finally {
			// Close failures are swallowed so they never replace the returned text or the
			// exception already thrown.
			try {
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (Exception e) {
			}

			try {
				if (fIn != null)
					fIn.close();
			} catch (Exception e) {
			}
		}
	}
	
	public static void writeStringToFile(String pathToFile, String data, boolean bOverwrite) throws Exception {
		writeStringToFile(pathToFile, data, bOverwrite, false);
	}

	/**
	 * With sync true the bytes are forced to the storage device before returning, so a saved file
	 * survives a crash right after the call.
	 */
	public static void writeStringToFile(String pathToFile, String data, boolean bOverwrite, boolean sync) throws Exception {
		File file = new File(pathToFile);

		// Refuses to replace an existing file unless bOverwrite is set; otherwise FileOutputStream
		// truncates it.
		if (!bOverwrite && file.exists())
			throw new Exception("File already exists.");

		FileOutputStream fOut = null;
		BufferedWriter bufferedWriter = null;

		try {
			fOut = new FileOutputStream(file);
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(fOut, Charset.forName("UTF-8")));

			bufferedWriter.write(data);
			// Flushing first moves the buffered chars into fOut, so the sync below covers all of
			// data.
			bufferedWriter.flush();

			if (sync) {
				fOut.getFD().sync();
			}
		} finally {
			try {
				if (bufferedWriter != null)
					bufferedWriter.close();
			} catch (Exception e) {
			}

			try {
				if (fOut != null)
					fOut.close();
			} catch (Exception e) {
			}
		}
	}
	
	
	public static String getFileResourceAsString(Class c, String resource) {
		InputStream is = null;
		try {
			is = FileUtil.getFileResourceAsStream(c, resource);
			String stringContents = StreamUtil.readStringFromStream(is);

			return stringContents;
		} catch (Exception e) {
			// Checked read failures are rethrown unchecked, so callers need no throws clause; the
			// stream is still closed quietly.
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	public static ClassLoader getClassLoaderFromURL(final String libURL) throws MalformedURLException {
		URL[] classLoaderUrls = { new URL(libURL) };
		// The loader searches only this one URL after its default parent.
		URLClassLoader urlClassLoader = new URLClassLoader(classLoaderUrls);
		return urlClassLoader;
	}
	

	public static ClassLoader getClassLoaderFromClassName(final String className) throws ClassNotFoundException {
		// Gives the loader that defined className, which Java reports as null for classes loaded
		// by the bootstrap loader.
		final Class<?> customizedClass = Class.forName(className);
		return customizedClass.getClassLoader();	
	}
}
