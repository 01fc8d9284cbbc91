package com.meta.p4n.a3.p4n_c2e_s4w.b2e.file;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.LazyUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.file.callback.FileFilter;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.file.callback.FilePairFilter;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.file.callback.FileVisitor;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.file.callback.OnProgress;

import app.net.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * File operation tool
 */
public class FileUtil {
    /**
     * Filters that accept every file or pair, used by delete and move when no filter is given.
     */
    private static final FileFilter ALWAYS_TRUE = file -> true;
    private static final FilePairFilter ALWAYS_TRUE_2 = (oldFile, newFile) -> true;
    private static final int BUFF_SIZE = 32 * 1024; // 32KB
    /**
     * No-op listener for copies that need no progress reports.
     */
    private static OnProgress EMPTY_PROGRESS_LISTENER = progress -> {
    };

    /**
     * Get all files in folder
     *
     * @param dir query directory
     * @return file list
     */
    public static List<File> children(File dir) {
        // Collects regular files recursively, not directories. A missing dir gives an empty list.
        List<File> list = new ArrayList<>();
        visit(dir, list::add);
        return list;
    }

    /**
     * Copy the file or folder to a target path.
     * It will return false as long as one of the files fails to copy.
     *
     * @param source Source file path
     * @param dest   Target file path
     * @return Copy success or not
     */
    public static boolean copy(String source, String dest) {
        if (source != null && dest != null) {
            return copy(new File(source), new File(dest));
        }
        return false;
    }

    private static boolean copyDir(File source, File dest) {
        // Copying a folder onto itself counts as success and writes nothing.
        if (isSame(source, dest)) {
            return true;
        }
        if (!mkdirs(dest)) {
            return false;
        }
        boolean result = true;
        String[] list = source.list();
        // An unreadable source folder fails the whole copy.
        if (list == null) {
            return false;
        }
        for (String child : list) {
            File src = new File(source, child);
            File dst = new File(dest, child);
            if (src.isDirectory()) {
                // Once one child fails, && short-circuits and the remaining children are not
                // copied.
                result = result && copyDir(src, dst);
            } else {
                result = result && copyFile(src, dst);
            }
        }
        return result;
    }

    private static boolean copyFile(File source, File dest) {
        return copyFile(source, dest, EMPTY_PROGRESS_LISTENER);
    }

    /**
     * 删除文件
     *
     * @param path    Delete path, if it is a folder, then delete all files and folders under this folder, including the folder itself
     * @param expired Cache removal time, in ms
     * @return true is delete success, yes if you want to delete all home path are cleaned up it was always return true
     */
    public static boolean delete(String path, long expired) {
        if (path == null) {
            return false;
        }
        return delete(new File(path), expired);
    }

    /**
     * Delete all empty directories
     *
     * @param path Directory path
     */
    public static void deleteAllEmptyDir(String path) {
        deleteAllEmptyDir(new File(path));
    }

    /**
     * Determine whether two files are same
     *
     * @param file1 src file
     * @param file2 dest file
     * @return is same
     */
    public static boolean isSame(File file1, File file2) {
        String canonicalPath1;
        try {
            // Canonical paths resolve links and "." or ".." segments. If resolving throws, the
            // absolute path is compared instead.
            canonicalPath1 = file1.getCanonicalPath();
        } catch (Throwable e) {
            canonicalPath1 = file1.getAbsolutePath();
        }
        String canonicalPath2;
        try {
            canonicalPath2 = file2.getCanonicalPath();
        } catch (Throwable e) {
            canonicalPath2 = file2.getAbsolutePath();
        }
        return canonicalPath1.equals(canonicalPath2);
    }

    /**
     * Create new folder
     */
    public static boolean mkdirs(String dirName) {
        if (dirName == null) {
            return false;
        }
        return mkdirs(new File(dirName));
    }

    /**
     * Movement or rename files, or directory, will eventually display the target path, equivalent to execution of shell command mv.
     *
     * @param oldPath old path
     * @param newPath new path
     * @return boolean
     */
    public static boolean move(String oldPath, String newPath) {
        return move(oldPath, newPath, ALWAYS_TRUE_2);
    }

