package io.galvafen.library.rxdownload;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import io.galvafen.library.rxdownload.entity.DownloadBean;
import io.galvafen.library.rxdownload.entity.DownloadStatus;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Retrofit;

/**
 * Downloads files over HTTP through a Retrofit's OkHttp client and reports progress as an
 * Observable of {@link DownloadStatus}.
 */
public class RxDownload {

    /** Minimum bytes between two progress statuses while the total size is unknown. */
    private static final long UNKNOWN_SIZE_STEP = 256 * 1024;

    private static volatile RxDownload instance;

    private final Context context;
    private final Map<String, File> realFiles = new ConcurrentHashMap<>();
    private volatile Retrofit retrofit;
    private volatile String defaultSavePath;
    private volatile int maxThread = 3;
    private volatile int maxRetryCount = 3;
    private volatile Semaphore downloadSlots = new Semaphore(5, true);

    private RxDownload(Context context) {
        this.context = context.getApplicationContext();
        File downloads = this.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloads == null) {
            downloads = new File(this.context.getFilesDir(), "download");
        }
        this.defaultSavePath = downloads.getAbsolutePath();
    }

    /** Returns the process-wide instance. */
    public static RxDownload getInstance(Context context) {
        if (instance == null) {
            synchronized (RxDownload.class) {
                if (instance == null) {
                    instance = new RxDownload(context);
                }
            }
        }
        return instance;
    }

    /** Sets the Retrofit whose base URL resolves relative URLs and whose client does the requests. */
    public RxDownload retrofit(Retrofit retrofit) {
        this.retrofit = retrofit;
        return this;
    }

    /** Sets the directory used when a {@link DownloadBean} has no save path. */
    public RxDownload defaultSavePath(String defaultSavePath) {
        this.defaultSavePath = defaultSavePath;
        return this;
    }

    /**
     * Records the allowed number of connections per download. Downloads here always use a single
     * connection, which stays within any positive value.
     */
    public RxDownload maxThread(int maxThread) {
        this.maxThread = maxThread;
        return this;
    }

    /** Sets how many times a download that failed with an I/O error is started again. */
    public RxDownload maxRetryCount(int maxRetryCount) {
        this.maxRetryCount = Math.max(0, maxRetryCount);
        return this;
    }

    /** Sets how many downloads may run at the same time; later ones wait for a free slot. */
    public RxDownload maxDownloadNumber(int maxDownloadNumber) {
        this.downloadSlots = new Semaphore(Math.max(1, maxDownloadNumber), true);
        return this;
    }

    /**
     * Downloads the bean's URL with a GET into its save path (or the default one) under its save
     * name (or the URL's last path segment). The file is written to a temporary file next to it
     * and renamed when complete. Emits progress statuses while reading and a last status at 100%
     * once the file is in place, then completes. I/O errors restart the download up to the retry
     * count; an unsuccessful HTTP response fails with {@link HttpException}. Runs on the I/O
     * scheduler.
     */
    public Observable<DownloadStatus> download(final DownloadBean bean) {
        return Observable.<DownloadStatus>create(emitter -> {
            Semaphore slots = downloadSlots;
            try {
                slots.acquire();
            } catch (InterruptedException e) {
                emitter.tryOnError(e);
                return;
            }
            try {
                fetch(bean, emitter);
            } catch (Throwable t) {
                emitter.tryOnError(t);
            } finally {
                slots.release();
            }
        }).retry(maxRetryCount, throwable -> throwable instanceof IOException)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Returns the file downloaded for this URL in this process, or else the file with the URL's
     * last path segment as name in the default save path if it exists; null otherwise.
     */
    public File[] getRealFiles(String url) {
        File file = realFiles.get(url);
        if (file != null) {
            return new File[]{file};
        }
        String name = fileNameOf(url);
        if (name != null) {
            File derived = new File(defaultSavePath, name);
            if (derived.exists()) {
                return new File[]{derived};
            }
        }
        return null;
    }

    private void fetch(DownloadBean bean, ObservableEmitter<DownloadStatus> emitter) throws IOException {
        Retrofit retrofit = this.retrofit;
        if (retrofit == null) {
            throw new IllegalStateException("RxDownload needs a Retrofit: call retrofit(Retrofit) first");
        }
        HttpUrl url = retrofit.baseUrl().resolve(bean.getUrl());
        if (url == null) {
            throw new IllegalArgumentException("Not a valid download URL: " + bean.getUrl());
        }
        File dir = new File(bean.getSavePath() != null ? bean.getSavePath() : defaultSavePath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        String name = bean.getSaveName();
        if (name == null || name.isEmpty()) {
            name = fileNameOf(bean.getUrl());
        }
        if (name == null) {
            name = "download_" + Integer.toHexString(bean.getUrl().hashCode());
        }
        File target = new File(dir, name);

        Request request = new Request.Builder().url(url).get().build();
        Call call = retrofit.callFactory().newCall(request);
        emitter.setCancellable(call::cancel);

        File temp = File.createTempFile("rxdl", ".part", dir);
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new HttpException(retrofit2.Response.error(response.body(), response));
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Empty response body for " + url);
            }
            long total = body.contentLength();
            long downloaded = 0;
            long lastEmitted = 0;
            long lastPercent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (emitter.isDisposed()) {
                        return;
                    }
                    out.write(buffer, 0, read);
                    downloaded += read;
                    // Progress is only reported below 100%; the 100% status is sent once the
                    // file is in place.
                    if (total > 0 && downloaded < total) {
                        DownloadStatus status = new DownloadStatus(downloaded, total);
                        if (status.getPercentNumber() != lastPercent) {
                            lastPercent = status.getPercentNumber();
                            emitter.onNext(status);
                        }
                    } else if (total < 0 && downloaded - lastEmitted >= UNKNOWN_SIZE_STEP) {
                        lastEmitted = downloaded;
                        emitter.onNext(new DownloadStatus(downloaded, total));
                    }
                }
            }
            if (total >= 0 && downloaded != total) {
                throw new IOException("Download of " + url + " ended after " + downloaded + " of " + total + " bytes");
            }
            if (target.exists() && !target.delete()) {
                throw new IOException("Cannot replace " + target);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot move download to " + target);
            }
            realFiles.put(bean.getUrl(), target);
            emitter.onNext(new DownloadStatus(downloaded, downloaded));
            emitter.onComplete();
        } finally {
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /** The text after the URL's last '/', without query or fragment; null when empty. */
    private static String fileNameOf(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? null : name;
    }
}
