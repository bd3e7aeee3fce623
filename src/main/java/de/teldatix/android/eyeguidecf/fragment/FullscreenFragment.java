package de.teldatix.android.eyeguidecf.fragment;

import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.Permissions;

/**
 * Full-screen code scanner of the dbscan host (kiosk mode only; the activity hides title and tabs
 * for it). The camera preview is decoded frame by frame, with a QR code reader when the argument
 * decodeFormat is "qrcode". A code under urlconfig location_url_prefix is a location and opens its
 * stand; any other code with a scheme is opened as a link.
 */
public class FullscreenFragment extends BaseFragment implements SurfaceHolder.Callback,
        Camera.PreviewCallback {

    /** request code of Permissions.requestCameraPermission */
    private static final int CAMERA_REQUEST = 3;

    private SurfaceHolder holder;
    private Camera camera;
    private Reader reader;

    @Override
    protected boolean shouldPreload() {
        // Neither preload nor progress: the camera preview is the whole screen.
        return false;
    }

    @Override
    protected boolean shouldShowProgress() {
        return false;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The arguments must be set. Any other decodeFormat, or none, gives MultiFormatReader,
        // which tries all formats it knows.
        reader = "qrcode".equals(getArguments().getString("decodeFormat"))
                ? new QRCodeReader() : new MultiFormatReader();
        SurfaceView view = new SurfaceView(getContext());
        view.getHolder().addCallback(this);
        return view;
    }

    @Override
    public void onCreateMenu(Menu menu) {
    }

    @Override
    public int getLayoutId() {
        // No layout resource; createContentView builds the view.
        return -1;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Kept so a later grant can attach the camera. It is set to null on destroy so a late
        // grant does nothing.
        holder = surfaceHolder;
        // The camera starts in onPermissionGranted, at once when the permission is already held.
        Permissions.requestCameraPermission(this, -1);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
        // The preview cannot run once its surface is gone.
        releaseCamera();
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // The camera opens only while a surface exists, and only one camera is open at a time.
        if (requestCode == CAMERA_REQUEST && holder != null && camera == null) {
            try {
                camera = Camera.open();
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(this);
                camera.startPreview();
            } catch (Exception e) {
                AppLog.logError(e);
                // Releases whatever opened before the failure.
                releaseCamera();
                Toast.makeText(getContext(), R.string.not_supported_feature_text,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPause() {
        // Released on pause. It opens again only through onPermissionGranted.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera previewCamera) {
        Camera.Size size = previewCamera.getParameters().getPreviewSize();
        // The source reads the first width*height bytes, the Y plane of the default NV21 preview
        // format. It is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
                size.height, 0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // no code in this frame
            return;
        } finally {
            // The reader is reset after each frame, whether or not a code was found, so no state
            // carries over.
            reader.reset();
        }
        // Released first so no further frame opens a second code.
        releaseCamera();
        openCode(result.getText());
    }

    /**
     * A location code opens its stand; any other text with a scheme is opened as a link.
     */
    private void openCode(String text) {
        String prefix = EyeGuideCFApp.getInstance().getUrlConfig().getString("location_url_prefix");
        // A missing or empty prefix turns off location matching. With prefix P, the text P42 opens
        // stand 42.
        if (!TextUtils.isEmpty(prefix) && text.startsWith(prefix)) {
            String code = text.substring(prefix.length());
            AnalyticsTracker.getInstance().trackQrScan(code, prefix);
            callbacks.handleUri(GuideUriBuilder.standIdUri(code));
        } else if (Uri.parse(text).getScheme() != null) {
            AnalyticsTracker.getInstance().trackQrScan(text, null);
            callbacks.handleUri(Uri.parse(text));
        } else {
            Toast.makeText(getContext(), R.string.not_supported_feature_text,
                    Toast.LENGTH_LONG).show();
            // scanning goes on
            onPermissionGranted(CAMERA_REQUEST);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping so no frame reaches a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
