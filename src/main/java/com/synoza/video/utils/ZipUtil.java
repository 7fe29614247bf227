/*
 * Extracts every entry of a zip file beneath outDir, resolving entry names relative to it and
 * creating directories as needed. An IOException stops extraction at that point and is only
 * logged. The caller gets no signal, and files written earlier stay on disk.
 */
package com.synoza.video.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	/**
	 * 把 zipPath 解压到 outDir
	 */
	public static void zipToFile(String zipPath, String outDir) {
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(zipPath));
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File target = new File(outDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				File parent = target.getParentFile();
				// Parent directories are also created for file entries, because an archive need
				// not list a directory entry before its files.
				if (!parent.exists()) {
					parent.mkdirs();
				}
				OutputStream os = new FileOutputStream(target);
				int len;
				// zis.read returns -1 at the end of the current entry, not of the whole archive,
				// so this loop copies exactly one file.
				while ((len = zis.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
				os.close();
			}
		} catch (IOException e) {
			MyLogUtil.e("解压出错: " + e);
			e.printStackTrace();
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
