package de.teldatix.android.eyeguidecf.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's Activity shadow builds managed dialogs with onCreateDialog(int) only, while the app
 * builds them in onCreateDialog(int, Bundle) as Android calls it. This shadow lets showDialog run
 * its real code (named in the tests' @Config that need managed dialogs).
 */
@Implements(Activity.class)
public class RealShowDialogShadow extends ShadowActivity {

	@RealObject
	private Activity realActivity;

	/**
	 * Only showDialog(int, Bundle) is replaced; ShadowActivity handles the rest.
	 */
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// @Direct calls Activity's own code and not this shadow, so onCreateDialog(int, Bundle) is
		// reached.
		return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
