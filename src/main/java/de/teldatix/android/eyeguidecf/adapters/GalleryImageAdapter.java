/*
 * Supplies Gallery rows, each an ImageView showing one image file from the given paths. getView
 * decodes the file at reduced resolution and keeps it in a per-path cache of soft references. It
 * then reads the EXIF orientation and builds a matrix that rotates the bitmap upright and scales
 * it to fit a 200dp square. The view's layout size is set to match.
 */
package de.teldatix.android.eyeguidecf.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidemap.lib.util.AndroidUtils;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;

public class GalleryImageAdapter extends BaseAdapter {
    private final String[] paths;
    private final LinkedHashMap<String, SoftReference<Bitmap>> bitmapCache = new LinkedHashMap<String, SoftReference<Bitmap>>();
    /**
     * Shared by every decode, so a change to inSampleSize in getView affects all later files.
     */
    private final android.graphics.BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	
    public GalleryImageAdapter(String[] paths) {
	    if (paths != null) {
		    this.paths = paths;
	    } else {
		    this.paths = new String[] {};
	    }
	    decodeOptions.inPurgeable = true;
	    decodeOptions.inInputShareable = true;
	    // Decodes at a quarter of the width and height, e.g. 4000x3000 becomes 1000x750.
	    decodeOptions.inSampleSize = 4;
    }
	
    @Override
    public int getCount() {
        return paths.length;
    }
	
    @Override
    public Object getItem(int position) {
        // The item is the position itself, not the image.
        return position;
    }
	
    @Override
    public long getItemId(int position) {
        return position;
    }
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view;

        if ((convertView != null) && (convertView instanceof ImageView)) {
            view = (ImageView) convertView;
        } else {
            view = new ImageView(parent.getContext());
        }

	    int imageWidth, imageHeight;
        // A cached entry is used only while its soft reference still holds a bitmap; otherwise the
        // file is decoded again and the entry is replaced.
        if ((bitmapCache.containsKey(paths[position]))
		        && (bitmapCache.get(paths[position]) != null)
				&& (bitmapCache.get(paths[position]).get() != null)) {
	        view.setImageBitmap(bitmapCache.get(paths[position]).get());
	        imageWidth = bitmapCache.get(paths[position]).get().getWidth();
	        imageHeight = bitmapCache.get(paths[position]).get().getHeight();
        } else {
	        Bitmap bitmap = BitmapFactory.decodeFile(paths[position], decodeOptions);
	        // Decoding with the initial sample size failed, retry once with a larger sample size.
	        if ((bitmap == null) && (decodeOptions.inSampleSize == 4)) {
		        AppLog.log("Reducing sample size for file " + paths[position]);
		        decodeOptions.inSampleSize *= 2;
		        bitmap = BitmapFactory.decodeFile(paths[position], decodeOptions);
	        }
	        if (bitmap == null) {
		        AppLog.log("Could not decode file " + paths[position]);
		        // An undecodable file shows the splash_intro drawable, which is also cached under
		        // the file's path.
		        bitmap = AndroidUtils.drawableToBitmap(ContextCompat.getDrawable(parent.getContext(), R.drawable.splash_intro));
	        }
	        bitmapCache.put(paths[position], new SoftReference<Bitmap>(bitmap));
	        view.setImageBitmap(bitmap);
	        imageWidth = bitmap.getWidth();
	        imageHeight = bitmap.getHeight();
        }

	    // 1 is the EXIF value for normal orientation; if the file's EXIF cannot be read, it stays
	    // 1 and the image is not rotated.
	    int orientation = 1;
	    try {
		    ExifInterface exif = new ExifInterface(paths[position]);
		    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, orientation);
	    } catch (IOException e) {
	    }
	    DisplayMetrics dm = EyeGuideCFApp.getInstance().getDisplayMetrics();
	    float maxWidth = 200f * dm.density;
	    float maxHeight = 200f * dm.density;
	    // Fits the image into a 200dp square: at density 2 a 1000x500 bitmap gets min(400/1000,
	    // 400/500) = 0.4, giving 400x200 pixels.
	    float scaleFactor = Math.min(maxWidth / (float) imageWidth, maxHeight / (float) imageHeight);
	    view.setTag(paths[position]);
	    view.setPadding(2, 0, 2, 0);
	    Matrix matrix = new Matrix();
	    switch (orientation) {
		    // Rotating about the origin moves the image out of view, so each case translates it
		    // back. Here, (x, y) becomes (y, -x), so shifting by the width in y restores it. For
		    // 90 and 270 degrees, width and height are swapped so the layout matches the turned
		    // image.
		    case ExifInterface.ORIENTATION_ROTATE_270: {
			    matrix.postRotate(270);
			    matrix.postTranslate(0, imageWidth);
			    int temp = imageHeight;
			    imageHeight = imageWidth;
			    imageWidth = temp;
			    break;
		    }
		    case ExifInterface.ORIENTATION_ROTATE_180: {
			    matrix.postRotate(180);
			    matrix.postTranslate(imageWidth, imageHeight);
			    break;
		    }
		    case ExifInterface.ORIENTATION_ROTATE_90: {
			    matrix.postRotate(90, 0, 0);
			    matrix.postTranslate(imageHeight, 0);
			    int temp = imageHeight;
			    imageHeight = imageWidth;
			    imageWidth = temp;
			    break;
		    }
	    }
	    // Scaling after the rotation shrinks the already translated image as a whole.
	    matrix.postScale(scaleFactor, scaleFactor);
	    view.setLayoutParams(new Gallery.LayoutParams(Math.round(imageWidth * scaleFactor), Math.round(imageHeight * scaleFactor)));
	    view.setScaleType(ImageView.ScaleType.MATRIX);
	    view.setImageMatrix(matrix);

        return view;
    }

}
