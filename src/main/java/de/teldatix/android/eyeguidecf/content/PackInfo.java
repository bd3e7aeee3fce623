package de.teldatix.android.eyeguidecf.content;

/**
 * Holds one downloadable content package as parsed from the server's package list. Its fields are
 * set once by the constructor and read through getters.
 */
public final class PackInfo {

    protected String version = null;
    protected Long size = null;
    protected String packageName;
    protected String text;
    protected String url;

    private PackInfo() {

    }

    protected PackInfo(String version, Long size, String packageName, String text, String url) {

        this.version = version;
        this.size = size;
        this.packageName = packageName;
        this.text = text;
        this.url = url;
    }

    /**
     * Example: package "pics" with version "5" gives "pics_5.zip".
     */
    public String getFileName() {
        return packageName + "_" + version + ".zip";
    }

    public String getVersion() {
        return version;
    }

    public Long getSize() {
        return size;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
