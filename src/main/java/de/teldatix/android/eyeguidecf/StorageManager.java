/*
 * Resolves where the app keeps its content and builds paths beneath that location. The content
 * lives either in the internal files dir or in the external app files dir, depending on a shared
 * storage-location setting. Data, web and picture folders get a subfolder named after the
 * installed content version, and localized folders a subfolder for the device language. The class
 * also offers synchronized stream, byte and string read/write helpers, zip extraction and
 * creation, and breadth-first clear, count and copy of directory trees. Every path getter goes
 * through getBaseDir or getDir, so changing the storage location changes all later results. File
 * copies and writes end in writeStream, and several wrappers pass checked exceptions on unchecked
 * through rethrow.
 */
package de.teldatix.android.eyeguidecf;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.content.ContentType;
import de.teldatix.android.eyeguidecf.guide2015.manager.UiCallback;
import de.teldatix.android.eyeguidecf.util.OperationCallback;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Single-instance enum: all state sits in INSTANCE and is shared by every caller, so a call to
 * setStorageLocation affects every later path lookup in the app.
 */
public enum StorageManager {

    INSTANCE;

    /**
     * SL_ALL_INTERNAL puts everything under the internal files dir. SL_DATA_INTERNAL moves only
     * the "data" folder there (see getDir) and keeps the rest external. SL_ALL_EXTERNAL keeps
     * everything external and is the value set in the constructor.
     */
    public static enum StorageLocation {
        SL_ALL_INTERNAL,
        SL_DATA_INTERNAL,
        SL_ALL_EXTERNAL
    }

    /**
     * copyDirectory reports COPY to its OperationCallback once for each file it copies.
     */
    public static enum FileOperation {
        COPY,
        EXTRACT
    }

    private StorageLocation storageLocation;
    /**
     * Stays null until getExternalFilesDir first resolves a directory; while it is null, the
     * lookup runs again on each call.
     */
    private File cachedExternalDir;

    private StorageManager() {
        this.storageLocation = StorageLocation.SL_ALL_EXTERNAL;
        this.cachedExternalDir = null;
    }

    public StorageLocation getStorageLocation() {
        return storageLocation;
    }

    public void setStorageLocation(StorageLocation value) {
        storageLocation = value;
    }

    /**
     * Only SL_ALL_INTERNAL skips the media check; SL_DATA_INTERNAL still needs mounted external
     * storage because every folder except "data" stays external.
     */
    public boolean isStorageAvailable() {
        if (getStorageLocation() == StorageLocation.SL_ALL_INTERNAL) return true;
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Static and independent of the cached directory; the platform call returns null while shared
     * storage is unavailable.
     */
    public static boolean hasExternalFilesDir() {
        return EyeGuideCFApp.getInstance().getExternalFilesDir(null) != null;
    }

    /**
     * Returns only the language part of the default locale, such as "de", and is used as a folder
     * name for localized content.
     */
    public String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }


    /**
     * Creates a missing directory together with its parents; the mkdirs result is ignored, so the
     * returned directory may still not exist. A null argument is returned as it is.
     */
    private File ensureDir(File dir) {
        if ((dir != null) && (!dir.exists())) {
            dir.mkdirs();
        }
        return dir;
    }

    private File getInternalFilesDir() {
        return ensureDir(EyeGuideCFApp.getInstance().getFilesDir());
    }

    private File getExternalFilesDir() {
        if (cachedExternalDir == null) {
            // Below API 24 the platform result is used unchanged. From API 24 on, the first entry
            // of getExternalFilesDirs replaces it when the two paths differ ignoring case, and the
            // device is logged. Any exception is swallowed and leaves the value already assigned;
            // a null first result, for example, fails in the comparison and stays cached as null.
            if (Build.VERSION.SDK_INT < 24) {
                cachedExternalDir = EyeGuideCFApp.getInstance().getExternalFilesDir(null);
            } else {
                cachedExternalDir = EyeGuideCFApp.getInstance().getExternalFilesDir(null);
                try {
                    File[] dirs = EyeGuideCFApp.getInstance().getExternalFilesDirs(null);
                    if ((dirs.length > 0) && (!dirs[0].getAbsolutePath().equalsIgnoreCase(cachedExternalDir.getAbsolutePath()))) {
                        AppLog.log("WARNING: detected getExternalFilesDir() mismatch: -" + cachedExternalDir.getAbsolutePath() + "- != -" + dirs[0].getAbsolutePath() + "-");
                        AppLog.log("Device: " + Build.MANUFACTURER + " " + Build.MODEL);
                        cachedExternalDir = dirs[0];
                    }
                } catch (Exception e) {
                    // ignore further...
                }
            }
        }
        return cachedExternalDir;
    }

