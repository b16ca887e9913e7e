/*
 * Builds one zip archive at a fixed path chosen in the constructor, which also creates the output
 * directory. compressExe(String) packs a file or a whole directory tree recursively, keeping
 * relative paths in entry names, with no size limit. compressExe(String[], int) packs single files
 * and the top-level files of directories, newest first, under a byte budget. Both overwrite the
 * zip on each call, share the same per-file copy loop, and return the zip's absolute path.
 */
package com.lecloud.uploadservice.utils;

import com.lecloud.uploadservice.exception.CompressException;
import com.lecloud.uploadservice.exception.CreateZipDirException;
import com.lecloud.uploadservice.exception.EmptySourceDirException;
import com.lecloud.uploadservice.exception.EmptySourcePathException;
import com.lecloud.uploadservice.exception.EmptyZipDirException;
import com.lecloud.uploadservice.exception.EmptyZipFileNameException;
import com.lecloud.uploadservice.exception.SourceFileAcceessException;
import com.lecloud.uploadservice.exception.SourceFileNotFoundException;
import com.lecloud.uploadservice.exception.UploadException;
import com.lecloud.uploadservice.exception.ZipFileNotFoundException;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipCompressor {
    /**
     * Chunk size of 8192 bytes for each read from a source file into the zip stream.
     */
    private static final int BUFFER_SIZE = 4096 * 2;

    /**
     * Target archive, fixed at construction and rewritten by every compressExe call; the instance
     * keeps no other state.
     */
    private final File zipFile;

    /**
     * Validates both names and ensures the directory exists; the zip file itself is not opened
     * until compressExe. If zipDir already exists as a regular file, mkdirs is skipped and the
     * later open of the zip for writing fails instead.
     */
    public ZipCompressor(String zipDir, String zipName) throws UploadException{
        if(Utils.isEmpty(zipDir)){
            UploaderLog.e("Illegal zip dir: {0}", zipDir);
            throw new EmptyZipDirException(zipDir);
        }
        if(Utils.isEmpty(zipName)){
            UploaderLog.e("Illegal zip file name: {0}", zipName);
            throw new EmptyZipFileNameException();
        }
        File dir = new File(zipDir);
        if (!dir.exists()) {
            UploaderLog.d("Zip dir {0} not exist, now create it",dir.getAbsolutePath());
            boolean ret = dir.mkdirs();
            if(!ret){
                UploaderLog.e("Create zip dir {0} failed",dir.getAbsolutePath());
                throw new CreateZipDirException(zipDir);
            }
        }
        zipFile = new File(dir,zipName);
    }
    
    /**
     * Budgeted packing: null or empty paths and paths that do not exist are skipped without error,
     * and a directory contributes only its own files, not subdirectories. Two sources with the
     * same file name produce a duplicate entry, which ZipOutputStream rejects, surfacing as
     * CompressException.
     */
    public String compressExe(String [] srcPathNames,int maxFileSize) throws UploadException {
    	ZipOutputStream zos = null;
		try {
			FileOutputStream fos = new FileOutputStream(zipFile);
			CheckedOutputStream cos = new CheckedOutputStream(fos,
					new CRC32());
			zos = new ZipOutputStream(cos);
			for (String s : srcPathNames) {
				if (!Utils.isEmpty(s)) {
					File f = new File(s);
					if (f.exists()) {
						if (f.isDirectory()) {
							// These entry names use the platform File.separator, while the
							// recursive path always uses "/". Each directory in srcPathNames gets its
							// own maxFileSize budget.
							compressDirectoryWithoutRecursive(f, zos, f.getName()+File.separator,maxFileSize);
						} else {
							compressFile(f, zos, "",maxFileSize);
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			// Opening the zip for writing failed, for example because its directory vanished after
			// construction or the path is a directory.
			throw new ZipFileNotFoundException(zipFile.getAbsolutePath());
		}finally{
			if(zos != null)
				try {
					zos.close();
				} catch(Exception e)  {
					// The central directory is written on close; without it the zip is unreadable.
					throw new CompressException(e);
				}
		}
		// Reached even when no entry was written, for example when every path was missing or over
		// the limit.
		return zipFile.getAbsolutePath();
	}

    /**
     * 压缩指定文件或整个目录（递归），不限制文件大小
     * @param srcPathName
     * @throws UploadException 
     */
    public String compressExe(String srcPathName) throws UploadException{
        // Unbudgeted recursive packing: every validation throws before the zip file is opened, so
        // an invalid source leaves any earlier zip at that path untouched.
        if(Utils.isEmpty(srcPathName)){
            UploaderLog.e("Empty source path");
            throw new EmptySourcePathException();
        }
        File file = new File(srcPathName);
        if (!file.exists()) {
            UploaderLog.e("Source path {0} not exist",srcPathName);
            throw new SourceFileNotFoundException(srcPathName);
        }
        // A null listFiles() result skips this check; such a directory then goes through the
        // canRead test in compressByType.
        if(file.isDirectory() && file.listFiles() != null && file.listFiles().length == 0){
            UploaderLog.e("Source path {0} is dir, and is empty",srcPathName);
            throw new EmptySourceDirException(srcPathName);
        }
        UploaderLog.i("Start compress source file or dir : {0}", srcPathName);
		ZipOutputStream out = null;
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
			CheckedOutputStream cos = new CheckedOutputStream(fileOutputStream, new CRC32());
			out = new ZipOutputStream(cos);
			// Example: a source dir logs holding a.txt and sub/b.txt gives entries logs/a.txt and
			// logs/sub/b.txt, while a single-file source gives an entry with just its name. Empty
			// subdirectories get no entry.
			compressByType(file, out, "");
			// Closing inside the try writes the central directory, so a failure there is logged
			// and wrapped like any other; nulling out keeps the finally block from closing a
			// second time.
			out.close();
			out = null;
		} catch (Exception e) {
			UploaderLog.e("Compress source file or dir {0} failed due to {1}", srcPathName,e.toString());
			// Every failure, including the specific UploadException subtypes from compressByType,
			// is rewrapped in a new UploadException here, so callers do not catch the specific
			// subtype.
			throw new UploadException(e);
		} finally {
			// Still set only when compressing failed, so the zip file is not left open.
			closeQuietly(out);
		}
        UploaderLog.i("Finish compress source file or dir {0}, zip file : {1}", srcPathName,zipFile.getAbsolutePath());
        return zipFile.getAbsolutePath();
    }

    /**
     * Recursion step shared with compressDirectory: an unreadable file or directory anywhere in
     * the tree aborts the whole compression, leaving a partial zip on disk.
     */
    private void compressByType(File file, ZipOutputStream out, String baseDir) throws UploadException {
        // 判断是目录还是文件
        if(!file.canRead()){
            UploaderLog.e("Path {0} can not read",file.getAbsolutePath());
            throw new SourceFileAcceessException(file.getAbsolutePath());
        }
        if (file.isDirectory()) {
            compressDirectory(file, out, baseDir);
        } else {
            compressFile(file, out, baseDir);
        }
    }

    /**
     * 压缩指定目录下的所有文件
     * @param dir
     * @param out
     * @param baseDir
     * @throws UploadException
     */
    private void compressDirectory(File dir, ZipOutputStream out, String baseDir) throws UploadException {
        // baseDir is the path of dir's parent inside the zip, ending in "/" unless empty; each
        // child gets baseDir plus this directory's name, so the tree nests one level per call.
        if (!dir.exists())
            return;
        UploaderLog.i("Start compress dir : {0}", dir.getAbsolutePath());
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            // 递归压缩
            compressByType(files[i], out, baseDir + dir.getName() + "/");
        }
        UploaderLog.i("Finish compress dir : {0}", dir.getAbsolutePath());
    }

    /**
     * 压缩指定目录下的所有文件[不递归的方式压缩]
     * @param dir
     * @param out
     * @param baseDir
     * @param maxFilesSize
     * @throws UploadException
     */
    private void compressDirectoryWithoutRecursive(File dir, ZipOutputStream out, String baseDir, int maxFilesSize) throws UploadException {
        // Non-recursive variant used by the budgeted compressExe: baseDir already ends with this
        // directory's name, so entries are dir plus file name with no deeper levels.
        if (!dir.exists())
            return;
        UploaderLog.i("Start compress dir(no recursive): {0}", dir.getAbsolutePath());
        File[] files = dir.listFiles();
        if(files == null){
        	UploaderLog.i("Finish compress dir(no recursive): Expect dir instead of file");
            return;
        }
        if(files.length <= 0){
        	UploaderLog.i("Finish compress dir(no recursive): Empty dir");
            return;
        }
        List<File> listFile = new ArrayList<File>();
        // Subdirectories and other non-regular entries are dropped here, so nested content is
        // never packed.
        for (int i = 0; i < files.length; i++) {
        	if(files[i].isFile())
        		listFile.add(files[i]);
        }
        File[] realFiles = new File[listFile.size()];
        listFile.toArray(realFiles);
        // Newest first, so the budget is spent on the most recently modified files; the sort is
        // stable, so files with equal times keep their listFiles order.
        Arrays.sort(realFiles, new FileLastModifiedComparator());
        // Running byte total. It never exceeds maxFilesSize, an int, so adding the long file
        // lengths into it cannot overflow.
        int currentFilesSize = 0;
        for(File f : realFiles){
            // One oversized file ends the loop, so older files after it are not tried even if they
            // would fit.
            if(f.length() > maxFilesSize){
                UploaderLog.i("Single file size exceeds limit, abort mission");
                break;
            }
            // Example with maxFilesSize 100 and newest-first sizes 40, 50, 30: 40 gives a total of
            // 40, 50 gives 90, then 90 + 30 = 120 > 100 stops the loop, so only the two newest are
            // packed.
            if(currentFilesSize + f.length() > maxFilesSize){
                UploaderLog.i("Files size exceeds limit");
                break;
            }
            compressFile(f, out, baseDir);
            currentFilesSize += f.length();
        }
        UploaderLog.i("Finish compress dir(no recursive): {0}", dir.getAbsolutePath());
    }

    /**
     * 压缩文件
     * @param file
     * @param out
     * @param baseDir
     * @throws CompressException
     */
    private void compressFile(File file, ZipOutputStream out, String baseDir) throws CompressException {
        if (!file.exists()) {
            return;
        }
        UploaderLog.i("Start Compress file : {0}",file.getAbsolutePath());
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            // The entry name is baseDir plus the file name with no separator added, so baseDir
            // must be empty or end in a separator.
            ZipEntry entry = new ZipEntry(baseDir + file.getName());
            out.putNextEntry(entry);
            int count;
            byte data[] = new byte[BUFFER_SIZE];
            // Copies until end of stream; putNextEntry has already closed any previous entry, so
            // these bytes belong only to this one.
            while ((count = bis.read(data, 0, BUFFER_SIZE)) != -1) {
                out.write(data, 0, count);
            }
            bis.close();
        } catch (Exception e) {
            UploaderLog.e(e,"Compress file : {0} failed ",file.getAbsolutePath());
            throw new CompressException(e);
        } finally {
            closeQuietly(bis);
        }
        UploaderLog.i("Finish compress file : {0}",file.getAbsolutePath());
    }
    
    /**
     * Budgeted copy used for single files and directory members: directories and missing files are
     * ignored, and the size check here applies the per-file limit to single-file sources, which
     * have no running total.
     */
    private void compressFile(File file, ZipOutputStream out, String baseDir,int maxFileSize) throws CompressException{
        if (!file.exists() || file.isDirectory()) {
            return;
        }
        // Oversized single files are skipped silently, and later elements of srcPathNames are
        // still tried.
        if(file.length() > maxFileSize)
        	return;
        
        
        UploaderLog.i("Start Compress file : {0}",file.getAbsolutePath());
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            ZipEntry entry = new ZipEntry(baseDir + file.getName());
            out.putNextEntry(entry);
            int count;
            byte data[] = new byte[BUFFER_SIZE];
            while ((count = bis.read(data, 0, BUFFER_SIZE)) != -1) {
                out.write(data, 0, count);
            }
            bis.close();
        } catch (Exception e) {
            UploaderLog.e(e,"Compress file : {0} failed ",file.getAbsolutePath());
            throw new CompressException(e);
        } finally {
            closeQuietly(bis);
        }
        UploaderLog.i("Finish compress file : {0}",file.getAbsolutePath());
    }

    /**
     * Swallows close errors so they never replace an exception already being thrown; closing an
     * already closed stream, as after bis.close(), has no effect.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 文件修改日期排序类
     */
    private static class FileLastModifiedComparator implements Comparator<File> {
        /**
         * Orders by descending lastModified. Comparing instead of subtracting avoids overflow when
         * the long difference would be cast to int.
         */
        public int compare(File leftFile, File rightFile) {
            if(leftFile.lastModified() > rightFile.lastModified())
                return -1;
            else if(leftFile.lastModified() == rightFile.lastModified())
                return 0;
            else
                return 1;
        }
    }

}
