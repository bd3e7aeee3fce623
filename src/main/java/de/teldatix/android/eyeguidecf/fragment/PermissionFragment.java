/*
 * Routes runtime permission results, and only the first grant result decides. A request for
 * several permissions therefore counts as granted when the first is granted. An empty result
 * array, which the platform delivers when the request is interrupted, counts as denied. Subclasses
 * override onPermissionGranted; showPermissionDenied defaults to a short toast.
 */
package de.teldatix.android.eyeguidecf.fragment;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.vdrk.rokatech.R;

public class PermissionFragment extends Fragment {

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(requestCode);
        } else {
            showPermissionDenied(requestCode);
        }
    }

    public void showPermissionDenied(int requestCode) {
        Toast.makeText(getContext(), R.string.no_permission_default, Toast.LENGTH_SHORT).show();
    }

    public void onPermissionGranted(int requestCode) {
        // override to react to the grant
    }
}
