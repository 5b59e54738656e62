/*
 * Appends one line to loginfo.txt in the user's home directory, creating the file on first use. An
 * IOException is printed to standard error and not rethrown, so an I/O failure does not reach the
 * caller.
 */
package com.tibco.eclipse.p2.devkit.installer.helper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogHelper {

	public static void writeLog(String info) {
		File logfile = new File(System.getProperty("user.home") + "/loginfo.txt");
		try {
			if (!logfile.exists()) {
				logfile.createNewFile();
			}
			logfile.setWritable(true);
			FileWriter fWrite = new FileWriter(logfile, true);

			fWrite.append(info);
			fWrite.append(System.lineSeparator());
			fWrite.flush();
			fWrite.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
