/*
 * Shows a single image that fills the fragment's view. The image is scaled to cover the whole view
 * and centred, so any overflow on one axis is cropped equally on both sides. A global layout
 * listener, registered once the activity exists, re-runs applyImage whenever the view's size
 * changes; viewWidth and viewHeight record the last size that was applied. A blank imagePath
 * selects the localized placeholder file, and any other value selects the named background file
 * from storage.
 */
package de.teldatix.android.eyeguidecf.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.vdrk.rokatech.R;

import java.io.File;

import lib.common.text.Strings;
import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.util.AppUtils;

public class ImageFragment extends BaseFragment {

	private static boolean sFirstLayout = true;

	/**
	 * Last size applyImage ran for. The initial -1 makes sure the first measured layout always
	 * triggers it.
	 */
	private int viewWidth = -1;
    private int viewHeight = -1;
	private String imagePath;
	private Bitmap originalBitmap;
	/**
	 * Kept until onDestroy clears them; scaledBitmap is the one the ImageView displays.
	 */
	private Bitmap scaledBitmap;

    @Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	final View view = inflater.inflate(R.layout.fragment_image, container, false);

		return view;
    }

    @Override
    public boolean isSplashEnabled() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return -1;
    }

    @Override
    public void onCreateMenu(Menu menu) {
    }

	@Override
	protected boolean shouldPreload() {
		return false;
	}

    @Override
    protected boolean shouldShowProgress() {
    	return false;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// re-apply the image whenever the view size changes
				if(getView() != null) {
					int rootWidth = getView().getWidth();
					int rootHeight = getView().getHeight();
					// A zero width means the view isn't laid out yet, and scaling against it would
					// ask for a zero-width bitmap.
					if(rootWidth > 0 && (viewWidth != rootWidth || viewHeight != rootHeight)) {
						viewWidth = rootWidth;
						viewHeight = rootHeight;
						applyImage();
					}
				}
			}
		});
	}

    private void applyImage() {
		final ImageView imageView = (ImageView)getView().findViewById(R.id.fragment_image_imageview);
        imageView.setBackgroundColor(Color.WHITE);

        File imageFile = null;
        if(Strings.isBlank(imagePath)) {
			imageFile = AppUtils.findLocalizedFile("placeholder", true);
        } else {
			imageFile = StorageManager.INSTANCE.getBackgroundFile(imagePath);
        }
		// A missing file leaves the ImageView showing only its white background.
		if(imageFile != null && imageFile.exists()) {

    	   	DisplayMetrics displayMetrics = new DisplayMetrics();

    	   	getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			originalBitmap = AppUtils.loadCachedBitmap(imageFile, null);

            if(originalBitmap == null) {
                AppLog.log(getClass().getName() + " setBackground failed: bitmap null");
                return;
            }

			int scaledWidth, scaledHeight;

			// The larger factor makes the image cover the view. For example, with a 1080x1920 view
			// and a 540x1200 bitmap, xScale is 2.0 and yScale is 1.6. Scale 2.0 gives 1080x2400,
			// and the vertical shift is -(2400-1920)*0.5 = -240 with no horizontal shift.
			float xScale = (float)viewWidth / originalBitmap.getWidth();
			float yScale = (float)viewHeight / originalBitmap.getHeight();
			float scale = Math.max(xScale, yScale);

			scaledWidth = (int) (originalBitmap.getWidth() * scale);
			scaledHeight = (int) (originalBitmap.getHeight() * scale);

            try {
				scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, scaledWidth, scaledHeight, true);
            } catch(OutOfMemoryError error) {
                AppLog.log(getClass().getName() + " setBackground failed: newBitmap null");

                scaledBitmap = null;
                return;
            }
            Matrix matrix = new Matrix();
    		// The negative offsets shift the oversized bitmap by half its overflow on each axis,
    		// which centres it; the axis that fits exactly gets a zero offset.
    		matrix.postTranslate(0, -(scaledHeight - viewHeight) * 0.5f);
    		matrix.postTranslate(-(scaledWidth - viewWidth) * 0.5f, 0);

    		imageView.setScaleType(ImageView.ScaleType.MATRIX);
    		imageView.setImageBitmap(scaledBitmap);
        	imageView.setImageMatrix(matrix);
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();

		scaledBitmap = null;
		originalBitmap = null;
	}
}