    private static boolean moveDir(File oldFile, File newFile, FilePairFilter oldFilePairFilter) {
        try {
            // A missing source fails, while an existing destination folder is reused.
            if (!oldFile.exists()) {
                return false;
            }
            if (!mkdirs(newFile)) {
                return false;
            }
            String[] list = oldFile.list();
            if (list == null) {
                // An unlistable source counts as moved. The emptied source folder itself is left
                // in place in every case.
                return true;
            }
            boolean result = true;
            for (String temp : list) {
                File src1 = new File(oldFile, temp);
                File dst = new File(newFile, temp);
                if (src1.isDirectory()) {
                    // After the first failure, the remaining children are not moved.
                    result = result && moveDir(src1, dst, oldFilePairFilter);
                } else {
                    result = result && moveFile(src1, dst, oldFilePairFilter);
                }
            }
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean moveFile(File oldFile, File newFile, FilePairFilter filter) {
        try {
            // Does not exist directly
            if (!oldFile.exists()) {
                return false;
            }
            // A pair the filter rejects is skipped but still counts as success.
            if (filter.is(oldFile, newFile)) {
                // renameTo signals failure by returning false rather than throwing, for example
                // when the move crosses file systems.
                preWrite(newFile);
                return oldFile.renameTo(newFile);
            } else {
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Prepare for file writing and automatically create folder
     *
     * @param file File path
     * @return is success
     */
    public static boolean preWrite(String file) {
        if (file == null) {
            return false;
        }
        return preWrite(new File(file));
    }

    /**
     * Get file size, byte as the unit
     *
     * @param filePath file path
     */
    public static long size(String filePath) {
        if (filePath == null) {
            return 0;
        }
        return size(new File(filePath));
    }

    /**
     * Traverse files
     *
     * @param path    file/directory
     * @param visitor callback procedure
     */
    public static void visit(File path, FileVisitor visitor) {
        // Missing paths are ignored. An exception from the visitor is printed and the walk goes
        // on.
        if (!path.exists()) {
            return;
        }
        if (path.isDirectory()) {
            String[] list = path.list();
            if (list != null) {
                for (String item : list) {
                    visit(new File(path, item), visitor);
                }
            }
        } else if (path.isFile()) {
            try {
                visitor.on(path);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copy the file or folder to a target path.
     * It will return false as long as one of the files fails to copy.
     *
     * @param source Source file path
     * @param dest   Target file path
     * @return Copy success or not
     */
    public static boolean copy(File source, File dest) {
        // A missing source takes the file branch and returns false.
        if (source.isDirectory()) { // Folder
            return copyDir(source, dest);
        } else { // File
            return copyFile(source, dest);
        }
    }

    /**
     * Copy files
     *
     * @param source file source path
     * @param dest   file target path
     * @return is success
     */
    public static boolean copyFile(File source, File dest, OnProgress listener) {
        // The same path reports full progress and copies nothing.
        if (isSame(source, dest)) {
            listener.on(1);
            return true;
        }
        if (!source.isFile()) {
            Logger.logger.logWarning("<h4xd6d> not a file %s", source);
            return false;
        }
        int count = 0;
        // Kept as double so the progress ratio is fractional. An empty file reaches end of stream
        // on the first read, so it never divides by zero.
        double totalBytes = source.length();
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(source);
            // Truncates or creates dest. Its parent folder must already exist.
            fos = new FileOutputStream(dest);
            FileChannel inputChannel = fis.getChannel();
            FileChannel outputChannel = fos.getChannel();

            ByteBuffer buff = ByteBuffer.allocate(BUFF_SIZE);
            while (true) {
                ((Buffer) buff).clear();
                int read = inputChannel.read(buff);
                if (read == -1) {
                    listener.on(1);
                    break;
                }
                ((Buffer) buff).limit(buff.position());
                ((Buffer) buff).position(0);
                // The buffer was flipped by hand just above: limit set to the bytes read, position
                // set to 0.
                outputChannel.write(buff);
                // Reports after chunks 1, 65, 129 and so on, which is every 2 MB with 32 KB
                // chunks. A 10 MB file reports about 0.3%, 20%, 40%, 60%, 80%, then 1 at the end.
                if (count++ % 64 == 0) {
                    listener.on((float) (outputChannel.size() / totalBytes));
                }
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed whether or not the copy failed. Any exception makes the
            // result false.
            LazyUtil.close(fis, fos);
        }
        return false;
    }

    /**
     * Delete files
     *
     * @param path    Delete path, if it is a folder, then delete all files and folders under this folder, including the folder itself
     * @param expired Cache removal time, in ms
     * @return true is delete success, always return true if Delete all files under the home directory
     */
    public static boolean delete(File path, long expired) {
        long current = System.currentTimeMillis();
        // current is taken once, so every file is measured against the same moment. With expired =
        // 60000, files touched in the last minute are kept. Folders are removed only once empty.
        return delete(path, file -> (current - file.lastModified()) > expired);
    }

    /**
     * Delete all empty directories
     *
     * @param path Directory path
     */
    public static void deleteAllEmptyDir(File path) {
        if (!path.exists()) {
            return;
        }
        if (path.isDirectory()) {
            String[] list = path.list();
            if (list != null) {
                for (String temp : list) {
                    deleteAllEmptyDir(new File(path, temp));
                }
            }
            // delete() succeeds only on an empty folder, so folders that still hold files survive.
            // The top folder goes too if it ends up empty.
            path.delete();
        }
    }

    /**
     * Create new folder
     */
    public static boolean mkdirs(File dir) {
        // An existing path counts as success even when it is a file.
        if (dir.exists()) {
            return true;
        }
        return dir.mkdirs();
    }

    /**
     * Movement or rename files, or directory, will eventually display the target path, equivalent to execution of shell command mv.
     *
     * @param oldPath            old path
     * @param newPath            new path
     * @param oldFilePairFilter callback procedure to whether other methods need to move
     * @return boolean
     */
    public static boolean move(String oldPath, String newPath, FilePairFilter oldFilePairFilter) {
        if (oldPath != null && newPath != null) {
            return move(new File(oldPath), new File(newPath), oldFilePairFilter);
        }
        return false;
    }

    /**
     * Prepare for file writing and automatically create folder
     *
     * @param file File path
     * @return is success
     */
    public static boolean preWrite(File file) {
        // Only the parent folder is created, never the file itself. An existing file or parent
        // returns true at once.
        if (file.exists()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent.exists()) {
            return true;
        }
        boolean result = parent.mkdirs();
        if (!result) {
            Logger.logger.logWarning("<h4xd6d> preWrite failed %s", file);
        }
        return result;
    }

    /**
     * Get file size, byte as the unit
     *
     * @param path file path
     */
    public static long size(File path) {
        // Sums file lengths recursively. Folders add nothing of their own, and unlistable ones
        // count as 0.
        if (!path.exists()) {
            return 0;
        }
        if (path.isFile()) {
            return path.length();
        }
        long size = 0;
        if (path.isDirectory()) {
            File[] list = path.listFiles();
            if (list != null) {
                for (File temp : list) {
                    size += size(temp);
                }
            }
        }
        return size;
    }

    /**
     * Movement or rename files, or directory, will eventually display the target path, equivalent to execution of shell command mv.
     *
     * @param oldFile old File
     * @param newFile new File
     * @return boolean
     */
    public static boolean move(File oldFile, File newFile) {
        return move(oldFile, newFile, ALWAYS_TRUE_2);
    }

    /**
     * 删除文件
     *
     * @param path Delete path, if it is a folder, then delete all files and folders under this folder, including the folder itself
     * @return boolean是否删除成功
     */
    public static boolean delete(String path) {
        if (path == null) {
            return false;
        }
        // Unconditional: every file and folder under path is a candidate.
        return delete(path, ALWAYS_TRUE);
    }

    /**
     * Movement or rename files, or directory, will eventually display the target path, equivalent to execution of shell command mv.
     *
     * @param oldFile            Source file path
     * @param newFile            Destination file path
     * @param oldFilePairFilter callback procedure to ask whether other methods need to move
     * @return boolean
     */
    public static boolean move(File oldFile, File newFile, FilePairFilter oldFilePairFilter) {
        if (oldFile.isDirectory()) {
            return moveDir(oldFile, newFile, oldFilePairFilter);
        } else {
            return moveFile(oldFile, newFile, oldFilePairFilter);
        }
    }

    /**
     * Delete files
     *
     * @param path Delete path, if it is a folder, then delete all files and folders under this folder, including the folder itself
     * @return true is delete success, yes if you want to delete all home path are cleaned up it was always return true
     */
    public static boolean delete(File path) {
        return delete(path, ALWAYS_TRUE);
    }

    /**
     * 删除文件
     *
     * @param path   Delete path, if it is a folder, then delete all files and folders under this folder, including the folder itself
     * @param filter judge whether FileVisitor needs to be extensive
     * @return true is delete success, yes if you want to delete all home path are cleaned up it was always return true
     */
    public static boolean delete(String path, FileFilter filter) {
        if (path == null) {
            return false;
        }
        return delete(new File(path), filter);
    }

    /**
     * Delete files
     *
     * @param path   path
     * @param filter judge whether FileVisitor needs to be extensive
     * @return true is delete success, yes if you want to delete all home path are cleaned up it was always return true
     */
    public static boolean delete(File path, FileFilter filter) {
        // null or missing counts as already deleted.
        if (path == null || !path.exists()) {
            return true;
        }
        if (path.isDirectory()) {
            String[] list = path.list();
            boolean allDeleted = true;
            if (list != null) {
                for (String child : list) {
                    allDeleted = delete(new File(path, child), filter) && allDeleted;
                }
            }
            // Listed again after the children pass. The folder is removed only if it is empty now,
            // so files the filter kept leave it in place.
            String[] remains = path.list();
            if (remains == null || remains.length == 0) {
                return allDeleted && path.delete();
            }
            return allDeleted; // Part of the files have not been deleted
        } else if (path.isFile()) {
            if (filter.is(path)) {
                return path.delete();
            }
            // A file the filter rejects counts as success.
            return true;
        } else {
            // A path that is neither a file nor a folder fails.
            return false;
        }

    }
}
