/*
 * Builds and lists media paths under external storage. Each caller-given dir is a folder holding
 * image, video, thumbnail and download folders, and new files are named by local time to the
 * second. createFilePath makes missing folders. listImages and listVideos return null, not an
 * empty list, for a missing or empty folder.
 */
package alranix.ufo.sdk.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public final class StoragePaths {

    /**
     * Resolved once, when the class loads.
     */
    public static String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static String imageDir = "/image";
    public static String videoDir = "/video";
    public static String thumbnailDir = "/thumbnails";
    public static String downloadDir = "/download";

    private static String formatTime(long millis, String format) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(calendar.getTime());
    }

    /**
     * The third argument is appended after the timestamp, as RecordThread's ".mp4" shows, giving
     * root/dir/video/ plus fourteen digits and .mp4.
     */
    public static String createFilePath(String dir, String path, String fileName) {
        File savePath = new File(rootPath(dir) + path);
        savePath.mkdirs();
        return savePath.getAbsolutePath() + File.separator + timestampName(fileName);
    }

    private static List<File> listFilesOrNull(File f) {
        if (f != null && f.exists()) {
            File[] files = f.listFiles();
            if (files != null && files.length > 0) return Arrays.asList(files);
        }
        return null;
    }

    public static List<File> listImages(String dir) {
        File f = new File(rootPath(dir) + imageDir);
        return listFilesOrNull(f);
    }

    /**
     * Skips every path containing ".png", such as the images getPngPath puts beside videos. It
     * returns an empty list, not null, when only such files exist.
     */
    public static List<File> listVideos(String dir) {
        File f = new File(rootPath(dir) + videoDir);
        List<File> files = listFilesOrNull(f);
        List<File> list = null;
        if (files != null) {
            list = new ArrayList<>();
            for (File file : files) {
                if (!file.getPath().contains(".png"))
                    list.add(file);
            }
        }
        return list;
    }

    public static String timestampName(String fileExt) {
        // Resolution is one second, so calls in the same second give the same name.
        return formatTime(System.currentTimeMillis(), "yyyyMMddHHmmss") + fileExt;
    }

    public static String rootPath(String dir) {
        return rootDir + File.separator + dir;
    }
}
