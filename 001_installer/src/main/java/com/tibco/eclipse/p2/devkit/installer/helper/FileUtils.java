/*
 * Static helpers for the installer: copying classpath resources, files and directory trees,
 * unzipping archives, deleting trees, reading simple properties files and substituting %NAME%
 * placeholders. The substituting copies stream the source line by line through resolveVariable or
 * resolveVariables. They write each result with println, so output uses the platform line
 * separator.
 */
package com.tibco.eclipse.p2.devkit.installer.helper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class FileUtils {
	/**
	 * Copies a classpath resource byte for byte in 4096-byte chunks; the target is created or
	 * truncated before the resource is opened.
	 */
	public static void copyResource(String sourceName, Path targetPath) throws IOException {
		try (FileOutputStream out = new FileOutputStream(targetPath.toFile());
				InputStream is = FileUtils.class.getClassLoader().getResourceAsStream(sourceName);) {

			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		}
	}

	/**
	 * Every match of pattern in each line is replaced by the literal var; a last line without a
	 * terminator still gains one.
	 */
	public static void copyResourceAndSubstitute(String sourceName, Path targetPath, String pattern, String var)
			throws IOException {
		try (PrintWriter writer = new PrintWriter(targetPath.toFile());
				BufferedReader br = new BufferedReader(
						new InputStreamReader(FileUtils.class.getClassLoader().getResourceAsStream(sourceName)));) {

			for (String line; (line = br.readLine()) != null;) {
				String newline = resolveVariable(line, pattern, var);
				writer.println(newline);
			}

			writer.flush();
		}
	}

	/**
	 * Like the map variant below, but reads sourceName as a file path in the platform default
	 * charset.
	 */
	public static void copyFileAndSubstitute(String sourceName, Path targetPath, Map patternValuePairs)
			throws IOException {
		try (PrintWriter writer = new PrintWriter(targetPath.toFile());
				BufferedReader br = new BufferedReader(new FileReader(sourceName));) {

			for (String line, newline = null; (line = br.readLine()) != null;) {
				newline = resolveVariables(line, patternValuePairs);
				writer.println(newline);
			}

			writer.flush();
		}
	}

	/**
	 * Each line is trimmed, blank and # lines are skipped, and the rest is split at the first '='.
	 * So "k=a=b" gives key "k" and value "a=b", while "a = b" keeps key "a " and value " b". Lines
	 * without '=' are dropped, and a repeated key keeps its last value.
	 */
	public static Map<String, String> parsePropertiesFile(Path filePath) throws IOException {
		Scanner scanner = null;
		Map<String, String> pairs = new HashMap<String, String>();
		try {
			scanner = new Scanner(filePath);
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine().trim();
				if (line.startsWith("#") || line.equals(""))
					continue;

				int i = line.indexOf("=");
				if (i != -1) {
					pairs.put(line.substring(0, i), line.substring(i + 1));
				}
			}
			return pairs;
		} finally {
			if (scanner != null)
				scanner.close();
		}

	}

	public static void copyResourceAndSubstitute(String sourceName, Path targetPath, Map patternValuePairs)
			throws IOException {

		try (PrintWriter writer = new PrintWriter(targetPath.toFile());
				BufferedReader br = new BufferedReader(
						new InputStreamReader(FileUtils.class.getClassLoader().getResourceAsStream(sourceName)));) {

			for (String line, newline = null; (line = br.readLine()) != null;) {
				newline = resolveVariables(line, patternValuePairs);
				writer.println(newline);
			}

			writer.flush();
		}

	}

	/**
	 * Copies a regular file into targetFolder under its own name, creating the folders and
	 * overwriting any existing file; a missing source or a directory throws
	 * IllegalArgumentException.
	 */
	public static void copyFile(File src, File targetFolder) throws Exception {
		if (!src.exists() || src.isDirectory())
			throw new IllegalArgumentException("src");

		targetFolder.mkdirs();

		try (FileChannel inChannel = new FileInputStream(src).getChannel();
				FileChannel outChannel = new FileOutputStream(new File(targetFolder, src.getName())).getChannel()) {
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
	}

	/**
	 * Writes to the exact targetFile path, whose parent must already exist.
	 */
	public static void copyFileAs(File src, File targetFile) throws Exception {
		if (!src.exists() || src.isDirectory())
			throw new IllegalArgumentException("src");

		try (FileChannel inChannel = new FileInputStream(src).getChannel();
				FileChannel outChannel = new FileOutputStream(targetFile).getChannel()) {
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
	}

	/**
	 * Copies src itself, not only its contents: copyDir(/a/plug, /b) yields /b/plug with the same
	 * tree.
	 */
	public static void copyDir(File src, File targetFolder) throws Exception {
		if (!src.exists() || !src.isDirectory())
			throw new IllegalArgumentException("src");

		targetFolder.mkdirs();

		File targetDir = new File(targetFolder, src.getName());
		targetDir.mkdir();

		File[] files = src.listFiles();
		if (files == null)
			return;

		for (File f : files) {
			if (f.isDirectory())
				copyDir(f, targetDir);
			else
				copyFile(f, targetDir);
		}
	}

	/**
	 * Extracts each entry under installfolder after entryFile checks its name. Directory entries
	 * write nothing, and the caller's stream is closed in finally, even on failure.
	 */
	public static void unzip(File installfolder, ZipInputStream zipin) throws IOException {
		try {
			byte[] buf = new byte[1024];
			ZipEntry zipe = null;
			while ((zipe = zipin.getNextEntry()) != null) {
				File outfile = entryFile(installfolder, zipe.getName());

				outfile.getParentFile().mkdirs();

				if (zipe.isDirectory())
					continue;

				try (FileOutputStream fos = new FileOutputStream(outfile)) {
					int l;
					while ((l = zipin.read(buf)) != -1)
						fos.write(buf, 0, l);

					fos.flush();
				}
				zipin.closeEntry();
			}
		} finally {
			zipin.close();
		}
	}

	public static void unzip(File installfolder, URL url) throws Exception {
		// Spaces become %20 because toURI rejects raw spaces, e.g. "file:/C:/my dir/a.zip" becomes
		// "file:/C:/my%20dir/a.zip".
		String encodedURL = url.toString().replace(" ", "%20");
		try (ZipFile zf = new ZipFile(new File(new URL(encodedURL).toURI()))) {
			byte[] buf = new byte[1024];
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry zipe = entries.nextElement();
				File outfile = entryFile(installfolder, zipe.getName());

				outfile.getParentFile().mkdirs();

				if (zipe.isDirectory()) {
					// Unlike the stream variant, directory entries are created as folders, so
					// empty folders survive.
					outfile.mkdirs();
					continue;
				}

				try (FileOutputStream fos = new FileOutputStream(outfile);
						BufferedInputStream bis = new BufferedInputStream(zf.getInputStream(zipe))) {
					int l;
					while ((l = bis.read(buf)) != -1)
						fos.write(buf, 0, l);

					fos.flush();
				}
			}
		}
	}

	/**
	 * After normalizing, absolute, rooted or ..-leading names throw IOException: "a/../b" becomes
	 * "b" and passes, while "a/../../x" becomes "../x" and fails. The returned File is built from
	 * the raw name.
	 */
	private static File entryFile(File installfolder, String name) throws IOException {
		Path entry = Paths.get(name).normalize();
		if (entry.isAbsolute() || entry.getRoot() != null || entry.startsWith(".."))
			throw new IOException("Zip entry outside of target folder: " + name);
		return new File(installfolder, name);
	}

	/**
	 * Deletes depth first, and contentOnly true keeps the folder itself. A null, missing or
	 * non-directory folder throws IllegalArgumentException.
	 */
	public static void deleteFolder(File folder, boolean contentOnly) throws Exception {
		if (folder == null || !folder.isDirectory() || !folder.exists())
			throw new IllegalArgumentException("folder");

		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory())
					deleteFolder(f, false);
				else
					f.delete();
			}
		}

		if (!contentOnly)
			folder.delete();
	}

	/**
	 * Creates only the last path element, so a missing parent throws NoSuchFileException; any
	 * existing entry at path, file or folder, just returns path.
	 */
	public static Path createDirectoryIfNotExists(Path path) throws IOException {
		Path p = null;
		try {
			p = Files.createDirectory(path);
		} catch (FileAlreadyExistsException e) {
			return path;
		}
		return p;

	}

	/**
	 * Each %NAME% becomes system property NAME, else environment variable NAME, else empty. The
	 * lazy match pairs percent signs left to right, so "%A%-%B%" makes two lookups.
	 */
	public static String resolveVariables(String raw) {
		String patternPart = "\\%(.+?)\\%";
		Pattern p = Pattern.compile(patternPart);
		Matcher m = p.matcher(raw);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String var = m.group(1);
			String val = System.getProperty(var);
			if (val == null)
				val = System.getenv(var);
			if (val == null)
				val = "";
			// Appending the value after an empty replacement keeps any $ and backslash in it
			// literal, instead of having them read as group references.
			m.appendReplacement(sb, "");
			sb.append(val);
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static String resolveVariables(String raw, Map patternValuePairs) {
		String patternPart = "\\%(.+?)\\%";
		Pattern p = Pattern.compile(patternPart);
		Matcher m = p.matcher(raw);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String var = m.group(1);
			String val = (String) patternValuePairs.get(var);
			m.appendReplacement(sb, "");
			// Unknown names are written back unchanged as %NAME%.
			if (val != null)
				sb.append(val);
			else
				sb.append("%" + var + "%");
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Replaces each match of pattern with var, taken literally; for pattern \{(\w+)\}, input
	 * "a{b}c" and var "Z", the result is "aZc".
	 */
	public static String resolveVariable(String input, String pattern, String var) {
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(input);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.group(1);
			m.appendReplacement(sb, "");
			sb.append(var);
		}

		m.appendTail(sb);
		return sb.toString();
	}

}
