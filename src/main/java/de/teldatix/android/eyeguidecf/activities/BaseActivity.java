/*
 * Provides the shared base for the app's screens: creation setup, storage monitoring, dialog
 * handling and Bluetooth prompts. onCreate picks an entry animation, fetches the connectivity
 * manager, creates the task scheduler and registers a storage receiver. It then hands layout setup
 * to the subclass through initUi, and any failure there is logged and rethrown. Dialogs go through
 * the platform's id-based onCreateDialog: fixed ids build loading, ad, website, storage-error,
 * Bluetooth and notice dialogs, and other ids are delegated to createDialog. The dialog and
 * dialogId fields track the one current dialog until closeDialog clears them.
 */
package de.teldatix.android.eyeguidecf.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.dialogs.AlertDialogs;
import de.teldatix.android.eyeguidecf.beacon.BeaconScanner;
import de.teldatix.android.eyeguidecf.content.AdManager;
import de.teldatix.android.eyeguidecf.graphics.BitmapUtils;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.Permissions;
import de.teldatix.android.eyeguidecf.util.TaskScheduler;
import de.teldatix.android.eyeguidecf.util.TypefaceHelper;
import de.teldatix.android.eyeguidecf.views.AnimatedFileImageView;

import java.io.File;

/**
 * Subclasses must implement initUi. They may override createDialog for their own dialog ids,
 * onPreloadError for setup failures, onDialogShown and onDialogDismissed for the nag dialog, and
 * onClick for views wired to this listener.
 */
