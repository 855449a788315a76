/*
 * Zips a file or directory tree into a .zip file and extracts a .zip into a directory. zip checks
 * its arguments, then walks the source recursively with zipEntry, which names each entry by its
 * path relative to srcPath and hands it to add to copy the bytes. unzip reads entries in order and
 * refuses any whose resolved path leaves the target directory. It then creates directories and
 * writes each file through unzipEntry.
 */
package com.prinotra.iot.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	private static final int BUFFER_SIZE = 2048;

	/**
	 * Level 0 makes the deflater store data without compressing it.
	 */
	private static final int COMPRESSION_LEVEL = 0;

	public static void zip(String srcPath, String destPath) throws Exception {
		File srcFile = new File(srcPath);

		if (!(srcFile.isFile() || srcFile.isDirectory())) {
			throw new Exception("Can't find srcFile.");
		}

		// Takes the text after the last dot and compares it without case; a path with no dot is
		// compared as a whole.
		String dstExp = destPath.substring(destPath.lastIndexOf(".") + 1);
		if (!dstExp.equalsIgnoreCase("zip")) {
			throw new Exception("Check exp of file.");
		}

		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ZipOutputStream zos = null;
		try {
			fos = new FileOutputStream(destPath);
			bos = new BufferedOutputStream(fos);
			zos = new ZipOutputStream(bos);
			zos.setLevel(COMPRESSION_LEVEL);

			zipEntry(srcFile, srcPath, zos);

			zos.finish();
		} finally {
			if (zos != null) {
				zos.close();
			}
			if (bos != null) {
				bos.close();
			}
			if (fos != null) {
				fos.close();
			}
		}

	}

	private static void zipEntry(File srcFile, String srcPath,
			ZipOutputStream zos) throws Exception {
		if (srcFile.isDirectory()) {

			// Directories named .metadata, in any case, are skipped along with their whole
			// contents.
			if (srcFile.getName().equalsIgnoreCase(".metadata")) { // 메타데이터 폴더 무시
				return;
			}

			File[] fileArray = srcFile.listFiles();

			// An empty directory still gets an entry, its relative path plus a trailing slash, so
			// it is recreated on extraction. Entries are named relative to srcPath, so a source
			// directory has no entry of its own.
			if (fileArray.length == 0) {
				String filePath = srcFile.getPath();
				// Entry names are paths relative to srcPath, so srcPath must be the prefix of each
				// child path.
				String zipEntryName = filePath.substring(
						srcPath.length() + 1, filePath.length())
						+ "/";
				add(srcFile, zos, zipEntryName);
			} else {
				for (int i = 0; i < fileArray.length; i++) {
					zipEntry(fileArray[i], srcPath, zos);
				}
			}
		} else {
			String filePath = srcFile.getPath();
			// A single file zipped on its own is stored under its name.
			String zipEntryName = filePath.equals(new File(srcPath).getPath()) ? srcFile.getName()
					: filePath.substring(srcPath.length() + 1, filePath.length());
			add(srcFile, zos, zipEntryName);
		}
	}

	private static void add(File srcFile, ZipOutputStream zos,
			String zipEntryName) throws FileNotFoundException, IOException {
		BufferedInputStream bis = null;
		try {

			ZipEntry zentry = new ZipEntry(zipEntryName);
			// The entry keeps the file's last-modified time, and the data is copied in 2048-byte
			// chunks until read returns -1.
			zentry.setTime(srcFile.lastModified());
			zos.putNextEntry(zentry);

			byte[] buffer = new byte[BUFFER_SIZE];
			bis = new BufferedInputStream(new FileInputStream(srcFile));

			int cnt = 0;
			while ((cnt = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
				zos.write(buffer, 0, cnt);
			}
			zos.closeEntry();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (bis != null) {
				bis.close();
			}
		}
	}

	public static void unzip(String zipFile, String targetDir,
			boolean fileNameToLowerCase) throws Exception {
		FileInputStream fis = null;
		ZipInputStream zis = null;
		ZipEntry zentry = null;

		try {
			fis = new FileInputStream(zipFile);
			zis = new ZipInputStream(fis);

			while ((zentry = zis.getNextEntry()) != null) {

				String fileNameToUnzip = zentry.getName();
				if (fileNameToLowerCase) {
					fileNameToUnzip = fileNameToUnzip.toLowerCase();
				}

				// An entry whose resolved path leaves targetDir, e.g. through '..' segments, stops
				// the whole extraction with an IOException; files already written stay on disk.
				File targetFile = new File(targetDir, fileNameToUnzip);
				if (!isInsideDir(new File(targetDir, ""), targetFile)) {
					throw new IOException("Entry is outside of the target dir: "
							+ zentry.getName());
				}

				if (zentry.isDirectory()) {
					targetFile.mkdirs();
				} else {
					// Parent directories are created because an archive may list a file before, or
					// without, its directory entry.
					File dir = new File(targetFile.getParent());
					dir.mkdirs();
					unzipEntry(zis, targetFile);
				}

			}
		} finally {
			if (zis != null) {
				zis.close();
			}
			if (fis != null) {
				fis.close();
			}
		}
	}

	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (filePath.equals(basePath)) {
			return true;
		}
		// The separator is appended so a sibling such as /data/out2 does not pass for the base
		// /data/out by plain prefix.
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * <code>zis</code>의 현재 entry를 target file로 unzip한다.
	 */
	protected static File unzipEntry(ZipInputStream zis, File targetFile)
			throws Exception {
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(targetFile);

			int len = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			// ZipInputStream.read returns -1 at the end of the current entry, so only this entry
			// is copied; an existing file is overwritten.
			while ((len = zis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
		return targetFile;
	}

}
