/*
 * getVideoPath and isVideoCached resolve the same file through videoFile. videoFile builds the
 * folder from the app's cache dir, the given cache folder and the network, and names the file with
 * videoFileName. getVideoPath always uses the SDK's own folder, while isVideoCached lets the
 * caller choose one. deleteFile removes a file by its path.
 */
package app.helper;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import logging.Logger;

/**
 * The video cache: a video is stored under the app's cache dir, in the SDK's video folder and a
 * folder per ad network, in a file named by the MD5 hash of its url (keeping the url's file
 * extension).
 */
public class SdkUtils {
    private static final String VIDEO_CACHE_DIR = "tellalin_videos";

    /**
     * The SDK's video folder inside the app's cache dir.
     */
    public static String getCacheDir() {
        return VIDEO_CACHE_DIR;
    }

    /**
     * The absolute path at which the video of the url is cached for the network.
     */
    public static String getVideoPath(Context context, String url, String networkName) {
        return videoFile(context, url, networkName, getCacheDir()).getAbsolutePath();
    }

    /**
     * True when the video of the url is in the cache folder cacheDir for the network and is not
     * empty.
     */
    public static boolean isVideoCached(Context context, String url, String networkName, String cacheDir) {
        File file = videoFile(context, url, networkName, cacheDir);
        // A zero-length file counts as not cached.
        boolean cached = file.isFile() && file.length() > 0;
        Logger.debug("video " + url + (cached ? " is cached at " + file : " is not cached"));
        return cached;
    }

    /**
     * Deletes the file; false when there is no such file or it could not be deleted.
     */
    public static boolean deleteFile(String path) {
        if (!StringUtils.isNotEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // Only regular files are deleted; a directory or a missing path gives false.
        boolean deleted = file.isFile() && file.delete();
        Logger.debug((deleted ? "deleted " : "nothing deleted at ") + path);
        return deleted;
    }

    private static File videoFile(Context context, String url, String networkName, String cacheDir) {
        // A null network name is treated as "".
        File folder = new File(new File(context.getCacheDir(), cacheDir), networkName == null ? "" : networkName);
        // The url is trimmed before hashing, so urls that differ only in surrounding spaces map to
        // the same file; a null url throws.
        return new File(folder, videoFileName(url.trim()));
    }

    /**
     * The url's MD5 hash, with the extension of the url's last path segment when it has a short
     * one (e.g. ".mp4").
     */
    private static String videoFileName(String url) {
        String name;
        try {
            name = Hashing.hash(url);
        } catch (Exception e) {
            // A missing MD5 algorithm becomes an unchecked exception, so callers need no throws
            // clause.
            throw new IllegalStateException("MD5 not available", e);
        }
        // The last path segment leaves out the query, so a url whose path ends in clip.MP4
        // followed by ?a=1 yields clip.MP4.
        String segment = Uri.parse(url).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            String extension = dot < 0 ? "" : segment.substring(dot + 1);
            // Only 1 to 5 letters or digits count, and they are lower-cased. For example, clip.MP4
            // gives the hash plus ".mp4" and a.tar.gz gives ".gz", while master.playlist, or a
            // segment with no dot, gets no extension.
            if (extension.length() > 0 && extension.length() <= 5 && extension.matches("[A-Za-z0-9]+")) {
                name = name + "." + extension.toLowerCase();
            }
        }
        return name;
    }
}
