package io.galvafen.library.rxdownload.entity;

import java.util.Locale;

/**
 * Progress of one download: bytes written so far and the total size (-1 while unknown).
 */
public class DownloadStatus {

    private final long downloadSize;
    private final long totalSize;

    public DownloadStatus(long downloadSize, long totalSize) {
        this.downloadSize = downloadSize;
        this.totalSize = totalSize;
    }

    /** Bytes written so far. */
    public long getDownloadSize() {
        return downloadSize;
    }

    /** Total size in bytes, or -1 when the server did not tell it. */
    public long getTotalSize() {
        return totalSize;
    }

    /** Progress as text with two decimals, for example "12.34%"; "0.00%" while the size is unknown. */
    public String getPercent() {
        return String.format(Locale.US, "%.2f%%", percent());
    }

    /** Progress as a whole number from 0 to 100, rounded down. */
    public long getPercentNumber() {
        if (totalSize < 0) {
            return 0;
        }
        if (totalSize == 0) {
            return 100;
        }
        return Math.min(100L, downloadSize * 100L / totalSize);
    }

    private double percent() {
        if (totalSize < 0) {
            return 0;
        }
        if (totalSize == 0) {
            // Nothing to download: an empty file is complete.
            return 100;
        }
        return Math.min(100d, downloadSize * 100d / totalSize);
    }
}