    /**
     * Only SL_ALL_INTERNAL resolves to the internal dir, which is also created here; both other
     * settings return the external dir, which is not created.
     */
    public File getBaseDir() {
        switch (getStorageLocation()) {
            case SL_ALL_INTERNAL:
                return getInternalFilesDir();
            default:
                return getExternalFilesDir();
        }
    }

    /**
     * Plain string prefix test against the base dir's absolute path with no normalization, so the
     * argument should be an absolute path in the same form.
     */
    public boolean isUnderBaseDir(String path) {
        return path.startsWith(getBaseDir().getAbsolutePath());
    }

    public String getExtension(File file) {
        return getExtension(file.getAbsolutePath());
    }

    /**
     * Returns the text after the last dot only when that dot follows the last '/' or '\'.
     * Examples: "/a/x.tar.gz" gives "gz", "/a.b/file" gives "" (dot at 2, slash at 4), and
     * "/a/file." gives "".
     */
    public String getExtension(String path) {
        String extension = "";

        int dotPos = path.lastIndexOf('.');
        int slashPos = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        if (dotPos > slashPos) {
            extension = path.substring(dotPos + 1);
        }

        return extension;
    }

    /**
     * False when the base dir is missing, is not a directory, or cannot be listed (list returns
     * null); otherwise true only if it holds at least one entry.
     */
    public boolean hasBaseDirContent() {
        File file = getBaseDir();
        if (!file.exists() || !file.isDirectory()) return false;
        String[] files = file.list();
        return (files != null) && (files.length > 0);
    }

    /**
     * Checks for <data>/<database version>/<language>; unlike getDatabaseFile(true) it has no
     * English fallback.
     */
    public boolean isDatabaseInstalled() {
        File dataDir = new File(getDataDir(), getDatabaseVersion(ContentType.DATABASE));
        File file = new File(dataDir, getLanguageCode());
        return file.exists();
    }


    /**
     * Tries the language folder, then "en". If neither exists it returns the language folder, so
     * with "fr" and "en" both missing the caller gets ".../fr", which does not exist.
     */
    private File getLocalizedDir(File dir) {
        File file = new File(dir, getLanguageCode());
        if (!file.exists()) {
            file = new File(dir, "en");
            if (!file.exists()) {
                file = new File(dir, getLanguageCode());
            }
        }
        return file;
    }

    /**
     * The installed content version becomes a folder name; version 42 gives "42".
     */
    private String getDatabaseVersion(ContentType type) {
        long version = EyeGuideCFApp.getInstance().getContentManager().getInstalledVersion(type);
        return Long.toString(version);
    }

    /**
     * Always the internal files dir, whatever the storage location; a missing dir is logged and
     * created.
     */
    public File getAppFilesDir() {
        File file = EyeGuideCFApp.getInstance().getFilesDir();
        if (!file.exists()) {
            AppLog.log("Creating local dir: " + file.getAbsolutePath());
            file.mkdirs();
        }
        return file;
    }

