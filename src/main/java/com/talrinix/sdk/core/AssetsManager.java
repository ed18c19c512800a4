/*
 * Downloads endcards on a worker thread into one folder per endcard id under the files dir. Each
 * endcard that arrived is kept, with its local file URI, in a concurrent map that other classes
 * read by id. fetch does the retrying download for both endcards and PosManager's positions. It
 * calls fetchOnce until a try yields a file or the retry list runs out. fetchOnce writes either
 * the single file or every entry of a zip. init must run before download, since the target folder
 * is set there.
 */
package com.talrinix.sdk.core;

import android.net.Uri;

import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.IOUtil;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.model.EndCard;
import com.talrinix.sdk.utils.request.network.Request;
import com.talrinix.sdk.utils.request.network.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Endcards downloaded to the app's files dir, by endcard id. Holds the download helper that
 * PosManager uses too.
 */
public class AssetsManager {
    private static final String TAG = AssetsManager.class.getSimpleName();

    private static final class AssetsHolder {
        private static final AssetsManager INSTANCE = new AssetsManager();
    }

    public static AssetsManager getInstance() {
        return AssetsHolder.INSTANCE;
    }

    /**
     * Written by worker threads and read from others, hence concurrent; an endcard enters only
     * after its download succeeded.
     */
    private final Map<Integer, EndCard> mEc = new ConcurrentHashMap<>();
    private File mDir;

    private AssetsManager() {
    }

    public void init() {
        mDir = new File(BTUtil.getApplication().getFilesDir(), "talrinix/ec");
        // The result of mkdirs is not checked here; write() also creates each file's parent folder
        // before writing.
        mDir.mkdirs();
    }

    public void download(final EndCard endCard, final List<Integer> retries, final OnResDownload listener) {
        WorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File file = fetch(endCard.getUrl(), new File(mDir, String.valueOf(endCard.getId())), retries);
                if (file != null) {
                    endCard.setFilePath(Uri.fromFile(file).toString());
                    // A failed endcard stays out of this map, so the next lazy update in
                    // DelayPositionDownloadCache lists it for download again.
                    mEc.put(endCard.getId(), endCard);
                }
                // Called on the worker thread, for success and failure alike.
                listener.onDownLoadResult(file != null, endCard.getId());
            }
        });
    }

    /**
     * Ready endcards by id.
     */
    public Map<Integer, EndCard> getEc() {
        return mEc;
    }

    public EndCard getById(int id) {
        return mEc.get(id);
    }

    /**
     * Fetches url into dir, trying again after each of the retries (seconds) while it fails. A
     * ".zip" is unpacked there.
     *
     * @return the file to show, index.html for a zip; null when every try failed
     */
    static File fetch(String url, File dir, List<Integer> retries) {
        // The index i counts failed tries. Example: retries [2, 5] give tries at about 0 s, 2 s
        // and 7 s, three in all, and null after the third fails. A null or empty retry list gives
        // exactly one try.
        for (int i = 0; ; i++) {
            try {
                File file = fetchOnce(url, dir);
                if (file != null) {
                    return file;
                }
            } catch (Exception e) {
                DeveloperLog.LogE(TAG, "download " + url + " failed: " + e);
            }
            if (retries == null || i >= retries.size()) {
                return null;
            }
            try {
                Thread.sleep(retries.get(i) * 1000L);
            } catch (InterruptedException e) {
                // Being interrupted while waiting counts as a failed download.
                return null;
            }
        }
    }

    private static File fetchOnce(String url, File dir) throws IOException {
        Response response = Request.call(url, null);
        try {
            // Only 200 counts as success; any other code yields null, so fetch moves on to its
            // next retry.
            if (response.code() != 200) {
                DeveloperLog.LogE(TAG, "download " + url + " response code: " + response.code());
                return null;
            }
            // The file name is the URL's last path segment, and a name ending in ".zip", in any
            // letter case, marks an archive to unpack.
            String name = Uri.parse(url).getLastPathSegment();
            if (name.toLowerCase().endsWith(".zip")) {
                ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()));
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    if (!entry.isDirectory()) {
                        write(zip, new File(dir, entry.getName()));
                    }
                }
                // The page to show is index.html at the top of the folder, whatever entries the
                // archive held.
                return new File(dir, "index.html");
            }
            File file = new File(dir, name);
            write(new ByteArrayInputStream(response.body()), file);
            return file;
        } finally {
            // The response is closed on every path, including exceptions thrown while unpacking or
            // writing.
            IOUtil.closeQuietly(response);
        }
    }

    private static void write(InputStream in, File file) throws IOException {
        // Zip entries may sit in subfolders, so parent folders are created first.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            IOUtil.closeQuietly(out);
        }
    }
}
