/*
 * Drives startup as a chain of ContentManager callbacks. initUi shows a spinner and waits for
 * init, and onInitDone then registers for the content feed. Offered packs are applied at once
 * under EXTRA_AUTO_UPDATE, or after the user confirms. Otherwise, and after a failed update, the
 * flow moves on to the app-version check. A newer app version offers the store page, and the flow
 * ends in openMain, which forwards the launch URI and extras to EgcfFragmentActivity and finishes.
 * progressDialog exists only while an update runs.
 */
package de.teldatix.android.eyeguidecf.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.dialogs.ConfirmDialogs;
import de.teldatix.android.eyeguidecf.activities.dialogs.MarketUpdateDialogs;
import de.teldatix.android.eyeguidecf.activities.dialogs.UpdateProgressDialog;
import de.teldatix.android.eyeguidecf.content.ContentCallback;
import de.teldatix.android.eyeguidecf.content.ContentManager;
import de.teldatix.android.eyeguidecf.content.PackInfo;

import java.util.List;

/**
 * The launcher: installs the bundled content packs, opens the local databases, checks for content
 * and app updates and then opens the main screen with the URI and extras it was started with.
 */
public class StartActivity extends BaseActivity implements ContentCallback.ThrowableCallback,
		ContentCallback.FeedCallback, ContentCallback.ErrorCallback, ContentCallback.BooleanCallback {

	/**
	 * When the launch intent carries this extra, offered packs are applied without asking;
	 * openMain strips it before forwarding.
	 */
	public static final String EXTRA_AUTO_UPDATE = "EyeGuideCFActivity.EXTRA_AUTO_UPDATE";

	private UpdateProgressDialog progressDialog;
	private PackInfo progressPack;

	@Override
	protected void initUi(Bundle savedInstanceState) {
		setContentView(new ProgressBar(this));
		getContentManager().addInitListener(this);
	}

	@Override
	public void onDestroy() {
		getContentManager().removeListener(this);
		super.onDestroy();
	}

	private ContentManager getContentManager() {
		return EyeGuideCFApp.getInstance().getContentManager();
	}

	/**
	 * Init is done: the configs are loaded and the favourites, downloads and appointments attached
	 * (ContentManager.reloadApp).
	 */
	@Override
	public void onInitDone() {
		getContentManager().addContentListener(this);
	}

	@Override
	public void onThrowable(Throwable t) {
		AppLog.log(t);
		showDialog(DIALOG_SDCARD_ERROR);
	}

	@Override
	public void onFeedLoaded(String text, final List<PackInfo> packs) {
		// Callbacks can arrive after finish(), for example after openMain; in that case nothing
		// more is started.
		if (isFinishing()) {
			return;
		}
		if (packs == null) {
			// With no pack list there is nothing to apply, so the flow goes straight to the
			// app-version check.
			getContentManager().addVersionListener(this);
		} else if (getIntent().hasExtra(EXTRA_AUTO_UPDATE)) {
			startUpdate(packs);
		} else {
			ConfirmDialogs.createConfirmDialog(this, text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startUpdate(packs);
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining skips the update but still continues with the version check.
					getContentManager().addVersionListener(StartActivity.this);
				}
			}).show();
		}
	}

	@Override
	public void onFeedError(Exception e) {
		AppLog.logException(StartActivity.class, e);
		getContentManager().addVersionListener(this);
	}

	private void startUpdate(List<PackInfo> packs) {
		progressDialog = new UpdateProgressDialog(this);
		progressDialog.show();
		getContentManager().startUpdate(this, packs);
	}

	/** Downloads report the pack's size, then the bytes loaded; the update stage its step. */
	@Override
	public void onProgress(PackInfo pi, ContentCallback.UpdateStage stage, int loaded, int length) {
		if (progressDialog == null || !progressDialog.isShowing()) {
			return;
		}
		// Only the first DOWNLOAD report of each pack resets the dialog's message and maximum.
		// progressPack remembers that pack, compared by identity.
		if (stage == ContentCallback.UpdateStage.DOWNLOAD && pi != progressPack) {
			progressPack = pi;
			progressDialog.setMessageAndMax(pi.getPackageName(), loaded);
		}
		// INIT reports leave the bar unchanged; every other stage sets its progress.
		if (stage != ContentCallback.UpdateStage.INIT) {
			progressDialog.setProgress(length);
		}
	}

	/** The content tasks publish their progress only to listeners that answer true here. */
	@Override
	public boolean isCancelled() {
		return true;
	}

	/** The update is applied and the app reloaded: the flow starts again on the new content. */
	@Override
	public void onUpdateDone() {
		dismissProgress();
		// Re-enters the flow at the feed step, as after the first init, now on the new content.
		onInitDone();
	}

	@Override
	public void onError(Exception e) {
		AppLog.logException(StartActivity.class, e);
		dismissProgress();
		// A failed update does not stop startup; it continues as if no update had been offered.
		getContentManager().addVersionListener(this);
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onResult(Boolean newer) {
		if (isFinishing()) {
			return;
		}
		// newer may be null; only a true value shows the store dialog, and anything else opens the
		// main screen directly.
		if (newer != null && newer) {
			Dialog dialog = MarketUpdateDialogs.createMarketUpdateDialog(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens this package's store page and still moves on to the main screen, so
					// the launcher finishes either way.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
					openMain();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openMain();
				}
			});
			dialog.show();
		} else {
			openMain();
		}
	}

	@Override
	public void handlePreloadFailure(Exception e) {
		AppLog.logException(StartActivity.class, e);
		openMain();
	}

	private void openMain() {
		// Stops a late call, such as a dialog click after finishing, from starting the main screen
		// a second time.
		if (isFinishing()) {
			return;
		}
		Intent intent = new Intent(this, EgcfFragmentActivity.class);
		Uri uri = getIntent().getData();
		if (uri != null) {
			// The launch URI is passed on as a view request with the same data.
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
		}
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
			// Removed so the flag does not travel on to the main screen.
			intent.removeExtra(EXTRA_AUTO_UPDATE);
		}
		startActivity(intent);
		finish();
	}
}
