/*
 * Static helpers for files on external storage: checking that the card is mounted and how much
 * space is left, creating, writing, copying, moving and deleting files and folders, measuring and
 * formatting sizes, splitting names from paths, and loading or encoding bitmaps. Several methods
 * build paths under the external storage root and do nothing, or return an empty or negative
 * value, when the card is not mounted. getFileCount is the only instance method. Most failures are
 * caught and shown as a false, 0, "" or null result rather than thrown.
 */
package com.valteza.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

/**文件,文件夹操作
 */
public class FileUtils {

    /**
     * Tag for the log lines in deleteFile.
     */
    public static final String TAG = FileUtils.class.getName();
    /**
     * 判断SD卡是否存在
     * @return boolean
     */
    public static boolean ExistSDCard() {
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 创建文件夹，或文件，文件所在文件将一并创建
     * @param path 路径
     * @param type true 创建文件，false 创建文件夹
     * @return flag
     * @throws IOException */
    public static boolean createFile(String path, boolean type) throws IOException {
        boolean flag = false;
        File file = new File(path);
        // An existing path counts as success only when it is of the requested kind, so asking for
        // a file where a folder exists returns false.
        if (file.exists()) {
            if (!type && file.isDirectory() || type && file.isFile()) {
                flag = true;
            }
        } else {
            if (type) {
                // Parent folders are created first so that createNewFile can succeed on a new
                // path.
                file.getParentFile().mkdirs();
                flag = file.createNewFile();
            } else
                flag = file.mkdirs();
        }
        return flag;
    }

    public static String replaceEndWith(String url, String suffix) {
        // Null input or input with no dot gives "".
        if (url == null || url.indexOf('.') == -1)
            return "";
        else {
            // Cuts at the last dot: "a.b.mp4" with ".epub" gives "a.b.epub".
            return url.substring(0, url.lastIndexOf('.')) + suffix;
        }
    }

    /**
     * Creates the folder if needed, but only returns a File for the name; the file itself is not
     * created.
     */
    public static File createFile(String folderPath, String fileName) {

        File destDir = new File(folderPath);

        if (!destDir.exists()) {

            destDir.mkdirs();

        }
        return new File(folderPath, fileName);

    }

    /**
     * *在SD卡上创建文件
     * */

    public static boolean writeFile(byte[] data, String filepath, String filename) {

        // True only once the whole array has been written; any exception is printed and leaves
        // false, and the stream is closed in finally either way.
        boolean flag = false;

        String path = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Target folder is external root / filepath /, so filename is appended straight after
            // the trailing separator.
            path = Environment.getExternalStorageDirectory() + File.separator + filepath + File.separator;
            Log.e("FileUrils", path);
        }

        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(path + filename);

        FileOutputStream fileOutputStream = null;
        try {
            // An existing file at this path is truncated and overwritten.
            fileOutputStream = new FileOutputStream(file);

            fileOutputStream.write(data);

            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return flag;

    }

    public static void createFileFromInputStream(InputStream in, String path) throws IOException {
        // Copies only when storage is mounted and createFile reports success; createFile also
        // returns true for a file that already exists, so that file is overwritten.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            boolean sucess = false;
            sucess = createFile(path, true);
            if (sucess) {
                byte[] buffer = new byte[8192];
                int len = 0;
                FileOutputStream fout = new FileOutputStream(path);

                try {
                    // Copies in 8 KB chunks and stops when read returns 0 or -1.
                    while ((len = in.read(buffer)) > 0) {
                        fout.write(buffer, 0, len);
                    }
                } finally {
                    // Both streams are closed even if a write fails, so the caller's stream is
                    // consumed and closed here.
                    fout.close();
                    in.close();
                }
            }
        }
    }

    /**
     * 从文件路径中得到文件大小
     * */
    public static long getFileSize(String path) {

        // A missing file gives 0, the same as an empty one.
        long size = 0;

        File file = new File(path);
        if (file != null) {
            if (file.exists()) {
                size = file.length();
            }
        }

        return size;
    }

