package de.teldatix.android.eyeguidecf.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Hands files to other apps as content URIs of the app's FileProvider (file:// URIs are refused
 * from Android 7 on); the grant flags let the receiver read or write that one file.
 */
public final class FileIntentHelper {

    private FileIntentHelper() {
    }

    /**
     * The authority declared for the provider in the manifest.
     */
    static Uri getUri(Context context, File file) {
        // The file must lie under a path configured for that provider; otherwise getUriForFile
        // throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static void attachFileExtra(Intent intent, Context context, String name, File file, int flags) {
        intent.putExtra(name, getUri(context, file));
        // addFlags ORs the grant into the intent's existing flags.
        intent.addFlags(flags);
    }

    public static void setFileDataAndType(Intent intent, Context context, String type, File file, int flags) {
        intent.setDataAndType(getUri(context, file), type);
        intent.addFlags(flags);
    }
}
