package io.galvafen.library.rxdownload.entity;

/**
 * Describes one file to download: its URL, the file name to save it under and the directory.
 */
public class DownloadBean {

    private final String url;
    private final String saveName;
    private final String savePath;

    private DownloadBean(Builder builder) {
        this.url = builder.url;
        this.saveName = builder.saveName;
        this.savePath = builder.savePath;
    }

    public String getUrl() {
        return url;
    }

    /** The file name to save under, or null to take it from the URL. */
    public String getSaveName() {
        return saveName;
    }

    /** The directory to save into, or null for the downloader's default directory. */
    public String getSavePath() {
        return savePath;
    }

    /** Builds a {@link DownloadBean} for one URL. */
    public static class Builder {
        private final String url;
        private String saveName;
        private String savePath;

        public Builder(String url) {
            this.url = url;
        }

        public Builder setSaveName(String saveName) {
            this.saveName = saveName;
            return this;
        }

        public Builder setSavePath(String savePath) {
            this.savePath = savePath;
            return this;
        }

        public DownloadBean build() {
            return new DownloadBean(this);
        }
    }
}
