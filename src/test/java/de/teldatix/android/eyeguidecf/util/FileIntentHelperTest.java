package de.teldatix.android.eyeguidecf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Shared and opened files leave the app as content URIs of its FileProvider, with the grant. */
@RunWith(RobolectricTestRunner.class)
public class FileIntentHelperTest {

    @Test
    public void filesGoOutAsProviderUrisWithTheGrant() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file is never created; the URI comes from its path alone.
        File zip = new File(context.getFilesDir(), "export/favourites.zip");

        Intent share = new Intent(Intent.ACTION_SEND);
        FileIntentHelper.attachFileExtra(share, context, Intent.EXTRA_STREAM, zip, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // A path under getFilesDir() maps to the "files" segment, so export/favourites.zip keeps
        // its relative path after it.
        assertEquals("content://com.vdrk.rokatech.fileprovider/files/export/favourites.zip", stream.toString());
        // Without the grant flag the receiving app could not read the URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        Intent view = new Intent(Intent.ACTION_VIEW);
        FileIntentHelper.setFileDataAndType(view, context, "application/pdf", zip, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Both helpers give the same URI for the same file.
        assertEquals(stream, view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
