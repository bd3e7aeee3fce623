package de.teldatix.android.eyeguidecf.views.handlers;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import de.teldatix.android.eyeguidecf.util.FileIntentHelper;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageItemClickListener implements AdapterView.OnItemClickListener {
    public ImageItemClickListener() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;

            if (iv.getTag() instanceof String) {
                try {
                    String filePath = (String) iv.getTag();

                    File file = new File(filePath);
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // FileIntentHelper fills in the intent's data and type for this file.
                    FileIntentHelper.setFileDataAndType(intent, iv.getContext(), "image/*", file, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    iv.getContext().startActivity(intent);

                } catch (Exception exception) {
                    // Failures are logged at SEVERE and not rethrown, for example
                    // ActivityNotFoundException when no app handles the intent.
                    Logger.getLogger(ImageItemClickListener.class.getName()).log(Level.SEVERE, null, exception);
                }
            }
        }
    }
}
