/*
 * File and bitmap helpers for recursive delete, single-file copy, joining part files into one,
 * measuring a file by reading it, and creating the app folder tree on external storage.
 * createProjectSdcardFile is the only place that sets mExternalStorage. getCacheDir therefore
 * resolves under external storage only after that call has run with checkCard returning 0. Stream
 * failures are caught and logged, never thrown to the caller.
 */
package com.synoza.video.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;

import com.lidroid.xutils.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

	private static File mExternalStorage;
	private static String cacheDir;

	/**
	 * Scales both axes by the same factor with filtering; for example, scale 2 turns a 100 by 50
	 * bitmap into one of 200 by 100 pixels.
	 */
	public static Bitmap bigScale(Bitmap bitmap, float scale) {
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Deletes depth-first: a directory's children are removed before the directory itself, because
	 * a directory can only be deleted once empty. A missing path is only logged.
	 */
	public static void deleteFile(File f) {
		if (f.exists()) {// 判断文件是否存在
			if (f.isFile()) {// 判断是否是一个文件
				f.delete();// 删除文件
			} else if (f.isDirectory()) {// 否则，如果它是一个目录
				File[] files = f.listFiles();// 声明目录下所有的文件
				for (int i = 0; i < files.length; i++) {// 遍历目录下所有的文件
					deleteFile(files[i]);// 把每个文件用这个方法进行迭代
				}
				boolean flag = f.delete();
				LogUtils.i("delete file: " + flag);
			}
		} else {
			MyLogUtil.e("所删除的文件不存在！" + '\n');
		}
	}

	/**
	 * Copies in 1 KB chunks, creating missing parent folders first. An existing target is
	 * overwritten, while a missing source leaves the target untouched and reports no error.
	 */
	public static void copyFile(String oldPath, String newPath) {
		FileInputStream inStream = null;
		FileOutputStream fs = null;
		try {
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { // 文件存在时
				inStream = new FileInputStream(oldPath); // 读入原文件
				File newfile = new File(newPath);
				File dir = newfile.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				if (!newfile.exists()) {
					newfile.createNewFile();
				}

				fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1024];
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
			}
		} catch (Exception e) {
			MyLogUtil.e("复制单个文件操作出错");
			e.printStackTrace();

		} finally {
			try {
				if (fs != null) {
					fs.close();
				}
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 创建工程文件夹,在外部存储器创建
	 */
	public static void createProjectSdcardFile() {
		try {
			// Proceeds only when SdcardUtil.checkCard returns 0; otherwise no folders are created
			// and mExternalStorage stays unset.
			if (SdcardUtil.checkCard() == 0) {
				mExternalStorage = Environment.getExternalStorageDirectory();
				MyLogUtil.e("mExternalStorage = " + mExternalStorage);
				File rootDir = new File(mExternalStorage + ConstantUtil.DIR_HOME);
				if (!rootDir.exists())
					rootDir.mkdirs();

				File downloadDir = new File(mExternalStorage + ConstantUtil.DIR_DOWNLOAD);
				if (!downloadDir.exists())
					downloadDir.mkdirs();

				File otherDir = new File(mExternalStorage + ConstantUtil.DIR_OTHER);
				if (!otherDir.exists())
					otherDir.mkdirs();

				File mediaDir = new File(mExternalStorage + ConstantUtil.DIR_MEDIA);
				if (!mediaDir.exists())
					mediaDir.mkdirs();

				File mediaNoDir = new File(mExternalStorage + ConstantUtil.DIR_MEDIA_NOMEDIA);
				if (!mediaNoDir.exists())
					mediaNoDir.createNewFile();

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the byte count by reading the whole file into memory; a null, missing or unreadable
	 * file gives 0. For example, a 2500-byte file is read as 1024, 1024 and 452 bytes and yields
	 * 2500.
	 */
	public static int getSizeFromFile(File file) {
		int size = 0;
		FileInputStream fis = null;
		ByteArrayOutputStream bos = null;
		byte[] b = new byte[1024];// 每次读取的视频数据的字节数,根据你挂在的视频数据的大小可以适当加大
		int n;
		try {
			if (file != null && file.exists()) {
				fis = new FileInputStream(file);
				bos = new ByteArrayOutputStream(1024);
				while ((n = fis.read(b)) != -1) {
					bos.write(b, 0, n);
				}
				size = bos.toByteArray().length;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			size = 0;
		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return size;
	}

	/**
	 * 把childFile拼接成parentFile
	 */
	public static void combine(File parentFile, File[] childFiles) {
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			// Any existing target is removed first so the output starts empty. Children are then
			// appended in array order, so the array must already be sorted into the wanted
			// sequence.
			if (parentFile.exists()) {
				deleteFile(parentFile);
			}
			File fileParentDir = parentFile.getParentFile();
			if (!fileParentDir.exists()) {
				fileParentDir.mkdirs();
			}
			parentFile.createNewFile();
			byte[] tempArr = new byte[1024];
			int length;
			fos = new FileOutputStream(parentFile);
			for (int i = 0; i < childFiles.length; i++) {
				fis = new FileInputStream(childFiles[i]);
				while ((length = fis.read(tempArr, 0, tempArr.length)) != -1) {
					fos.write(tempArr, 0, length);
					fos.flush();
				}
				fis.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String getCacheDir() {
		File dir = new File(mExternalStorage, ConstantUtil.DIR_CACHE);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