    /**
     * *单位换算
     * */

    public static String getFileSize(long size) {

        String sizeText = "0";

        // Size 0 or below gives "0"; 1536 gives 1536 / 1024 = "1.5K", and 2621440 gives "2.5M";
        // anything of 1024 MB or more is still shown in M.
        if (size > 0) {

            DecimalFormat df = new DecimalFormat("##.##");
            float temp = ((float) size) / 1024;
            if (temp < 1024) {
                sizeText = df.format(temp) + "K";
            } else {
                temp = temp / 1024;
                sizeText = df.format(temp) + "M";
            }

        }

        return sizeText;

    }

    /**
     * *单位换算*/

    public static String formatFileSize(long fileS) {
        // "#.00" always prints two decimals: 512 gives "512.00B" and 1536 gives "1.50KB"; the
        // limits are 1024, 1024^2 and 1024^3.
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "G";
        }
        return fileSizeString;
    }

    /**
     * Descripation 获取目录文件大小
     * @param dir
     * @return dir可能是个文件,file.length()本身代表着文件的大小
     */
    public static long getDirSize(File dir) {
        // Null or a plain file gives 0; only the contents of a directory are summed.
        if (dir == null) {
            return 0;
        }
        if (!dir.isDirectory()) {
            return 0;
        }
        long dirSize = 0;
        File[] files = dir.listFiles();
        // listFiles returns null when the folder cannot be read, and the size is then 0.
        if (files == null)
            return dirSize;
        for (File file : files) {
            if (file.isFile()) {
                dirSize += file.length();
            } else if (file.isDirectory()) {
                // A subfolder adds its own entry length and then, recursively, everything under
                // it.
                dirSize += file.length();
                dirSize += getDirSize(file);// 递归调用继续统计
            }
        }
        return dirSize;
    }

    /**
     * Counts only files: each subfolder adds its own count and then subtracts one for itself. A
     * folder with a.txt and sub/ holding two files gives 2 + 2 - 1 = 3.
     */
    public long getFileCount(File dir) {
        long count = 0;
        File[] files = dir.listFiles();
        count = files.length;
        for (File file : files) {
            if (file.isDirectory()) {
                count = count + getFileCount(file);// 递归
                count--;
            }
        }
        return count;
    }

    /**
     * Reads one byte at a time until end of stream; the input stream is left open.
     */
    public static byte[] toBytes(InputStream in) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int ch;

        while ((ch = in.read()) != -1) {

            out.write(ch);

        }

        byte buffer[] = out.toByteArray();

        out.close();

        return buffer;
    }

    /**
     * 检查文件是否存在
     * @param strFile void
     */
    public static boolean checkFileExists(String strFile) {
        boolean status;
        // Null or empty path gives false without touching the file system.
        if (strFile != null && !strFile.equals("")) {
            File f = new File(strFile);
            status = f.exists();
        } else {
            status = false;
        }
        return status;
    }

    /**
     * 获取存储卡的剩余容量，单位KB
     * @return availableSpare 剩余空间
     */
    public static long getFreeDiskSpace() {
        String status = Environment.getExternalStorageState();
        long freeSpace = 0;
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            try {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                // Result is in KB: 1000 free blocks of 4096 bytes give 4096000 / 1024 = 4000; if
                // StatFs throws, 0 is returned.
                freeSpace = availableBlocks * blockSize / 1024;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // -1 means storage is not mounted, which callers can tell apart from a full card (0).
            return -1;
        }
        return freeSpace;
    }

    /**
     * 创建目录
     * @param directoryName
     * @return boolean
     */
    public static boolean createDirectory(String directoryName) {
        boolean status;
        if (!directoryName.equals("")) {
            File path = Environment.getExternalStorageDirectory();
            // The name is joined to the root with no separator, so it must start with one, e.g.
            // "/books"; true is returned for any non-empty name whatever mkdirs does.
            File newPath = new File(path.toString() + directoryName);
            newPath.mkdirs();
            status = true;
        } else
            status = false;
        return status;
    }

    /**
     * 检查保存位置是否存在
     * @return boolean
     */
    public static boolean checkSaveLocationExists() {
        String sDCardStatus = Environment.getExternalStorageState();
        return sDCardStatus.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Function  : 删除指定的目录或文件,当指定的是目录时，函数会递归删除目录下的所有文件
     * param filePath
     * return
     * @see
     */
    public static boolean deleteFile(String filePath) {
        boolean bRet = false;

        File file = new File(filePath);
        // A path that does not exist counts as deleted.
        if (!file.exists()) {
            bRet = true;
        } else if (file.isFile()) {
            Log.d(TAG, "deleteFile()中执行删除文件" + file.getPath());
            bRet = file.delete();
        } else {
            String[] childNames = file.list();
            if (childNames != null) {
                for (String childName : childNames) {
                    String path = file.getPath() + File.separator + childName;
                    bRet = deleteFile(path);

                    // The first child that fails to delete stops the walk and returns false,
                    // leaving the remaining children and the folder in place.
                    if (!bRet) {
                        return bRet;
                    }
                }
            }
            Log.d(TAG, "deleteFile()中执行删除文件夹" + file.getPath());
            // The folder is deleted only after its children, since it must be empty to go.
            bRet = file.delete();
        }
        return bRet;
    }

    /**
     * Function  : 移动文件到指定的目录
     * return : 移动后的文件，目标文件,失败返回空
     * @see
     */
    public static String moveFile(String fileName, String dirName) {
        String sRet = "";
        File sourceFile = new File(fileName);
        // Returns "" when the source is not a file or the rename fails. The moved file keeps its name.
        if (!sourceFile.exists() || !sourceFile.isFile()) {
            return sRet;
        }

        File destDir = new File(dirName);
        // Creates the target folder if needed; the moved file keeps its own name inside it.
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        File desFile = new File(dirName + File.separator + sourceFile.getName());
        if (sourceFile.renameTo(desFile))
            sRet = desFile.getAbsolutePath();
        return sRet;
    }

    public static Bitmap getBitmapfromFile(String filepath, String filename) {
        Bitmap bitmap = null;

        String path = Environment.getExternalStorageDirectory() + File.separator + filepath + File.separator + filename;

        // Null is returned when storage is not mounted, the file is missing, or decodeFile cannot
        // decode it.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File file = new File(path);

            if (file.exists()) {

                bitmap = BitmapFactory.decodeFile(path);

            }

        }
        return bitmap;
    }

    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * 获得文件名称
     * @param url 文件路径
     * @return String
     */
    public static String getFileName(String url) {
        int pos = url.lastIndexOf('/');
        // Keeps what follows the last '/'; a slash at index 0 is not stripped, so "/a.txt" stays
        // "/a.txt" while "dir/a.txt" gives "a.txt".
        if (pos > 0) {
            url = url.substring(pos + 1);
        }
        return url;
    }

    /**
     * 获得不含后缀的文件名
     * @param url
     * @return String
     */
    public static String getFileNameWithoutSuffix(String url) {
        String fileName = getFileName(url);
        int pos = fileName.lastIndexOf('.');
        // Drops only the last suffix: "a.tar.gz" gives "a.tar"; a name starting with '.' is left
        // whole.
        if (pos > 0) {
            fileName = fileName.substring(0, pos);
        }
        return fileName;
    }

    /**
     * 获取文件后缀名
     * @param url
     * @return
     */
    public static String getFileSuffix(String url) {
        String fileName = getFileName(url);
        int pos = fileName.lastIndexOf('.');
        // "a.tar.gz" gives "gz"; a name with no dot or only a leading dot gives "".
        if (pos > 0) {
            return fileName.substring(fileName.lastIndexOf('.') + 1);
        }
        return "";
    }
}
