/*
 * Describes a page to open: an app URI, an optional argument Bundle, an optional captured fragment
 * state and a label, all carried through a Parcel. The constructor rewrites the URI with
 * GuideUriBuilder.fileToAppUri. disableSplashAndTracking returns a modified copy and leaves the
 * original unchanged. writeToParcel and the Parcel constructor must handle the four fields in the
 * same order.
 */
package de.teldatix.android.eyeguidecf.util;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import de.teldatix.android.eyeguidecf.AppLog;

public class PageRequest implements Parcelable {
    private Uri uri;
    private Bundle bundle;
    private Fragment.SavedState savedState;
    String label;

    public PageRequest(Uri uri, Bundle bundle) {
        this.uri = GuideUriBuilder.fileToAppUri(uri);
        this.bundle = bundle;
    }

    /**
     * The Bundle is copied into a new one, so flags added to the copy do not appear in the
     * source's Bundle; the URI and saved state are assigned by reference.
     */
    private PageRequest(PageRequest r) {
        uri = r.uri;
        if (r.bundle != null)
            bundle = new Bundle(r.bundle);
        else
            bundle = null;
        if (r.savedState != null)
            savedState = r.savedState;
        label = r.label;
    }

    public PageRequest disableSplashAndTracking() {
        PageRequest req = new PageRequest(this);

        // A request created without arguments gets an empty Bundle so the two flags can be stored.
        if (req.bundle == null)
            req.bundle = new Bundle();

        // Flags are stored as the String "true", not as boolean values.
        req.bundle.putString("noSplash", "true");
        req.bundle.putString("noTracking", "true");
        return req;
    }

    public Uri getUri() {
        return uri;
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * State is captured only when getActivity() is non-null; otherwise any earlier saved state is kept.
     */
    public void saveState(Fragment fragment) {
        if (fragment.getActivity() != null) {
            savedState = fragment.getFragmentManager().saveFragmentInstanceState(fragment);
        }
    }

    public Fragment.SavedState getSavedState() {
        return savedState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeParcelable(bundle, flags);
        dest.writeParcelable(savedState, flags);
        dest.writeString(label);
        AppLog.log("writeToParcel " + uri + " data size: " + dest.dataSize());
    }

    public static final Parcelable.Creator<PageRequest> CREATOR = new Parcelable.Creator<PageRequest>() {
        public PageRequest createFromParcel(Parcel in) {
            return new PageRequest(in);
        }

        public PageRequest[] newArray(int size) {
            return new PageRequest[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel wrote them: uri, bundle, savedState, label.
     * Changing one order without the other breaks restoring.
     */
    private PageRequest(Parcel in) {
        uri = in.readParcelable(null);
        bundle = in.readParcelable(null);
        // SavedState is read with the Fragment class loader; the URI and Bundle pass null, which
        // selects the default loader.
        savedState = in.readParcelable(Fragment.class.getClassLoader());
        label = in.readString();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
