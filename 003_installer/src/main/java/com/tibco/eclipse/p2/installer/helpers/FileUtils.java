package com.tibco.eclipse.p2.installer.helpers;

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
	 * Copy resource (in jar) file to target
	 * 
	 * @param source
	 * @param target
	 * @throws IOException
	 */
	public static void copyResource(final String source, final Path target) throws IOException {
		try (FileOutputStream out = new FileOutputStream(target.toFile())) {
			// The name is resolved against the class loader root, so it takes no leading slash.
			// The target is already created or truncated by this point.
			try (InputStream is = FileUtils.class.getClassLoader().getResourceAsStream(source)) {
				final byte[] buf = new byte[4096];
				int len;
				while ((len = is.read(buf)) != -1) {
					out.write(buf , 0, len);
				}
			}
		}
	}
	
	/**
	 * Copy file from source to target and resolve variable 
	 * 
	 * @param source
	 * @param target
	 * @param patternValues is a map of variables to resolve : key refers to variable's name and values refers to variable's value
	 * @throws IOException
	 */
	public static void copyFileAndSubstitute(final String source, final Path target, Map patternValues) throws IOException {
		try (PrintWriter ps = new PrintWriter(target.toFile())) {
			// FileReader and PrintWriter use the platform default charset. println ends every line
			// with the platform line separator, whatever the source used.
			try (BufferedReader br = new BufferedReader(new FileReader(source))) {
				String s0 = null, s1 = null;
				while((s0 = br.readLine()) != null) {
					s1 = resolveVariables(s0, patternValues);
					ps.println(s1);
				}
				ps.flush();
			}
		}
	}
	
	/**
	 * Copy resource (in jar) file to target and resolve variable 
	 * 
	 * @param source
	 * @param target
	 * @param patternValues is a map of variables to resolve : key refers to variable's name and values refers to variable's value
	 * @throws IOException
	 */
	public static void copyResourceAndSubstitute(final String source, final Path target, Map patternValues) throws IOException {
		
		try (PrintWriter ps = new PrintWriter(target.toFile())) {
			// The resource is decoded with the platform default charset.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(FileUtils.class.getClassLoader().getResourceAsStream(source)))) {
				String s0 = null, s1 = null;
				while((s0 = br.readLine()) != null) {
					s1 = resolveVariables(s0, patternValues);
					ps.println(s1);
				}
				ps.flush();
			}
		}
	}
	
	/**
	 * Copy resource (in jar) file to target and resolve variable 
	 * 
	 * @param source
	 * @param target
	 * @param pattern
	 * @param value
	 * @throws IOException
	 */
	public static void copyResourceAndSubstitute(final String source, final Path target, final String pattern, final String value) throws IOException {
		try (PrintWriter ps = new PrintWriter(target.toFile())) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(FileUtils.class.getClassLoader().getResourceAsStream(source)))) {
				String s0 = null, s1 = null;
				while((s0 = br.readLine()) != null) {
					// Every match of the pattern is replaced by the value.
					s1 = resolveVariable(s0, pattern, value);
					ps.println(s1);
				}
				ps.flush();
			}
		}
	}
	
	/**
	 * Parse a Java style properties file 
	 * 
	 * @param propFilePath properties file path 
	 * @return a map of key-pairs 
	 * @throws IOException
	 */
	public static Map<String, String> parsePropertiesFile(final Path propFilePath) throws IOException {
		Scanner sc = null;
		Map<String, String> kvps = new HashMap<>();
		try {
			sc = new Scanner(propFilePath);
			String currentLine = null;
			while (sc.hasNextLine()) {
				// Only the whole line is trimmed. "a = b" gives key "a " and value " b".
				currentLine = sc.nextLine().trim();
				if (currentLine.startsWith("#") || currentLine.equals("")) {//skip comments
					continue;
				}
				// The split is at the first '=', so "a=b=c" maps a to "b=c". Lines without '=' are
				// skipped, and a later duplicate key overwrites the earlier one.
				int idx = currentLine.indexOf("=");
				if (idx != -1) {
					kvps.put(currentLine.substring(0, idx), currentLine.substring(idx+1));
				}
			}
		} finally {
			if (sc != null) {
				sc.close();
			}
		}
		return kvps;
	}
	
	public static void copyFile(final File src, final File targetFolder) throws Exception {
		if (!src.exists() || src.isDirectory()) {
			throw new IllegalArgumentException("src");
		}
		targetFolder.mkdirs();
		
		// The source file name is kept, and an existing file of that name is overwritten.
		try (final FileChannel inc = new FileInputStream(src).getChannel();
				final FileChannel outc = new FileOutputStream(new File(targetFolder, src.getName())).getChannel()) {
			inc.transferTo(0, inc.size(), outc);
		}
	}
	
	public static void copyFileAs(final File src, final File targetFile) throws Exception {
		if (!src.exists() || src.isDirectory()) {
			throw new IllegalArgumentException("src");
		}
		
		try (final FileChannel inc = new FileInputStream(src).getChannel();
				final FileChannel outc = new FileOutputStream(targetFile).getChannel()) {
			inc.transferTo(0, inc.size(), outc);
		}
	}
	
	/**
	 * src is copied as a subfolder: copyDir(/a/b, /t) produces /t/b/...
	 */
	public static void copyDir(final File src, final File targetFolder) throws Exception {
		if (!src.exists() || !src.isDirectory()) {
			throw new IllegalArgumentException("src");
		}
		targetFolder.mkdirs();
		File fd = new File(targetFolder, src.getName());
		fd.mkdir();
		final File[] files = src.listFiles();
		if (files != null) {
			for(File f: files) {
				if (f.isDirectory()) {
					FileUtils.copyDir(f, fd);
				} else {
					FileUtils.copyFile(f, fd);
				}
			}
		}
		
	}
	
	public static void unzip(File installfolder, ZipInputStream zipin) throws IOException {
		byte buf[] = new byte[1024];
		try {
			for (ZipEntry entry; (entry = zipin.getNextEntry()) != null; ) {
				File outfile = new File(installfolder, entry.getName());
				// The check runs before mkdirs, so nothing is created outside the folder.
				checkInsideFolder(installfolder, outfile);
				outfile.getParentFile().mkdirs();
				// Here an entry for an empty directory creates no folder; only parents of file
				// entries are created.
				if (entry.isDirectory()) {
					continue;
				}
				try (FileOutputStream fos = new FileOutputStream(outfile)) {
					for (int l; (l = zipin.read(buf)) != -1; ) fos.write(buf, 0, l);
					fos.flush();
				}
				zipin.closeEntry();
			}
		} finally {
			// The stream is closed even on failure, so the caller cannot read from it afterwards.
			zipin.close();
		}
	}
	
	public static void unzip(final File installfolder, final URL url) throws Exception {
		// spaces must be escaped so that the URL can be converted to a URI
		String encodedURL = url.toString().replace(" ", "%20");
		try (ZipFile zipFile = new ZipFile(new File(new URL(encodedURL).toURI()))) {
			byte buf[] = new byte[1024];

			Enumeration<? extends ZipEntry> en = zipFile.entries();
			while (en.hasMoreElements()) {
				ZipEntry entry = en.nextElement();
				File outfile = new File(installfolder, entry.getName());
				checkInsideFolder(installfolder, outfile);
				outfile.getParentFile().mkdirs();
				if (entry.isDirectory()) {
					outfile.mkdirs();
					continue;
				}
				try (FileOutputStream fos = new FileOutputStream(outfile);
						BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry))) {
					for (int l; (l = bis.read(buf)) != -1; ) fos.write(buf, 0, l);
					fos.flush();
				}
			}
		}
	}
	
	/**
	 * Reject zip entries that would be extracted outside of the target folder
	 */
	private static void checkInsideFolder(final File folder, final File file) throws IOException {
		// A null folder skips the check.
		if (folder == null) {
			return;
		}
		// Canonical paths resolve ".." and symbolic links. With folder /opt/x, the entry "../y"
		// resolves to /opt/y and is rejected. Appending the separator stops /opt/xy from passing
		// as inside /opt/x.
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(folderPath) && !filePath.startsWith(folderPath + File.separator)) {
			throw new IOException("Zip entry is outside of the target folder: " + file.getName());
		}
	}
	
	public static void deleteFolder(final File folder, boolean contentOnly) throws Exception {
		if (folder == null || !folder.isDirectory() || !folder.exists()) {
			throw new IllegalArgumentException("folder");
		}
		File[] files = folder.listFiles();
		if(files!=null) {
			for(File f: files) {
				if(f.isDirectory()) {
					// Subfolders are always removed entirely; contentOnly applies only to the top
					// folder.
					FileUtils.deleteFolder(f, false);
				} else {
					f.delete();
				}
			}
		}
		if (!contentOnly) {
			folder.delete();
		}
	}
	
	/**
	 * Create directory if it not already exists
	 * 
	 * @param folderPath
	 * @return the folder path
	 * @throws IOException
	 */
	public static Path createDirectoryIfNotExists(final Path folderPath) throws IOException {
		try {
			// Only the last path element is created, so a missing parent throws
			// NoSuchFileException. An existing plain file at the path is also returned unchanged.
			return Files.createDirectory(folderPath);
		} catch(FileAlreadyExistsException fe) {
			return folderPath;
		}
	}
	
	
	/**
	 * Replace each variable enclosed in percent signs (%name%) in a String.
	 * The variable is looked up as a java system property first, then as an operating system 
	 * environment variable. If there is no such variable found, the 
	 * variable is replaced by empty String
	 * 
	 * @param location
	 *            String in which to insert environment variables.
	 * @return the processed String (could be the same String when no match is
	 *         found).
	 */
	public static String resolveVariables(final String location) {
		// The match is non-greedy, so "%A%-%B%" yields A and B separately. A lone "%%" is left as
		// is.
		Pattern pattern = Pattern.compile("\\%(.+?)\\%");
		Matcher matcher = pattern.matcher(location);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String systemPropertyVariable = matcher.group(1);
			String systemPropertyValue = System.getProperty(systemPropertyVariable);
			if (systemPropertyValue == null) {
				systemPropertyValue = System.getenv(systemPropertyVariable);
			}
			if (systemPropertyValue == null) {
				systemPropertyValue = "";
			} 
			matcher.appendReplacement(sb, "");
			// Passing "" to appendReplacement and then appending the value puts '$' and '\' in
			// values in literally, not as group references.
			sb.append(systemPropertyValue);
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * Parse each variable in "location" and resolve the variable by the value of corresponding key in the map "patternValuePairs",
	 * if no matching pattern is found in the map "patternValuePairs", leave the variable (with its %) in "location".
	 * 
	 * @param location
	 *            String in which to insert the variable values.
	 * @param patternValuePairs
	 *            map of variable names to values
	 * @return the processed String (could be the same String when no match is
	 *         found).
	 */
	public static String resolveVariables(final String location, Map patternValuePairs) {
		Pattern pattern = Pattern.compile("\\%(.+?)\\%");
		Matcher matcher = pattern.matcher(location);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String systemPropertyVariable = matcher.group(1);
			// Keys must match exactly, and map values must be Strings or the cast fails.
			String systemPropertyValue = (String)patternValuePairs.get(systemPropertyVariable);
			matcher.appendReplacement(sb, "");
			if (systemPropertyValue != null) {
				sb.append(systemPropertyValue);
			} else {
				sb.append("%"+systemPropertyVariable+"%");
			}
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	
	
	/**
	 * Resolve a specified pattern by a specified value.
	 * 
	 * @param source
	 *            String in which to insert the value.
	 * @param pattern
	 *            the regular expression which need to be replaced; it must contain a group
	 * @param value
	 *            the replacement value
	 *            
	 * @return the processed String (could be the same String when no match is
	 *         found).
	 */
	public static String resolveVariable(final String source, final String pattern, final String value) {
		Pattern p = Pattern.compile(pattern);
		Matcher matcher = p.matcher(source);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			// This throws IndexOutOfBoundsException when the pattern has no capturing group. The
			// whole match, not just the group, is replaced.
			matcher.group(1);
			matcher.appendReplacement(sb, "");
			// The value is appended literally, so '$' and '\' in it are kept as they are.
			sb.append(value);
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	
}
