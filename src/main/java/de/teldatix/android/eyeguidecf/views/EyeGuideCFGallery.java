/*
 * Gallery of photo-note images in which each item view's tag holds the image's file path. A long
 * press opens a dialog whose item index selects deleting or sharing the selected image. Deleting
 * parses the file name to find the entity the note belongs to, removes the file and the note
 * through SyncManager, then rebuilds the adapter from the remaining images or hides the gallery.
 * Every setAdapter call, from here or from outside, notifies the registered OnDataChangedListener.
 */
package de.teldatix.android.eyeguidecf.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.adapters.GalleryImageAdapter;
import de.teldatix.android.eyeguidecf.database.DatabaseManager;
import de.teldatix.android.eyeguidecf.data.model.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.data.model.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.util.FileIntentHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EyeGuideCFGallery extends Gallery {

    private OnDataChangedListener listener = null;

    /**
     * The codes are the item indexes of R.array.galleryLongClickOptions: index 0 deletes, index 1
     * shares. Other indexes only dismiss the dialog.
     */
    private enum LongClickOption {

        DELETE(0), SEND1(1);

        private int code;

        private LongClickOption(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public EyeGuideCFGallery(Context context) {
        super(context);
    }

    public EyeGuideCFGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EyeGuideCFGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
        AlertDialog.Builder adb = new AlertDialog.Builder(this.getContext());
        adb.setTitle(R.string.choose_general);

        adb.setItems(R.array.galleryLongClickOptions, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Acts on the gallery's selected view, not necessarily the item under the long
                // press.
                View view = EyeGuideCFGallery.this.getSelectedView();

                if (LongClickOption.DELETE.getCode() == which) {
                    deleteAndReload(view);
                } else if (LongClickOption.SEND1.getCode() == which) {
                    shareView(view);
                }
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = adb.create();
        alertDialog.show();
    }

    /**
     * Sends the tagged file with an image MIME type through a chooser; the helper attaches the
     * stream extra with a read-permission grant. Views without a tag are ignored.
     */
    private void shareView(View view) {

        if (view.getTag() != null) {
            String data = (String) view.getTag();
            File file = new File(data);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            FileIntentHelper.attachFileExtra(intent, getContext(), Intent.EXTRA_STREAM, file, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.notes_share_image)));
        }
    }

    /**
     * Drops the first part (the type) and the last part, joining the middle with underscores. For
     * example, [talks, ab, cd, 17.jpg] gives "ab_cd", and [dbf, X, 1.jpg] gives "X". Fewer than
     * three parts give an empty string.
     */
    private String joinNameParts(String[] nameParts) {
        if (nameParts.length == 3) {
            return nameParts[1];
        } else {
            List<String> nameList = new ArrayList<String>();

            for (int i = 1; i < nameParts.length - 1; i++) {
                nameList.add(nameParts[i]);
            }
            return TextUtils.join("_", nameList);
        }
    }

    private void deleteAndReload(View view) {
        if (view.getTag() != null && view.getTag() instanceof String) {
            String data = (String) view.getTag();
            File file = new File(data);
            // The file name is split on underscores into type, entity name and a trailing part, so
            // an entity name that contains underscores is rebuilt by joinNameParts.
            String[] mParts = file.getName().split("_");
            String type = mParts[0];
            String name = joinNameParts(mParts);
            Favouritable en = null;
            Exhibitor exhibitor = null;

            // Matched with endsWith, so the first part may carry a prefix before the host name, or
            // it is the photo note prefix the detail screens give (getShareFileName); the first
            // matching branch wins.
            if (type.endsWith(EyeGuideCFApp.getInstance().uriHostCompanies) || type.equals("dbf")) {
                exhibitor = DatabaseManager.INSTANCE.findFirm(name);
            } else if (type.endsWith(EyeGuideCFApp.getInstance().uriHostTalks) || type.endsWith(EyeGuideCFApp.getInstance().uriHostCompanyAppointment) || type.equals("dbv")) {
                en = EntityLoader.loadGuideEntity(name);
            } else if (type.endsWith(EyeGuideCFApp.getInstance().uriHostProducts)) {
                exhibitor = DatabaseManager.INSTANCE.findProduct(name);
            } else if (type.endsWith(EyeGuideCFApp.getInstance().uriHostVehicles)) {
                exhibitor = DatabaseManager.INSTANCE.findVehicle(name);
            }else if (type.endsWith(EyeGuideCFApp.getInstance().uriHostJobs) || type.equals("dbj")) {
				en = EntityLoader.getJob(name);
            }else if (type.endsWith(EyeGuideCFApp.getInstance().uriHostBrand) || type.equals("dbm")) {
                exhibitor = DatabaseManager.INSTANCE.findBrand(name);
            }else if (type.endsWith(EyeGuideCFApp.getInstance().uriHostInfo) || type.equals("dbi")) {
                exhibitor = DatabaseManager.INSTANCE.findPressInfo(name);
            }

            // Images whose name matches no entity are kept untouched; the file is deleted only
            // after a lookup succeeds.
            if (exhibitor == null && en == null) {
                return;
            }

            // The return value of delete is ignored, so the note is removed through SyncManager
            // even if the file deletion failed.
            file.delete();
            String[] images;

            if (exhibitor != null) {
                images = SyncManager.getInstance().removePicNote(exhibitor.getKey(), exhibitor.getCategory().getEntityClass(), exhibitor.getTitle(), data);

            } else {
                // Reached when no exhibitor was found; en is non-null here because unknown
                // images return before the file is deleted.
                images = SyncManager.getInstance().removePicNote(en.getKey(), en.getEntityClass(), en.getName(), data);
            }

            // A null result hides the gallery; otherwise it is refilled with the remaining paths,
            // which also notifies the listener through setAdapter.
            if (images != null) {
                this.setAdapter(new GalleryImageAdapter(images));
                this.setVisibility(View.VISIBLE);
            } else {

                this.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter);
        notifyDataChanged();
    }

    /**
     * Only one listener is held; a new call to setOnDataChangedListener replaces it, and null
     * disables notifications.
     */
    private void notifyDataChanged() {
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    public interface OnDataChangedListener {
        public void onDataChanged();

    }

    public void setOnDataChangedListener(OnDataChangedListener listener) {
        this.listener = listener;
    }
}
