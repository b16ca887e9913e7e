/*
 * Converts data to and from compressed forms with java.util.zip. compress stores gzip bytes in a
 * String by decoding them as ISO-8859-1, which maps each byte to exactly one char. The String
 * uncompress encodes back with the same charset to recover those bytes, so the two must be used as
 * a pair. compressFile walks a file or directory tree into a zip archive, and the File overload of
 * uncompress writes one entry next to the archive. Failures are logged through Logger and come
 * back as null or false instead of being thrown.
 */
package com.braroto.cmf.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 压缩或解压工具类
 * 
 */
public class ZipUtils {

	private ZipUtils() {}
	
	/**
	 * String 压缩
	 * 
	 * @param str
	 * @return
	 */
	public static String compress(String str) {
		// Null or empty input is returned unchanged, so null in gives null out.
		if (StringUtils.isEmpty(str)) {
			return str;
		}
		GZIPOutputStream gos = null;
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			gos = new GZIPOutputStream(bos);
			// getBytes() uses the platform default charset, and the String uncompress decodes with
			// bos.toString(), also the default, so a round trip relies on both sides sharing it.
			gos.write(str.getBytes());
			// Closing writes the gzip trailer into bos, so it must happen before bos.toString or
			// the output is cut short; clearing gos stops the finally block from closing it again.
			gos.close();
			gos = null;
			// ISO-8859-1 turns each byte 0..255 into the char of the same value, e.g. byte 0xFF
			// becomes U+00FF and back, so no byte is lost.
			return bos.toString("ISO-8859-1");
		} catch (Exception e) {
			Logger.e(e.toString());
		} finally {
			IOUtils.closeSilently(bos);
			IOUtils.closeSilently(gos);
		}
		return null;
	}

	/**
	 * String 解压
	 * 
	 * @param str
	 * @return
	 */
	public static String uncompress(String str) {
		if (StringUtils.isEmpty(str)) {
			return str;
		}
		GZIPInputStream gis = null;
		ByteArrayInputStream bis = null;
		ByteArrayOutputStream bos = null;
		try {
			bis = new ByteArrayInputStream(str.getBytes("ISO-8859-1"));
			gis = new GZIPInputStream(bis);
			bos = new ByteArrayOutputStream();
			int len = -1;
			byte[] buf = new byte[1024];
			while ((len = gis.read(buf)) >= 0) {
				bos.write(buf, 0, len);
			}
			return bos.toString();
		} catch (Exception e) {
			Logger.e(e.toString());
		} finally {
			IOUtils.closeSilently(bos);
			IOUtils.closeSilently(gis);
			IOUtils.closeSilently(bis);
		}
		return null;
	}
	
	/**
	 * 解压字节数据
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] uncompress(byte[] data) {
		if (null == data || data.length <= 0) {
			return data;
		}
		GZIPInputStream gis = null;
		ByteArrayInputStream bis = null;
		ByteArrayOutputStream bos = null;
		try {
			bis = new ByteArrayInputStream(data);
			gis = new GZIPInputStream(bis);
			bos = new ByteArrayOutputStream();
			int len = -1;
			byte[] buf = new byte[1024];
			while ((len = gis.read(buf)) >= 0) {
				bos.write(buf, 0, len);
			}
			return bos.toByteArray();
		} catch (EOFException e) {
			Logger.w(e.toString());
			// Data shorter than a gzip header ends in the constructor, before bos exists.
			return null == bos ? null : bos.toByteArray();
		} catch (IOException e) {
			Logger.e(e.toString());
		} finally {
			IOUtils.closeSilently(bos);
			IOUtils.closeSilently(gis);
			IOUtils.closeSilently(bis);
		}
		return null;
	}
	
	/**
	 * 压缩文件
	 * @param srcFilePath 要压缩的文件全路径
	 * @param zipFilePath 压缩生成zip文件的全路径
	 */
	public static void compressFile(String srcFilePath, String zipFilePath) {

		if(StringUtils.isEmpty(srcFilePath) || StringUtils.isEmpty(zipFilePath)) {
			return;
		}

		File srcFile = new File(srcFilePath); 
		if (!srcFile.exists()) { 
			return;
		}

		ZipOutputStream zipOutputStream = null;

		try {
			zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFilePath)); 
			// Entry names are relative to the source's parent folder, so a source /a/b gives
			// entries starting with "b".
			compressFiles(srcFile.getAbsoluteFile().getParent() + File.separator, srcFile.getName(), zipOutputStream); 
		} catch (Exception e) {
			Logger.e(e.toString());
		} finally {
			if (null != zipOutputStream) { 
				try {
					// finish writes the zip directory; it still runs when compressFiles logged an
					// error, so a partial archive is closed properly.
					zipOutputStream.finish();
					zipOutputStream.close();
				} catch (IOException e) {
					Logger.e(e.toString());
				}

			}
		}

	}

	/**
	 * 压缩文件
	 *
	 * @param folderPath folderPath + fileName = 文件全路径
	 * @param fileName 文件名
	 * @param zipOutputStream 输出流(压缩)
	 */
	@SuppressWarnings("resource")
	private static void compressFiles(String folderPath, String fileName, ZipOutputStream zipOutputStream) {
		FileInputStream fileInputStream = null;
		try {

			File file = new File(folderPath + fileName);
			if (file.isFile()) {
				ZipEntry zipEntry = new ZipEntry(fileName);
				fileInputStream = new FileInputStream(file); 
				zipOutputStream.putNextEntry(zipEntry); 
				int len = -1;
				byte[] buffer = new byte[4096];
				while ((len = fileInputStream.read(buffer)) != -1) { 
					zipOutputStream.write(buffer, 0, len); 
				}
				zipOutputStream.closeEntry();
			} else {
				String fileList[] = file.list(); 
				// An empty directory gets an entry ending in the separator so it still appears in
				// the archive.
				if (fileList.length <= 0) { 
					ZipEntry zipEntry = new ZipEntry(fileName + File.separator); 
					zipOutputStream.putNextEntry(zipEntry); 
					zipOutputStream.closeEntry(); 
				}
				for (int i = 0; i < fileList.length; i++) 
				{
					// folderPath stays fixed while fileName grows, so nested files keep their
					// relative path as entry name, e.g. b/c/d.txt.
					compressFiles(folderPath, fileName + File.separator + fileList[i], zipOutputStream);
				}
			}
		} catch (Exception e) {
			Logger.e(e.toString());
		} finally {
			IOUtils.closeSilently(fileInputStream);
		}

	}
	
	/**
	 * 解压文件
	 * @param compressFile 压缩文件
	 * @param uncompressFileName 解压缩后文件名称
	 * @return
	 */
	@SuppressWarnings("resource")
	public static boolean uncompress(File compressFile, String uncompressFileName) {
		if(null == compressFile || !compressFile.exists() || StringUtils.isEmpty(uncompressFileName)) {
			return false;
		}
		String fileName = null;
		ZipFile zipFile = null;
		ZipEntry zipEntry = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try{
			zipFile = new ZipFile(compressFile);
			Enumeration<? extends ZipEntry> zipList = zipFile.entries();
			int length = -1;
			byte[] buffer = new byte[1024];
			while(zipList.hasMoreElements()) {
				zipEntry = zipList.nextElement();
				fileName = zipEntry.getName();
				// Directory entries are skipped unless their name equals uncompressFileName.
				if(zipEntry.isDirectory() && (!uncompressFileName.equals(fileName))) {
					continue;
				}
				inputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
				// The output file sits beside the archive under uncompressFileName and replaces
				// any existing file of that name.
				outputStream = new BufferedOutputStream(new FileOutputStream(new File(compressFile.getParentFile(), uncompressFileName)));
				length = -1;
				while((length = inputStream.read(buffer, 0, 1024)) != -1){
					outputStream.write(buffer, 0, length);
				}
				// Only the first entry that passes the filter is extracted; the buffered output is
				// written out when the finally block closes it.
				return true;
			}
		} catch (Exception e) {
			Logger.e(e.toString());
		}finally {
			IOUtils.closeSilently(outputStream);
			IOUtils.closeSilently(inputStream);
			try {
				if(zipFile != null) {
					zipFile.close();
				}
			} catch (IOException e) {
				Logger.e(e.toString());
			}
		}
		// Reached on error, or when every entry was a directory that did not match the name.
		return false;
	}

}
