/*
 * Wraps java.io file operations so that failures are logged through LogUtils and come back as
 * false or null instead of exceptions. writeFileFromIS first prepares the target with
 * createOrExistsFile, which builds any missing parent folders through createOrExistsDir, and then
 * copies the stream into the file. readFile2List and listFilesInDir return null for a missing file
 * or folder, and deleteFilesInDir empties subfolders recursively. closeIO is the shared close step
 * that logs close errors and does not rethrow them.
 */
package com.weltario.extremspeedup.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件工具类
 */
public class FileUtils {

    /**
     * 将输入流写入文件，append 为true时追加
     */
    public static boolean writeFileFromIS(String filePath, InputStream is, boolean append) {
        File file = new File(filePath);
        // Fails early when the path is an existing directory or the file or its parent folder
        // cannot be created.
        if (!createOrExistsFile(filePath)) {
            return false;
        }
        OutputStream os = null;
        try {
            // With append false, an existing file is truncated before writing.
            os = new FileOutputStream(file, append);
            byte[] data = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1. A failure partway through leaves
            // whatever was already written.
            while ((len = is.read(data)) != -1) {
                os.write(data, 0, len);
            }
            return true;
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
            return false;
        } finally {
            // Both streams are closed here, so the caller's input stream is consumed and closed by
            // this method.
            closeIO(is);
            closeIO(os);
        }
    }

    /**
     * 文件是否存在
     */
    public static boolean isFileExists(String filePath) {
        return filePath != null && new File(filePath).exists();
    }

    /**
     * 按行读取文件，文件不存在时返回null
     */
    public static List<String> readFile2List(String filePath, String charsetName) {
        if (!isFileExists(filePath)) {
            return null;
        }
        BufferedReader reader = null;
        try {
            // An unknown charset name raises UnsupportedEncodingException, which is an
            // IOException, so that case also ends in null.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), charsetName));
            List<String> list = new ArrayList<>();
            String line;
            // readLine strips the line terminators. An empty file gives an empty list, not null.
            while ((line = reader.readLine()) != null) {
                list.add(line);
            }
            return list;
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
            return null;
        } finally {
            closeIO(reader);
        }
    }

    /**
     * 文件不存在时创建(含父目录)，存在则返回是否为文件
     */
    public static boolean createOrExistsFile(String filePath) {
        File file = new File(filePath);
        // An existing path is accepted only if it is a regular file, so an existing folder with
        // that name gives false.
        if (file.exists()) {
            return file.isFile();
        }
        // getParentFile is null for a bare relative name, and createOrExistsDir treats null as
        // failure.
        if (!createOrExistsDir(file.getParentFile())) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
            return false;
        }
    }

    /**
     * 目录不存在时创建，存在则返回是否为目录
     */
    public static boolean createOrExistsDir(File dir) {
        // mkdirs creates every missing level, for example a/b/c when only a exists. A null dir
        // gives false.
        return dir != null && (dir.exists() ? dir.isDirectory() : dir.mkdirs());
    }

    /**
     * 列出目录下的文件，目录不存在时返回null
     */
    public static List<File> listFilesInDir(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            return null;
        }
        List<File> list = new ArrayList<>();
        // listFiles returns null on an I/O error, which yields an empty list rather than null.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                list.add(file);
            }
        }
        return list;
    }

    /**
     * 删除目录下的所有文件与子目录，保留目录本身
     */
    public static boolean deleteFilesInDir(String dirPath) {
        File dir = new File(dirPath);
        // A missing folder counts as already empty.
        if (!dir.exists()) {
            return true;
        }
        if (!dir.isDirectory()) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Empties the subfolder first, because File.delete cannot remove a non-empty
                    // directory, and then removes it. The walk stops at the first failure and
                    // leaves earlier deletions in place.
                    if (!deleteFilesInDir(file.getPath()) || !file.delete()) {
                        return false;
                    }
                } else if (!file.delete()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void closeIO(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LogUtils.e(e.getMessage());
            }
        }
    }
}