    /**
     * "data" goes into the internal files dir only under SL_DATA_INTERNAL; under SL_ALL_INTERNAL
     * the base dir is already internal. The callers here pass create=false, so the folder is not
     * created for them.
     */
    private File getDir(String folder, boolean create) {
        File file;
        if ((getStorageLocation() == StorageLocation.SL_DATA_INTERNAL) && ("data".equals(folder))) {
            file = new File(getAppFilesDir(), folder);
        } else {
            file = new File(getBaseDir(), folder);
        }
        if (create && !file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Created under whichever base dir is current, so it moves with the storage location.
     */
    public File getUpdateDir() {
        File file = new File(getBaseDir(), "update");
        if (!file.exists()) file.mkdirs();
        return file;
    }

    /**
     * Always under the external dir, whatever the storage location; if that dir is null,
     * File(null, "logs") gives the relative path "logs".
     */
    public File getExternalLogsDir() {
        File file = new File(getExternalFilesDir(), "logs");
        if (!file.exists()) file.mkdirs();
        return file;
    }

    /**
     * Internal counterpart of getExternalLogsDir; it is always under the internal files dir and is
     * created when missing.
     */
    public File getInternalLogsDir() {
        File file = new File(getInternalFilesDir(), "logs");
        if (!file.exists()) file.mkdirs();
        return file;
    }

    /**
     * Like the external logs dir, temp is always external and is created on demand.
     */
    public File getTempDir() {
        File file = new File(getExternalFilesDir(), "temp");
        if (!file.exists()) file.mkdirs();
        return file;
    }

    public File getDataDir() {
        return getDir("data", false);
    }

    /**
     * Returns a directory despite its name: <data>/<database version>, plus the language or "en"
     * folder when isLocalized is set.
     */
    public File getDatabaseFile(boolean isLocalized) {
        File file = new File(getDataDir(), getDatabaseVersion(ContentType.DATABASE));
        if (isLocalized) {
            file = getLocalizedDir(file);
        }
        return file;
    }

    /**
     * Same path check as isDatabaseInstalled: the device-language folder under the versioned data
     * dir must exist.
     */
    public boolean isDatabaseReady() {
        File file = new File(getDatabaseFile(false), getLanguageCode());
        return file.exists();
    }

    /**
     * Only with create set are the folder and an empty file made; createNewFile leaves an existing
     * file untouched.
     */
    public File getDataFile(String file, boolean create, boolean isLocalized) throws IOException {
        File dir = getDatabaseFile(isLocalized);
        File target = new File(dir, file);
        if (create) {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (!target.exists()) {
                target.createNewFile();
            }
        }
        return target;
    }

    /**
     * Resolved in the localized database folder, so the English folder is used when the device
     * language has none; its existence is not checked.
     */
    public File getEyecBinFile() {
        return new File(getDatabaseFile(true), "eyec.bin");
    }

    public File getWebBaseDir() {
        return getDir("web", false);
    }

    /**
     * Built like getDatabaseFile: <web>/<web content version>, then the language or "en" folder
     * when isLocalized is set.
     */
    public File getWebDir(boolean isLocalized) {
        File file = new File(getWebBaseDir(), getDatabaseVersion(ContentType.WEB));
        if (isLocalized) file = getLocalizedDir(file);
        return file;
    }

    public File getWebDirCreated() {
        return getWebDir(true);
    }

    /**
     * Returns an empty string rather than null when the file is missing, so callers test with
     * isEmpty.
     */
    public String getWebFilePath(String file) {
        File pathFile = new File(getWebDir(true), file);
        if (pathFile.exists()) {
            return pathFile.getAbsolutePath();
        } else {
            return "";
        }
    }

    public File getPicsDir() {
        return getDir("pics", false);
    }

    /**
     * Root of the picture content, <pics>/<pictures version>; the ads, bg, thumbnails, MapTiles
     * and typed folders below all hang off it.
     */
    public File getPicturesDir() {
        return new File(getPicsDir(), getDatabaseVersion(ContentType.PICTURES));
    }

    public File getAdsDir() {
        return new File(getPicturesDir(), "ads");
    }

    public File getWebFile(String file) {
        return new File(getWebDirCreated(), file);
    }

    public File getThumbnailFile(String file) {
        return new File(getPicturesDir(), "thumbnails" + File.separator + file);
    }

    public File getBackgroundFile(String file) {
        return new File(getPicturesDir(), "bg" + File.separator + file);
    }

    public File getBackgroundDir() {
        return new File(getPicturesDir(), "bg");
    }

    public File getMapTileFile(String file) {
        return new File(getPicturesDir(), "MapTiles" + File.separator + file);
    }

    /**
     * Splits the background into 1024-pixel tiles, rounding up. Example: 2500 by 1024 gives maxX =
     * ceil(2.44) = 3 and maxY = 1, so three files "<mapKey>-1000-0-0.png" to "-2-0.png", indexed
     * [x][y]. Existence is not checked, and a zero size gives an empty grid.
     */
    public File[][] getTileGrid(String mapKey, float bgWidth, float bgHeight) {
        int tileWidth = 1024;
        int tileHeight = 1024;
        int maxX = (int) Math.ceil(bgWidth / ((float) tileWidth));
        int maxY = (int) Math.ceil(bgHeight / ((float) tileHeight));
        String baseName = mapKey + "-1000-";
        File[][] files = new File[maxX][maxY];
        for (int x = 0; x < maxX; x++) {
            for (int y = 0; y < maxY; y++) {
                files[x][y] = getMapTileFile(baseName + x + "-" + y + ".png");
            }
        }
        return files;
    }

    /**
     * Returns null both for a null or empty name and for a file that does not exist, so callers
     * cannot tell the two cases apart.
     */
    private File getTypedFile(String type, String file) {
        if (TextUtils.isEmpty(file)) {
            return null;
        }
        File target = new File(getPicturesDir(), type + File.separator + file);
        return (!target.exists()) ? null : target;
    }

    public File getPersonFile(String file) {
        return getTypedFile("persons", file);
    }

    public File getLogoFile(String file) {
        return getTypedFile("logos", file);
    }

    public File getBrandFile(String file) {
        return getTypedFile("brands", file);
    }

    public File getEventFile(String file) {
        return getTypedFile("events", file);
    }

    public File getPressFile(String file) {
        return getTypedFile("press", file);
    }

    /**
     * Case-insensitive prefix match: the prefix "AB" matches "ab_1.png" and "Abc.jpg". Returns
     * null for a missing dir, and listFiles can also return null when the dir cannot be read.
     */
    private File[] listFilesByPrefix(File dir, String prefix) {
        final String id = prefix.toLowerCase();
        if (!dir.exists() || !dir.isDirectory()) {
            return null;
        }
        return dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.toLowerCase().startsWith(id);
            }
        });
    }

    public File[] listAdFiles(String id) {
        return listFilesByPrefix(getAdsDir(), id);
    }

    public File[] listBackgroundFiles(String id) {
        return listFilesByPrefix(new File(getPicturesDir(), "bg"), id);
    }

    public File getExhibitorFile(String file) {
        return getTypedFile("exhibitors", file);
    }

    public File getProductFile(String file) {
        return getTypedFile("products", file);
    }

    public File getVehicleFile(String file) {
        return getTypedFile("vehicles", file);
    }

    public File getJobFile(String file) {
        return getTypedFile("jobs", file);
    }

    public File getLicenseFile(String file) {
        return getTypedFile("licenses", file);
    }

    public File getThemeFile(String file) {
        return getTypedFile("themes", file);
    }

    /**
     * Creates only one level with mkdir, so the external files dir must already exist for ".media"
     * to be made.
     */
    private File getMediaDir() {
        File file = new File(getExternalFilesDir(), ".media");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    /**
     * createNewFile throws IOException when the media dir could not be created, and returns
     * quietly if the file exists.
     */
    public File getMediaFile(String file, boolean create) throws IOException {
        File target = new File(getMediaDir(), file);
        if (create) {
            target.createNewFile();
        }
        return target;
    }


    /**
     * Creates missing parent folders first. If opening fails, the file's state is logged and the
     * open is tried once more; a second failure propagates. Data is copied in 256-byte chunks and
     * both streams are closed. Being synchronized on INSTANCE, it runs one at a time with the
     * other synchronized helpers.
     */
    public synchronized void writeStream(File file, InputStream input, boolean append) throws IOException {
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        FileOutputStream out;
        try {
            out = new FileOutputStream(file, append);
        } catch (FileNotFoundException e) {
            AppLog.logFileInfo(file);
            out = new FileOutputStream(file, append);
            AppLog.logInfo("recreating file helped: " + file.getAbsolutePath());
        }

        byte[] buffer = new byte[256];
        int count;
        while ((count = input.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        input.close();
        out.flush();
        out.close();
    }

    public synchronized void writeBytes(File file, byte[] content, boolean append) throws IOException {
        writeStream(file, new ByteArrayInputStream(content), append);
    }

    /**
     * An unknown encoding or an IO failure is rethrown unchecked through rethrow, so the method
     * declares no checked exceptions.
     */
    public synchronized void writeString(File file, String content, String encoding, boolean append) {
        try {
            byte[] bytes = content.getBytes(encoding);
            InputStream input = new ByteArrayInputStream(bytes);
            writeStream(file, input, append);
            input.close();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public synchronized void writeString(File file, String content, boolean append) {
        writeString(file, content, "UTF-8", append);
    }


    /**
     * Buffers the whole stream in memory in 255-byte chunks and closes the input, so large files
     * take their full size in heap.
     */
    public synchronized byte[] readBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[255];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        input.close();
        output.flush();
        output.close();
        return output.toByteArray();
    }

    public synchronized byte[] readBytes(File file) throws IOException {
        FileInputStream input = new FileInputStream(file);
        return readBytes(input);
    }

    /**
     * Decodes with the named charset; an unknown name throws UnsupportedEncodingException, which
     * is an IOException.
     */
    public synchronized String readString(File file, String encoding) throws IOException {
        byte[] bytes = readBytes(file);
        return new String(bytes, encoding);
    }

    public synchronized String readText(File file) throws IOException {
        return readString(file, "UTF-8");
    }


    /**
     * Unzips the source archive into the destination directory; unzip closes the file stream.
     */
    public void unzipFile(File source, File destination) throws IOException {
        // extracts the zip archive "source" into the directory "destination"
        FileInputStream input = new FileInputStream(source);
        unzip(input, destination);
    }

    /**
     * Tries mkdirs twice and logs the directory's state between the tries. mkdirs also returns
     * false for an existing directory, which is why callers check exists first.
     */
    private boolean createDirectory(File dir) {
        if (dir.mkdirs()) {
            return true;
        } else {
            AppLog.log("couldn't create directory " + dir.getAbsolutePath());
            AppLog.logDirectoryInfo(dir, false);
            // zweiter Versuch
            if (dir.mkdirs()) {
                AppLog.log("retrying to create directory helped " + dir.getAbsolutePath());
                return true;
            } else {
                AppLog.log("still couldn't create directory " + dir.getAbsolutePath());
            }
        }
        return false;
    }

    /**
     * Canonical paths resolve ".." and links. An entry passes only if it equals the target or
     * starts with the target plus a separator. With target /t, "../x" resolves to /x and is
     * rejected, and the separator suffix keeps /t2/x from passing as under /t.
     */
    private static void ensureInside(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        if (!path.equals(dirPath) && !path.startsWith(dirPath + File.separator)) {
            throw new IOException("zip entry outside of target: " + file.getPath());
        }
    }


    /**
     * The target must not be an existing file. Directory entries are created, and file entries
     * overwrite existing files after their parent folders are made, because archives may omit
     * directory entries. The caller's stream is closed in finally. A failed createDirectory shows
     * up as a failure when the file is opened.
     */
    public void unzip(InputStream inStream, File target) throws IOException {
        if (target.isFile()) throw new IOException("Can't unzip to a file");

        ZipInputStream zipStream = new ZipInputStream(inStream);

        if (!INSTANCE.isStorageAvailable()) {
            throw new IOException("SD card not accessible during unzip");
        }

        // Set by the first entry of any kind, file or directory.
        boolean filesFound = false;
        // output stream of the entry being written, closed again if writing fails
        BufferedOutputStream openStream = null;

        try {
            ZipEntry zipEntry;
            while (true) {
                zipEntry = zipStream.getNextEntry();
                if (zipEntry == null) break;
                filesFound = true;

                if (zipEntry.isDirectory()) {
                    File file = new File(target, zipEntry.getName());
                    ensureInside(target, file);
                    if (!file.exists()) {
                        createDirectory(file);
                    }
                } else {

                    // The buffer size also sets the BufferedOutputStream size.
                    byte[] buffer = new byte[2048];
                    File target_file2 = new File(target, zipEntry.getName());
                    ensureInside(target, target_file2);
                    File targetDir2 = target_file2.getParentFile();
                    if ((targetDir2 != null) && (!targetDir2.exists())) {
                        // dir anlegen, sonst scheitert das nachfolgende Schreiben
                        createDirectory(targetDir2);
                    }

                    BufferedOutputStream stream;
                    try {
                        stream = new BufferedOutputStream(new FileOutputStream(target_file2, false), buffer.length);
                    } catch (FileNotFoundException e) {
                        AppLog.logFileInfo(target_file2);
                        stream = new BufferedOutputStream(new FileOutputStream(target_file2, false), buffer.length);
                        AppLog.logInfo("reopening file helped: " + target_file2.getAbsolutePath());
                    }
                    // Tracks the open stream so finally can close it if reading or writing throws;
                    // it is reset to null after a normal close so nothing is closed twice.
                    openStream = stream;
                    int length;
                    while ((length = zipStream.read(buffer, 0, buffer.length)) != -1) {
                        stream.write(buffer, 0, length);
                    }
                    stream.flush();
                    stream.close();
                    openStream = null;
                }

                zipStream.closeEntry();
            }
            // An archive with no entries raises an unchecked RuntimeException instead of an
            // IOException; finally still closes the input.
            if (!filesFound) throw new RuntimeException("zip file is not valid while trying to unzip to " + target.getAbsolutePath());
        } finally {
            if (inStream != null) inStream.close();
            if (openStream != null) {
                openStream.flush();
                openStream.close();
            }
        }
    }


    /**
     * Directories in the list are replaced by their children until only files remain, so [a.txt,
     * sub] becomes [a.txt, sub/b.txt] and empty folders are dropped. Progress goes to the
     * callback: showMessage, onComplete with the total, then onRetry with the 1-based count after
     * each file. Failures are rethrown unchecked.
     */
    public void zip(File zipFile, File dir, UiCallback callback) {
        try {
            ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
            ArrayList<File> files = new ArrayList<File>(Arrays.asList(dir.listFiles()));
            byte[] buffer = new byte[1024];
            int count;
            ZipEntry zipEntry;
            File targetFile;
            FileInputStream fileInputStream;

            for (int i = 0; i < files.size(); i++) {//     //Replace nested folder structure with File objects for each file
                if (files.get(i).isDirectory() == true) {
                    files.addAll(Arrays.asList(files.get(i).listFiles()));
                    // remove shifts later items down, and i-- makes the next pass check the item
                    // now at index i; the children were appended at the end.
                    files.remove(i);
                    i--;
                }

            }

            callback.showMessage(R.string.share_zip_zipping);
            callback.onComplete(files.size());

            // Create ZipEntry objects for each file, and copy the file into the zip
            for (int i = 0; i < files.size(); i++) {
                targetFile = files.get(i);
                // The entry name is the path relative to dir, with the separator stripped: dir /x
                // and file /x/sub/b.txt give "sub/b.txt".
                zipEntry = new ZipEntry(targetFile.getAbsolutePath().substring(dir.getAbsolutePath().length() + 1));
                zipOutputStream.putNextEntry(zipEntry);
                fileInputStream = new FileInputStream(targetFile);
                while ((count = fileInputStream.read(buffer)) > 0) {
                    zipOutputStream.write(buffer, 0, count);

                }
                fileInputStream.close();
                callback.onRetry(i + 1);
            }

            // putNextEntry closes the previous entry on its own, so only the last one is closed
            // here.
            zipOutputStream.closeEntry();
            zipOutputStream.close();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }


    public void clearDirectory(File dir, boolean deleteRoot) {
        // Deletes every plain file, then removes directories deepest first, in reverse discovery
        // order, so each is empty before its parent. The root is removed too only when deleteRoot
        // is set.
        if (!dir.isDirectory() || !dir.exists()) {
            return;
        }

        ArrayList<File> dirs = new ArrayList<File>();
        dirs.add(dir);


        // Breadth-first walk over a list that grows as subfolders are found. Folders that cannot
        // be listed are skipped and keep their files, so deleting them later fails without notice.
        for (int i = 0; i < dirs.size(); i++) {
            File[] files = dirs.get(i).listFiles();
            if (files == null) {
                AppLog.log("cleanDirectory: cannot list files in " + dirs.get(i).getAbsolutePath());
                continue;
            }

            for (File file : files) {
                if (file.isDirectory()) {
                    dirs.add(file);
                } else {
                    file.delete();
                }
            }
        }

        // Index 0 is the root, so the lower bound 1 keeps it.
        for (int i = dirs.size() - 1; i >= (deleteRoot ? 0 : 1); i--) {
            dirs.get(i).delete();
        }
    }

    public void deleteDirectory(File dir) {
        clearDirectory(dir, true);
    }

    /**
     * Returns -1 for a non-directory. Regular files are counted breadth-first, and any entry that
     * is not a file is descended into as a directory.
     */
    public int countFiles(File dir) {
        if (!dir.isDirectory()) {
            return -1;
        }

        ArrayList<File> dirs = new ArrayList<File>();
        dirs.add(dir);

        int fileCount = 0;
        for (int i = 0; i < dirs.size(); i++) {
            File[] files = dirs.get(i).listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    fileCount++;
                } else {
                    dirs.add(file);
                }
            }
        }
        return fileCount;
    }


    /**
     * Counts files up front only when a callback is given, so progress can show copyNum of
     * fileNum. Existing targets are skipped unless overwrite is set, and skipped files are not
     * reported, so copyNum may end below fileNum. A file in the way of a subfolder throws, leaving
     * the files copied so far in place.
     */
    public void copyDirectory(File srcDir, File dstDir, boolean overwrite, OperationCallback<FileOperation> callback) throws IOException {
        if (!srcDir.exists() || !srcDir.isDirectory()) {
            throw new IOException("Source does not exists, or not an directory: " + srcDir.getAbsolutePath());
        }
        if (dstDir.exists() && !dstDir.isDirectory()) {
            throw new IOException("Target exists, but is not an directory: " + dstDir.getAbsolutePath());
        }

        ArrayList<File> srcDirs = new ArrayList<File>();
        ArrayList<File> dstDirs = new ArrayList<File>();
        srcDirs.add(srcDir);
        dstDirs.add(dstDir);

        if (!dstDir.exists()) {
            dstDir.mkdirs();
        }

        int fileNum = 0;
        int copyNum = 0;
        if (callback != null) {
            fileNum = countFiles(srcDir);
        }

        // srcDirs and dstDirs grow together, so index i always pairs a source folder with its
        // destination.
        for (int i = 0; i < srcDirs.size(); i++) {
            File currentSrc = srcDirs.get(i);
            File currentDst = dstDirs.get(i);
            File[] files = currentSrc.listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    File target = new File(currentDst, file.getName());
                    if (!target.exists() || overwrite) {
                        copyFile(file, target);
                        if (callback != null) callback.onOperationResult(FileOperation.COPY, ++copyNum, fileNum);
                    }
                } else if (file.isDirectory()) {
                    File target = new File(currentDst, file.getName());
                    if (target.exists() && !target.isDirectory()) {
                        throw new IOException("Target exists, but is not an directory.\r\n" + target.getAbsolutePath());
                    } else if (!target.exists()) {
                        target.mkdir();
                    }
                    dstDirs.add(target);
                    srcDirs.add(file);
                }
            }
        }
    }

    public void copyDirectory(File srcDir, File dstDir, boolean overwrite) throws IOException {
        copyDirectory(srcDir, dstDir, overwrite, null);
    }

    /**
     * A source that is not a file is only logged; opening it then fails, is retried once and
     * rethrown unchecked. A directory at the destination throws, and an existing file is
     * overwritten.
     */
    public void copyFile(File srcFile, File dstFile) {
        try {
            if (!srcFile.isFile()) {
                AppLog.log("source is not an file: " + srcFile.getAbsolutePath());
            }
            if (dstFile.exists() && !dstFile.isFile()) {
                throw new IOException("target exists but is not an file: " + dstFile.getAbsolutePath());
            }

            FileInputStream in;
            try {
                in = new FileInputStream(srcFile);
            } catch (FileNotFoundException e) { // heißt: kann nicht gelesen werden
                AppLog.logFileInfo(srcFile);
                in = new FileInputStream(srcFile);
                AppLog.logDebug("reopening file helped: " + srcFile.getAbsolutePath());
            }

            writeStream(dstFile, in, false);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // rethrows any throwable, including checked ones, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged at runtime. The
        // RuntimeException return type only lets callers write "throw rethrow(th)"; the method
        // never returns.
        throw (T) thrown;
    }

}
