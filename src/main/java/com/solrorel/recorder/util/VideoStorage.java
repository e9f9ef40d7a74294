/*
 * Decides where recordings live and builds the list of saved videos for display. A static
 * initializer fixes the storage root once, on writable external storage when mounted, otherwise in
 * the app's internal files directory, and derives the video directory from it. groupVideosByDate
 * reads every file's duration and buckets the playable ones by modification day, deleting those it
 * cannot play; listVideosSorted flattens those buckets into one list of date headers and files,
 * newest first. A changed-list flag is kept for callers to set and read.
 */
package com.solrorel.recorder.util;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.solrorel.recorder.RecorderApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoStorage {
    public static String storageRoot;
    public static final String videoDir;
    /**
     * Starts true so the first check reports a change; only the two accessors below read or write
     * it.
     */
    private static boolean videoListChanged = true;

    public static class NewestFirstComparator implements Comparator<File> {

        @Override
        public int compare(File lhs, File rhs) {

            // Later-modified files sort first: if lhs was modified at 1000 and rhs at 3000, the
            // result 2000 is positive and lhs goes after rhs.
            return (int) (rhs.lastModified() - lhs.lastModified());
        }

    }

    public static class ReverseStringComparator implements Comparator<String> {

        @Override
        public int compare(String lhs, String rhs) {
            // Because date keys are zero-padded, fixed-width yyyy/MM/dd strings, reversed string
            // order is newest-day-first order.
            return rhs.compareTo(lhs);
        }

    }

    static {
        if (isExternalStorageMounted()) {
            storageRoot = Environment.getExternalStorageDirectory().toString() + "/VshowRecorder/";
        } else {
            storageRoot = RecorderApplication.getContext().getFilesDir().toString() + "/";
        }
        Logger.info("recorder", "MainExternalStoragePath == " + storageRoot);
        // Derived from storageRoot once, here; reassigning storageRoot later does not move
        // videoDir.
        videoDir = storageRoot + "video/";
    }

    public static void scanMediaFile(File file) {
        // Asks the media scanner to index the file so it becomes visible to other apps' media
        // views.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        RecorderApplication.getContext().sendBroadcast(mediaScanIntent);
    }

    public static void setVideoListChanged(boolean videoListChanged) {
        VideoStorage.videoListChanged = videoListChanged;
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            return true;
        }
        return false;
    }

    /**
     * Groups videos by file modify date, key: yyyy/MM/dd.
     * Files without a readable, non-zero duration are deleted.
     */
    public static Map<String, ArrayList<File>> groupVideosByDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Map<String, ArrayList<File>> result = new HashMap<String, ArrayList<File>>();
        File videoDir = new File(VideoStorage.videoDir);

        File[] files = videoDir.listFiles();
        if (files != null && files.length != 0) {
            // One retriever is reused for every file and released once after the loop.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            for (File file : files) {
                try {
                    retriever.setDataSource(RecorderApplication.getContext(), Uri.fromFile(file));
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    Logger.debug("VideoDetailActivity", "getVideos  duration  " + duration);
                    // Files with no readable duration, or a duration of "0", are treated as broken
                    // recordings and deleted from disk, not merely skipped.
                    if (TextUtils.isEmpty(duration) || duration.equals("0")) {
                        file.delete();
                    } else {
                        long lastModified = file.lastModified();
                        // Files modified on the same calendar day, in the device's default time
                        // zone, share one key and one list.
                        String dateKey = sdf.format(new Date(lastModified));
                        ArrayList<File> fileList = result.get(dateKey);
                        if (fileList == null) {
                            fileList = new ArrayList<File>();
                            result.put(dateKey, fileList);
                        }
                        fileList.add(file);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A file the retriever cannot open is also deleted, so calling this method can
                    // remove files.
                    file.delete();
                }
            }
            // Newer SDKs declare that release() throws IOException.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Lists each date key, newest first, followed by its videos sorted by modify date desc.
     */
    public static List<Object> listVideosSorted() {
        Map<String, ArrayList<File>> videos = groupVideosByDate();
        List<String>  sectionList = new ArrayList<String>();
        for (String section : videos.keySet()) {
            sectionList.add(section);
        }
        Collections.sort(sectionList, new ReverseStringComparator());
        List<Object> result = new ArrayList<Object>();

        for (String section : sectionList) {
            // The result mixes types: each String date header is followed directly by that day's
            // File entries, so consumers must check each element's type.
            result.add(section);
            List<File> fileList = videos.get(section);
            Collections.sort(fileList, new NewestFirstComparator());
            result.addAll(fileList);
        }
        return result;
    }

    public static boolean isVideoListChanged() {
        return videoListChanged;
    }
}
