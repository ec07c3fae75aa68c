/*
 * Downloads are queued on one background thread and run one at a time. A show's id comes from its
 * stream URL, and its status is derived instead of stored: an id in the progress map is
 * downloading, an existing file under files/shows is downloaded, and anything else is not
 * downloaded. The worker streams into a .part file and reports whole-percent progress through
 * broadcasts limited to this app. It then renames the file on success or deletes it on failure, so
 * the final file only appears once complete.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.content.Intent;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoThreadFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a past show's audio to the device and broadcasts DOWNLOAD_STATUS_CHANGED as it goes.
 * Status: 0 not downloaded (also after a failure, with a message), 1 downloading, 2 downloaded.
 */
public class ShowsDownloadManager {

    public static final String DOWNLOAD_STATUS_CHANGED = "com.sollavo.core.clients.ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED";
    public static final String ID_KEY = "ID_KEY";
    public static final String STATUS_KEY = "STATUS_KEY";
    public static final String PROGRESS_KEY = "PROGRESS_KEY";
    private static final String MESSAGE_KEY = "MESSAGE_KEY";

    private static final int STATUS_NONE = 0;
    private static final int STATUS_DOWNLOADING = 1;
    private static final int STATUS_DOWNLOADED = 2;

    private static ShowsDownloadManager sInstance;

    private final Context _context;
    /**
     * Synchronized because the worker thread writes progress while other threads read status and
     * progress.
     */
    private final Map<Long, Float> _progress = Collections.synchronizedMap(new HashMap<Long, Float>());
    private final ExecutorService _executor = Executors.newSingleThreadExecutor(new SollavoThreadFactory("ShowsDownload"));

    public static synchronized ShowsDownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ShowsDownloadManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private ShowsDownloadManager(Context context) {
        _context = context;
    }

    public long identifier(ShowModel show) {
        // Masking with 0xffffffffL reads the 32-bit hash as unsigned, e.g. a hash of -1 becomes
        // 4294967295; the same URL always maps to the same id and file name.
        return show.getStreamUrl().hashCode() & 0xffffffffL;
    }

    public int getStatus(ShowModel show) {
        long id = identifier(show);
        if (_progress.containsKey(id)) {
            return STATUS_DOWNLOADING;
        }
        return getFile(id).exists() ? STATUS_DOWNLOADED : STATUS_NONE;
    }

    public float getProgress(ShowModel show) {
        Float progress = _progress.get(identifier(show));
        return progress != null ? progress : 0.0f;
    }

    public void download(ShowModel show) {
        final long id = identifier(show);
        final String url = show.getStreamUrl();
        // Shows that are already queued, downloading or on disk are ignored, so repeated requests
        // start a single download.
        if (getStatus(show) != STATUS_NONE) {
            return;
        }
        // The id is marked before queuing, so a show that is still waiting already reports
        // downloading with progress 0.
        _progress.put(id, 0.0f);
        broadcast(id, STATUS_DOWNLOADING, 0.0f, null);
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                fetch(id, url);
            }
        });
    }

    private void fetch(long id, String url) {
        File file = getFile(id);
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getContentLength is -1 when the length is unknown; then no progress is broadcast
            // until the end.
            long length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                int percent = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // A broadcast goes out only when the whole percent changes, e.g. 25,000 of
                    // 100,000 bytes gives 25 and progress 0.25, so there are at most about one
                    // hundred per download.
                    if (length > 0 && (int) (100 * total / length) != percent) {
                        percent = (int) (100 * total / length);
                        _progress.put(id, percent / 100.0f);
                        broadcast(id, STATUS_DOWNLOADING, percent / 100.0f, null);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The rename is the commit point, because before it getStatus finds no file.
            if (!partFile.renameTo(file)) {
                throw new IOException("Cannot move the download to " + file);
            }
            _progress.remove(id);
            broadcast(id, STATUS_DOWNLOADED, 1.0f, null);
        } catch (IOException ex) {
            Logger.logE("Show download failed: " + url, ex);
            // Deleting the partial file and clearing progress put the show back to not downloaded,
            // and the message tells listeners why.
            partFile.delete();
            _progress.remove(id);
            broadcast(id, STATUS_NONE, 0.0f, ex.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(long id, int status, float progress, String message) {
        Intent intent = new Intent(DOWNLOAD_STATUS_CHANGED);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(_context.getPackageName());
        intent.putExtra(ID_KEY, id);
        intent.putExtra(STATUS_KEY, status);
        intent.putExtra(PROGRESS_KEY, progress);
        intent.putExtra(MESSAGE_KEY, message);
        _context.sendBroadcast(intent);
    }

    private File getFile(long id) {
        return new File(new File(_context.getFilesDir(), "shows"), String.valueOf(id));
    }
}