public abstract class BaseActivity extends AppCompatActivity implements
		View.OnClickListener {

	/**
	 * Ids for showDialog. Any id not handled in onCreateDialog's switch is passed to createDialog,
	 * so subclass ids must not reuse these values.
	 */
	public static final int DIALOG_LOAD = 1;
	protected static final int DIALOG_SDCARD_ERROR = 3;
	public static final int DIALOG_CONNECTING_WIFI = 10;
	public static final int DIALOG_NAG = 14;
	public static final int DIALOG_WEBSITE_OPEN = 13;
	private static final int DIALOG_TAGGING_CODE_NOT_SUPPORTED = 17;
	protected static final int DIALOG_BLUETOOTH_MESSAGE = 22;
	public static final int DIALOG_POPUP = 23;
	private static final int DIALOG_APP_NOT_FOUND = 24;

	/**
	 * Request codes; REQUEST_ENABLE_BT is matched in onActivityResult, and REQUEST_COARSE_LOCATION
	 * is passed with the location permission request.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_COARSE_LOCATION = 4;

	private final boolean DEBUG = false;
	/**
	 * The dialog most recently built by onCreateDialog, or null once closeDialog runs; dialogId
	 * holds its id, with -1 meaning none.
	 */
	private Dialog dialog;
	private int dialogId;
	/**
	 * Created in onCreate; onStop calls cancelAll on it, so it must exist before the activity
	 * stops.
	 */
	protected TaskScheduler helper;
	MediaReceiver mediaReceiver;
	private final IntentFilter intentFilter = new IntentFilter();

	/** This activity's {@link ConnectivityManager} field. */
	protected ConnectivityManager connectivityManager;

	public Dialog getDialog() {
		return this.dialog;
	}

	public int getDialogId() {
		return this.dialogId;
	}

	
	/**
	 * The "file" data scheme is needed because media broadcasts carry the mount point as a file
	 * URI; a filter without a scheme would not match them.
	 */
	private void registerMediaReceiver() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addDataScheme("file");

		this.mediaReceiver = new MediaReceiver();
		registerReceiver(this.mediaReceiver, filter);
	}

	/**
	 * Unregister media receiver.
	 */
	private void unregisterMediaReceiver() {
		// The null check skips unregistering when registerMediaReceiver never ran, since
		// unregisterReceiver throws for a receiver that is not registered.
		if (this.mediaReceiver != null) {
			unregisterReceiver(this.mediaReceiver);
		}
	}

	/** Respond to a failure to preload the activity's content. */
	private void handlePreloadFailure(final Exception e) {
		// dismiss any dialog
		closeDialog();

		// log the failure
		AppLog.log(this.getClass().toString() + " Preload task failed", e);

		// invoke any implementation-specific behavior for handling failure
		try {
			// Whether or not the subclass hook itself throws, this method always ends by throwing,
			// so onCreate never returns normally after initUi fails.
			onPreloadError(e);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		// re-throw the original exception
		throw new RuntimeException(e);
	}

	/** Remove the active dialog box, if any. */
	public final synchronized void closeDialog() {
		// Dismissing and then calling removeDialog drops the activity's cached instance, so the
		// next showDialog with the same id runs onCreateDialog again and builds fresh content.
		if (this.dialog != null) {
			dialog.dismiss();
			removeDialog(this.dialogId);
			this.dialog = null;
			this.dialogId = -1;
		}
	}

	/** @see android.app.Activity#onStop() */
	@Override
	protected void onStop() {
		// Tasks are cancelled on every stop, so work scheduled on helper does not outlive the
		// visible activity.
		super.onStop();
		// cancel all tasks
		this.helper.cancelAll();
	}
	

	/** @see android.app.Activity#onPause() */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	
	public static synchronized void touchLock() {
	}

	/** Called when the activity is first created. */
	public void onCreate(final Bundle savedInstanceState) {
		// Exactly one entry transition is applied: a slide in from the left, a slide out to the
		// left, or by default a slide in from the right.
		super.onCreate(savedInstanceState);
		// apply start animation
		if (getIntent().hasExtra(AppConfig.EXTRA_SLIDE_IN_FROM_LEFT)) {
			overridePendingTransition(R.anim.slide_left_to_middle,
					R.anim.no_fade_center);
		} else if (getIntent().hasExtra(AppConfig.EXTRA_SLIDE_OUT_TO_LEFT)) {
			overridePendingTransition(R.anim.no_fade_center,
					R.anim.slide_middle_to_left);
		} else {
			overridePendingTransition(R.anim.slide_right_to_middle,
					R.anim.no_fade_center);
		}

		// Obtain a reference to the application's connectivity manager.
		this.connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// create new instance of the task helper
		this.helper = new TaskScheduler();
		// register broadcast listeners
		registerMediaReceiver();
		// --------------------------------------------------------------------------------------
		// initialize ui elements
		// --------------------------------------------------------------------------------------
		this.dialogId = -1;
		// Subclass setup runs last, after the scheduler and receiver exist; an exception is routed
		// to handlePreloadFailure, which closes any dialog and rethrows.
		try {
			// delegate ui initialization to subclass
			initUi(savedInstanceState);
		} catch (Exception e) {
			// invoke the activity-specific behavior for handling the failure
			AppLog.log("initializeUI failed", e);
			handlePreloadFailure(e);
		}
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered before super.onDestroy, matching the registration made in
		// onCreate.
		unregisterMediaReceiver();
		super.onDestroy();
	}

	/** Open the specified URL using a new web browser activity. */
	protected void openUrl(String url) {
		Intent browserIntent = null;
		String prefix = "";

		// ensure url prefix is fully qualified
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			prefix = "http://";
		}
		// open url in a new browser activity
		try {
			AnalyticsTracker.getInstance().trackUrlView(url, "");
			browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(prefix
					+ url));
		} catch (Exception e) {
			AppLog.log(e);
		}
		if (browserIntent != null) {
			startActivity(browserIntent);
		}
	}

	/**
	 * Handles click events occuring on ui items within the activity's
	 * layout.<br>
	 */
	public void onClick(final View v) {
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// This runs before each showing of a managed dialog, and custom fonts are applied only
		// when typefaces are loaded and the dialog is an AlertDialog; other dialog types keep the
		// default fonts.
		if (TypefaceHelper.hasTypefaces() && (dialog instanceof AlertDialog)) {
			AlertDialog alertDialog = (AlertDialog) dialog;

			// Fetch dialog elements
			TextView message = (TextView) alertDialog
					.findViewById(android.R.id.message);
			Button button1 = (Button) alertDialog
					.findViewById(android.R.id.button1);
			Button button2 = (Button) alertDialog
					.findViewById(android.R.id.button2);
			Button button3 = (Button) alertDialog
					.findViewById(android.R.id.button3);

			// Apply Fonts
			TypefaceHelper.applyTypeface(message);
			TypefaceHelper.applyTypeface(button1);
			TypefaceHelper.applyTypeface(button2);
			TypefaceHelper.applyTypeface(button3);
		}
	}

	/** Creates a new dialog box having the specified <code>id</code>. */
	@Override
	protected Dialog onCreateDialog(final int id, final Bundle args) {

		// The id is recorded first; if no dialog gets built, the check after the switch resets it
		// to -1.
		this.dialogId = id;
		switch (id) {
		// The message comes from the "load_dialog_message" extra; a null bundle, a missing key or
		// an empty string falls back to the loading_text resource. ProgressDialog.show displays
		// the dialog immediately.
		case DIALOG_LOAD:
			// create a new progress dialog and set its content message
			String loadDialogText = "";
			if (args != null) {
				loadDialogText = args.getString("load_dialog_message");
			}
			if (!TextUtils.isEmpty(loadDialogText)) {
				this.dialog = ProgressDialog.show(this, "", loadDialogText,
						true);
			} else {
				this.dialog = ProgressDialog.show(this, "",
						getString(R.string.loading_text), true);
			}
			break;
		case DIALOG_CONNECTING_WIFI:
			// create a new progress dialog and set its content message
			this.dialog = ProgressDialog.show(this, "",
					getString(R.string.connecting_wifi), true);
			break;
		// Both ids share one image layout; the nag uses the ad manager's default file and the
		// popup uses its popup file.
		case DIALOG_NAG:
		case DIALOG_POPUP:
			// create a new image dialog and set all contents
			View adLayout = LayoutInflater.from(this).inflate(
					R.layout.dialog_ad, null);
			File adFile;
			if (DIALOG_NAG == id) {
				adFile = AdManager.getInstance().getDefaultFile();
			} else if (DIALOG_POPUP == id) {
				adFile = AdManager.getInstance().popupFile();
			} else {
				adFile = null;
			}
			// Without an ad file there is nothing to display, so no dialog is returned.
			if (adFile == null) {
				return null;
			}		

			AnimatedFileImageView imageView = (AnimatedFileImageView) adLayout
					.findViewById(R.id.ad_dialog_image);

			// Tapping the image closes the dialog, and for the nag only it also advances to the
			// next nag.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					closeDialog();
					if (DIALOG_NAG == id) {
						AdManager.getInstance().advanceNag();
					}
				}
			});

			try {
				imageView.setImageFile(adFile);
			} catch (OutOfMemoryError e) {
				AppLog.log("out of memory while showing nag screen");
				return null;
			}

			imageView.setStripeScale(false);

			// set the new layout
			DisplayMetrics metrics = BitmapUtils.getDisplayMetrics();
			// The image is sized to 80% of the screen in each dimension, for example 1080×1920
			// pixels gives 864×1536.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					(metrics.widthPixels * 8) / 10, (metrics.heightPixels * 8) / 10);
			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			adLayout.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			this.dialog = new Dialog(this, R.style.ThemeDialogCustom);
			this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.dialog.setContentView(adLayout);
			this.dialog.setCancelable(true);
			this.dialog.setCanceledOnTouchOutside(true);
			// Only the nag dialog records a view and gets cancel, dismiss and show listeners; the
			// popup has none of these.
			if (DIALOG_NAG == id) {
				AnalyticsTracker.getInstance().trackOverlayView(
						AdManager.getInstance().getDefaultDestination());
				// Cancelling the nag, by back press or an outside touch, also advances it, just
				// like tapping the image.
				this.dialog
						.setOnCancelListener(new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								AdManager.getInstance().advanceNag();
							}
						});

				this.dialog
						.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								// The subclass hook runs before closeDialog clears the dialog
								// fields.
								onDialogDismissed();
								closeDialog();
							}
						});

				this.dialog
						.setOnShowListener(new OnShowListener() {
							@Override
							public void onShow(DialogInterface dialogInterface) {
								onDialogShown();
							}
						});

			}
			break;
		case DIALOG_WEBSITE_OPEN:
			// This case reads args directly, so showDialog must pass a bundle holding "uri"; a
			// null or empty uri builds no new dialog.
			final String uri = args.getString("uri");
			// open url in a new browser activity
			if (uri != null && !uri.equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(this.getString(R.string.open_website) + " "
						+ uri)
						.setPositiveButton(getString(R.string.yes_text),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											int id) {
										Intent browserIntent = null;
										// open url in a new browser activity
										try {
											AnalyticsTracker.getInstance()
													.trackUrlView(uri, "");
											// GuideUriBuilder.withHttpPrefix prepares the address
											// before it is parsed; a failure while parsing or
											// tracking is logged and nothing is opened.
											browserIntent = new Intent(
													Intent.ACTION_VIEW, Uri
															.parse(GuideUriBuilder
																	.withHttpPrefix(uri)));
										} catch (Exception e) {
											AppLog.log(e);
										}
										if (browserIntent != null) {
											try {
												startActivity(browserIntent);
											} catch (Exception e) {
												// If no activity can open the link, the user sees a
												// short toast instead of a crash.
												Toast.makeText(
														getApplicationContext(),
														R.string.opening_browser_failed,
														Toast.LENGTH_SHORT)
														.show();
												AppLog.log(e);
											} // end try
										} // end if

										// cancel fires the cancel listener below, which calls
										// closeDialog, so the cached dialog is discarded after
										// either answer.
										dialog.cancel();
									}
								})
						.setNegativeButton(getString(R.string.no_text),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										dialog.cancel();
									}
								})
						.setOnCancelListener(new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								closeDialog();
							}
						});
				this.dialog = builder.create();
			}
			break;

		// This dialog cannot be cancelled; its only button ends the process through QuitListener.
		case DIALOG_SDCARD_ERROR:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			QuitListener quitListener = new QuitListener();

			builder.setMessage(this.getString(R.string.sdcard_error_text))
					.setPositiveButton(getString(R.string.quit_text),
							quitListener).setCancelable(false);
			this.dialog = builder.create();
			break;
		case DIALOG_BLUETOOTH_MESSAGE:
			this.dialog = AlertDialogs.showResDialog(this, R.string.bleb_message,
					R.string.bleb_title, R.string.yes_text, R.string.no_text,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Saying yes stores the preference and then starts the BLE service at
							// once if Bluetooth is on. Otherwise it asks to enable Bluetooth, but
							// only while BeaconScanner reports an active event with lead.
							EyeGuideCFApp app = EyeGuideCFApp.getInstance();
							app.putBooleanPref("bleServiceEnabled", true);

							AnalyticsTracker.getInstance().trackBeaconPermission(
									true);
							
							if (app.isBluetoothEnabled()) {
								app.startBleService();
								
							} else if (BeaconScanner.isEventActiveWithLead()) {
								requestBluetoothEnable();
							} 
							// Must also ask for location permission
							if (ActivityCompat.checkSelfPermission(BaseActivity.this,
										Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
									// Access to the location has not been granted to the app.
									// Request it to the user.
									Permissions
											.requestPermissionWithRationale(
													BaseActivity.this,
													Manifest.permission.ACCESS_COARSE_LOCATION, REQUEST_COARSE_LOCATION);

									
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AnalyticsTracker.getInstance().trackBeaconPermission(
									false);
							// Declining stores the preference as false; no service or permission
							// is requested.
							EyeGuideCFApp.getInstance().putBooleanPref(
									"bleServiceEnabled", false);
						}
					});
			break;

		case DIALOG_TAGGING_CODE_NOT_SUPPORTED: {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage(R.string.tagging_code_not_supported);
			adb.setCancelable(true);
			this.dialog = adb.create();
			this.dialog.setCanceledOnTouchOutside(true);
			this.dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					closeDialog();
				}
			});
			break;
		}

		// This dialog is returned directly, so the dialog field does not change for this case.
		case DIALOG_APP_NOT_FOUND: {
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setPositiveButton(getString(R.string.quit_text),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						});
	
				adb.setCancelable(true);
				adb.setMessage(getString(R.string.app_not_found));
				adb.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						closeDialog();
					}
				});
				return adb.create();
			}
	
		// Unknown ids go to the subclass; the default createDialog returns null.
		default:
			// specify the dialog instance to show using the subclass.
			this.dialog = createDialog(id);
			break;
		}

		// check if dialog was initialized
		if (this.dialog == null) {
			// indicate that dialog was not initialized
			this.dialogId = -1;
		}
		return this.dialog;
	}


	/**
	 * Enabling is requested from the user through the system; devices without an activity for this
	 * intent are silently skipped.
	 */
	public void requestBluetoothEnable() {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

		try {
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} catch (ActivityNotFoundException e) {
			// Do nothing
		}
	}

	/** Called to handle activity result. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a cancelled Bluetooth enable request shows this notice; all other results go only
		// to the superclass.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			// Bluetooth not enabled.
			AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.bleb_bluetooth_disabled)
					.setTitle(R.string.bleb_title).setPositiveButton(android.R.string.ok, null)
					.setCancelable(true).create();

			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

	/**
	 * Called when the user hits the back button of the underlying device.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here: it performs the normal back action and then replaces the
		// exit animation with a slide to the right. All other keys go to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			{
				super.onBackPressed();
				overridePendingTransition(0, R.anim.slide_middle_to_right);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Quit if receiving MEDIA_* unmounted intents. */
	public final class MediaReceiver extends BroadcastReceiver {

		/** Called when the activity receives a external storage broadcast. */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// The action is checked again even though the filter already limits it, so only these
			// four removal actions finish the activity.
			if (Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)
					|| Intent.ACTION_MEDIA_REMOVED.equals(action)
					|| Intent.ACTION_MEDIA_SHARED.equals(action)
					|| Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
				AppLog.log(BaseActivity.this.getClass(), "closing due to "
						+ action);
				// quit.
				BaseActivity.this.finish();
			}
		}
	}

	/**
	 * Default does nothing; subclasses may override it.
	 */
	public void handleUri(Uri uri) {
		return;
	}

	/**
	 * Called from onCreate after the shared setup; an exception thrown here goes through
	 * handlePreloadFailure.
	 */
	protected abstract void initUi(Bundle savedInstanceState);

	/**
	 * Default does nothing, so a setup failure is only logged and rethrown.
	 */
	protected void onPreloadError(Exception e) {
		return;
	}

	/**
	 * Return a new Dialog with the specified <code>id</code>.
	 *
	 * @param id the dialog id
	 * @return the dialog.
	 */
	protected Dialog createDialog(int id) {
		return null;
	}

	/** Called when a dialog is shown. */
	protected void onDialogShown() {
		// do nothing.
	}

	/** Called when a dialog is dismissed. */
	protected void onDialogDismissed() {
		// do nothing
	}

	/**
	 * Ends the whole app process, not just this activity.
	 */
	private final class QuitListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

}
