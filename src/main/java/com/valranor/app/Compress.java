/*
 * Packs a set of files, given by path, into one zip archive. SetFileNames must be called before
 * zip. zip then copies each file in 2048-byte chunks into a flat entry of its own.
 */
package com.valranor.app;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress {

	private static final String Tag = "ValraNor_Compress";
	private static final int BUFFER = 2048;

	private String[] files;
	private String zipName;

	public void SetFileNames(String[] files, String zipName)
	{
		this.files = files;
		this.zipName = zipName;
	}

	/**
	 * Write the files into the zip archive, each under its own name;
	 * unused (null) slots are skipped
	 * @return true - the archive was made
	 */
	public boolean zip()
	{
		byte[] data = new byte[BUFFER];
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipName))) {
			for (String name : files) {
				if (name == null)
					continue;
				// Entries take only the file's base name. Two paths that end in the same name
				// therefore give duplicate entries, which ZipOutputStream rejects with a
				// ZipException, and that fails the whole archive.
				try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(name), BUFFER)) {
					out.putNextEntry(new ZipEntry(new File(name).getName()));
					int count;
					while ((count = in.read(data, 0, BUFFER)) != -1)
						out.write(data, 0, count);
					out.closeEntry();
				}
			}
			return true;
		} catch (IOException e) {
			Log.e(Tag, "zip " + zipName + " failed: " + e.getMessage());
			// Any read or write failure, duplicates included, removes the partial archive and
			// returns false, so callers get no half-written zip.
			new File(zipName).delete();
			return false;
		}
	}
}
