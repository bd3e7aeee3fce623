/*
 * Shows one guide page in a WebView, choosing its source from the inherited uri. createContentView
 * maps app-link, http(s), file and relative URIs to a local file URL, a remote URL or inline HTML,
 * configures the WebView and starts the load. WebPageClient then reacts to each finished load by
 * calling page JavaScript for header-based titles, search highlighting, RSS counters and accordion
 * state, and by restoring the scroll position. It also routes tapped links to mail, phone, vCard,
 * PDF, calendar, feedback, credential and browser handlers. The flags loadingRemote, errorShown,
 * pageLoaded and skipHashLoad carry state between these callbacks, the options menu and back-key
 * handling.
 */
package de.teldatix.android.eyeguidecf.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.activities.BaseActivity;
import de.teldatix.android.eyeguidecf.content.FeedRepository;
import de.teldatix.android.eyeguidecf.guide2015.entries.Entry;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.view.UserPassInputView;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.HttpHelper;
import de.teldatix.android.eyeguidecf.util.IntentFactory;
import de.teldatix.android.eyeguidecf.views.BackgroundImageView;
import de.teldatix.android.eyeguidecf.views.ObservableWebView;
import de.teldatix.android.eyeguidecf.views.handlers.LinkInterceptWebViewClient;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class WebFragment extends BaseFragment {

	protected ObservableWebView webView;
	protected BackgroundImageView backgroundView;
	/**
	 * Upload that is still running, if any; its onPostExecute sets this back to null, and
	 * onDestroy cancels it.
	 */
	FeedbackUploadTask feedbackTask;

	/**
	 * Last non-empty title the page reported; used for the bar title and analytics, and as the
	 * bookmark title when stateCache is empty.
	 */
	private String title;
	/**
	 * Set once the page has scrolled past headerBottom, so the title changes only when that line
	 * is crossed.
	 */
	protected boolean headerReached;
	/**
	 * Pixel offset where the page header ends, as computed in onHeaderBottom.
	 */
	protected float headerBottom;
	/**
	 * After createContentView, a non-empty remoteUrl forces this to "", so at most one of the two
	 * URLs decides what is shown.
	 */
	protected String localUrl;
	protected String remoteUrl;
	/**
	 * True for http remote loads; it drives the progress bar, turns off the hash reload and
	 * enables the error page.
	 */
	protected boolean loadingRemote;
	protected FrameLayout progressBar;
	/**
	 * Makes sure a URL with a fragment is reloaded only once; otherwise every reload would finish
	 * with a '#' and reload again.
	 */
	private boolean skipHashLoad = false;
	private String searchQuery;
	private boolean zoomEnabled = false;
	private boolean bookmarksDisabled = false;
	private boolean isHomePage = false;
	private boolean pageLoaded = false;
	private boolean pageTracked = false;
	private boolean errorShown = false;
	/**
	 * -1 in either coordinate means there is no saved scroll position to restore.
	 */
	private int scrollX = -1;
	private int scrollY = -1;
	/**
	 * Counts waiting to be pushed into the page; null once they have been applied.
	 */
	private List<Long> rssCounts;
	private String bgImage;
	/**
	 * Text placed verbatim as the argument of the page's setAccordionState call; an empty value
	 * means nothing is restored.
	 */
	private String accordionState = "";

	/**
	 * Called both when the counts arrive and when a page finishes, so whichever happens second
	 * does the work. Clearing rssCounts stops the same counts from being applied twice. Example:
	 * counts [3, 0] run setRSSCount(0,3); and then setRSSCount(1,0);.
	 */
	protected void applyRssCounts() {
		if (rssCounts != null && pageLoaded == true) {
			List<Long> counts = rssCounts;
			for (int i = 0; i < counts.size(); i++) {
				webView.loadUrl("javascript: setRSSCount(" + Integer.toString(i)
						+ "," + Long.toString(counts.get(i)) + ");");
			}
			this.rssCounts = null;
		}
	}

	protected boolean isBookmarkAllowed() {
		return !bookmarksDisabled;
	}

	protected boolean shouldShowSettings() {
		return isHomePage && !AppSettings.isKioskMode();
	}

	protected boolean shouldShowBrowserOption() {
		// currentUrl has already stripped the local base, so the option appears only when
		// GuideUriBuilder treats the result as http, and never in kiosk mode.
		return GuideUriBuilder.isHttpUri(currentUrl()) && !AppSettings.isKioskMode();
	}

	@Override
	public void onCreateMenu(Menu menu) {
		MenuItem addShortcut = menu
				.findItem(R.id.default_menu_add_to_favorites);
		MenuItem openInBrowser = menu
				.findItem(R.id.default_menu_open_in_browser);
		Entry k;
		// The entry is built only when bookmarks are allowed and the view exists; the entry's
		// flags choose the icon. A null entry (no URL or no title) hides the item.
		if (isBookmarkAllowed() && webView != null
				&& (k = buildBookmarkEntry()) != null) {
			int icon = AppUtils.getBookmarkIconRes(k.getFlags());
			addShortcut.setIcon(icon);
			addShortcut.setVisible(true);
		} else {
			addShortcut.setVisible(false);
		}

		// show supported browser apps
		openInBrowser.setVisible(shouldShowBrowserOption());

		// show settings if on root page
		MenuItem settings = menu.findItem(R.id.default_menu_settings);
		settings.setVisible(shouldShowSettings());
	}

	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		// While the error page is shown, returning false leaves the back key to the caller instead
		// of going back into the page that failed.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null
				&& webView.canGoBack() && !errorShown) {
			webView.goBack();
			return true;
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isRssFeedPage()) {
			// refresh timestamps
			loadRssCounts();
		}
	}

	/**
	 * The rssFeedPages config array lists last path segments. When it is present, a page matches
	 * if localUrl's last segment equals an entry, so remote pages with an empty localUrl never
	 * match. Example: localUrl ending in news.html matches the entry "news.html". When the array
	 * is absent, only the home page counts.
	 */
	protected boolean isRssFeedPage() {
		Object[] pages = EyeGuideCFApp.getInstance().getUiCustomConfig().getArray("rssFeedPages");
		if (pages != null) {
			if (!TextUtils.isEmpty(localUrl)) {
				try {
					Uri uri = Uri.parse(localUrl);
					String path = uri.getLastPathSegment();
					for (Object p : pages) {
						if (p.equals(path)) {
							return true;
						}
					}
				} catch (Exception e) {
					AppLog.logError(e);
				}
			}
			return false;
		} else {
			return isHomePage;
		}
	}

	/**
	 * Reads one request count per feed off the main thread. A feed that throws contributes 0, so
	 * positions stay aligned with feed indexes: with three feeds where feed 1 fails, the result is
	 * [c0, 0, c2].
	 */
	private final class TimestampLoadTask extends AsyncTask<Void, Void, Object> {
		@Override
		protected Object doInBackground(Void... params) {
			List<Long> values = new ArrayList<Long>();
			int count = FeedRepository.getInstance().getFeedCount();
			for (int i = 0; i < count; i++) {
				try {
					values.add(FeedRepository.getInstance().getRequestCount(i));
				} catch (Exception e) {
					AppLog.logError(TimestampLoadTask.class, e);
					values.add(0l);
				}
			}
			return values;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			if (result != null && !(result instanceof Exception)) {
				// If the page has not finished loading yet, the counts stay stored and
				// onPageFinished applies them later.
				rssCounts = (List<Long>) result;
				applyRssCounts();
			}
		}
	}

	private void loadRssCounts() {
		new TimestampLoadTask().execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.default_menu_add_to_favorites) {
			addToFavorites();
			return true;
		} else if (item.getItemId() == R.id.default_menu_open_in_browser) {
			Bundle args = new Bundle();
			// The dialog receives the stripped current URL under the key "uri".
			args.putString("uri", currentUrl());
			requestShow(BaseActivity.DIALOG_WEBSITE_OPEN, args);
			return true;
		} else if (item.getItemId() == R.id.default_menu_settings) {
			callbacks.handleUri(GuideUriBuilder.settingsHomeUri());
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The WebView's own pause and resume must follow the fragment's lifecycle.
		webView.onResume();
		if (backgroundView != null) {
			AppLog.logInfo("WebFragment start backloader");
			backgroundView.startBackgroundLoad();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (backgroundView != null) {
			// Releases the image and nulls the field, so onResume and onDestroy skip the
			// background view after this point.
			backgroundView.setImageDrawable(null);
			backgroundView = null;
		}
	}

	/**
	 * Inflates the layout and configures the WebView. It then decodes the inherited uri into
	 * exactly one source (localUrl, remoteUrl or stringdata), installs the clients and starts the
	 * load. Throws IllegalArgumentException when the fragment has no arguments.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_webview, container, false);

		webView = (ObservableWebView) v
				.findViewById(R.id.web_fragment_webview);
		progressBar = ViewUtils.findFrameLayout(v,
				R.id.web_fragment_progress_bar_layout);

		String stringdata = null;
		// Reset so that search highlighting runs only when an app link supplies a q parameter.
		searchQuery = "";

		if (getArguments() == null) {
			throw new IllegalArgumentException("args must not be null");
		}

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NORMAL);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later, http resources are not loaded inside https pages.
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			//XXX: allow Javascript to access files for local HTML
			webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
			// XXX: set a db path for pre Kitkat Webviews
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				String WEB_VIEW_DB_PATH = "/data/data/"	+ webView.getContext().getPackageName() + "/databases/";
				webView.getSettings().setDatabasePath(WEB_VIEW_DB_PATH);
			}
		}

		// The position is restored only when both keys exist; htmlState is present only when the
		// saved page was the home page.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("scrollX")
				&& savedInstanceState.containsKey("scrollY")) {
			scrollX = savedInstanceState.getInt("scrollX");
			scrollY = savedInstanceState.getInt("scrollY");
			if (savedInstanceState.containsKey("htmlState")) {
				accordionState = savedInstanceState.getString("htmlState");
			}
		}

		// The config defaults to true. The per-URI bookmarkDisabled parameter can disable
		// bookmarks further but never re-enable them: with the config set to false, bookmarks stay
		// off whatever the URI says.
		bookmarksDisabled = !EyeGuideCFApp.getInstance().getConfig()
				.getBoolean("bookmarksEnabled", true);
		if (!bookmarksDisabled) {
			bookmarksDisabled = GuideUriBuilder.parseBoolean(uri
					.getQueryParameter("bookmarkDisabled"));
		}

		String scheme = uri.getScheme();
		String authority = uri.getHost();
		String fragment = uri.getFragment();

		isHomePage = uri.equals(callbacks.getDefaultUri());
		// Presence alone turns zoom on, even for an empty value or "false".
		zoomEnabled = uri.getQueryParameter("zoomEnabled") != null;

		String hint = uri.getQueryParameter("hint");
		if (!TextUtils.isEmpty(hint)) {
			Toast.makeText(getActivity(), hint, Toast.LENGTH_LONG).show();
		}

		if (!TextUtils.isEmpty(scheme)) {
			if (GuideUriBuilder.isAppLink(scheme)) {

				searchQuery = uri.getQueryParameter("q");

				if (authority.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostAbstracts)) {
					String path = uri.getQueryParameter("path");
					localUrl = "file://" + StorageManager.INSTANCE.getWebFilePath(path);
				} else {
					// stateCache is preferred over the page title for analytics and bookmarks, and
					// while it is set the bar title is not replaced.
					stateCache = uri.getQueryParameter("title");
					String urlParam = uri.getQueryParameter("url");
					if (urlParam != null) {
						if (urlParam.startsWith("file://")) {
							localUrl = urlParam;
						} else {
							remoteUrl = uri.getQueryParameter("url");
						}
					} else {
						stringdata = uri.getQueryParameter("stringdata");
						if (stringdata != null) {
							// Inline HTML has no URL to bookmark.
							bookmarksDisabled = true;
						} else {
							localUrl = uri.getPath();

							String query = uri.getQuery();
							if (localUrl != null) {
								localUrl = "file://"
										+ StorageManager.INSTANCE.getWebFilePath(localUrl);
							}
							if (!TextUtils.isEmpty(query)) {
								localUrl += "?" + query;
							}
							if (!TextUtils.isEmpty(fragment)) {
								localUrl += "#" + fragment;
							}
						}
					}
				}
			} else if (scheme.equals("http") || scheme.equals("https")) {
				remoteUrl = uri.toString();
			} else if (scheme.equals("file")) {
				localUrl = uri.toString();
			} else {
				localUrl = "file://" + StorageManager.INSTANCE.getWebFilePath(uri.getPath());
			}
		} else {
			// relative URL, assume local file
			localUrl = "file://" + StorageManager.INSTANCE.getWebFilePath(uri.getPath());
		}

		// Gives remote loads priority: the loading branches below test localUrl first, and
		// currentUrl then reads the address from the WebView.
		if (!TextUtils.isEmpty(remoteUrl)) {
			localUrl = "";
		}

		webView.setWebViewClient(createWebViewClient());

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Only remote loads show progress; local files load without the bar.
				if (loadingRemote) {
					if (newProgress >= 100) {
						progressBar.setVisibility(View.GONE);
					} else {
						progressBar.setVisibility(View.VISIBLE);
					}
				}
			};

			@Override
			public void onReceivedTitle(WebView view, String newTitle) {
				super.onReceivedTitle(view, newTitle);
				if (!TextUtils.isEmpty(newTitle)) {
					setPageTitle(newTitle);

					// A page view is recorded once per load; pageTracked is reset when a remote
					// link is loaded in place.
					if (!noTracking && !pageTracked && uri != null
							&& title != null) {
						try {
							// if loading remote URL, track the page
							// view
							// using the original URL instead of the
							// local landing page
							if (!TextUtils.isEmpty(remoteUrl)) {
								AnalyticsTracker.getInstance().trackUrlView(remoteUrl, title);
							} else {
								// XXX: track virtual URL always,
								// ignoring real page URL
								String trackUrl = uri.getQueryParameter("url");
								if (TextUtils.isEmpty(trackUrl)) {
									trackUrl = uri.toString();
								}
								AnalyticsTracker.getInstance().trackWebsiteView(trackUrl, stateCache != null ? stateCache : title);
							}
							pageTracked = true;
						} catch (Exception e) {
							AppLog.logError(e);
						}
					}
				}
			}
		});

		// enable pinch zoom
		if (zoomEnabled) {
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
		}

		// stripQuery removes the query before loading, while localUrl keeps it for currentUrl and
		// bookmarks. onWebViewCreated runs only on this path.
		if (!TextUtils.isEmpty(localUrl)) {
			HashMap<String, String> headers = new HashMap<String, String>();
			
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			
			onWebViewCreated(webView);
			String loadFile = GuideUriBuilder.stripQuery(localUrl);
			webView.loadUrl(loadFile, headers);

			bgImage = uri.getQueryParameter("bgImage");
			// The background view goes in at index 0 so it sits behind the WebView, which is made
			// transparent and, on Honeycomb and later, switched to a software layer.
			if (!TextUtils.isEmpty(bgImage)) {
				backgroundView = new BackgroundImageView(getContext(), bgImage);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				backgroundView.setLayoutParams(params);
				webView.setBackgroundColor(Color.TRANSPARENT);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				RelativeLayout layout = (RelativeLayout) v
						.findViewById(R.id.web_fragment_container);
				if (layout != null)
					layout.addView(backgroundView, 0);
			}
		} else if (!TextUtils.isEmpty(remoteUrl)) {
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);

			// loadingRemote is set only for http-prefixed URLs, so other remote schemes get no
			// progress bar and no error page.
			if (remoteUrl.startsWith("http")) {
				loadingRemote = true;
				progressBar.setVisibility(View.VISIBLE);
			}

			onPageLoadStart(webView);
			loadUrl(webView, remoteUrl);
		} else if (!TextUtils.isEmpty(stringdata)) {
			onDataLoadStart(webView);
			String baseUrl = uri.getQueryParameter("baseUrl");
			// With a baseUrl, relative links in the HTML resolve against it. Without one, loadData
			// receives the content percent-encoded by Uri.encode.
			if (baseUrl != null) {
				webView.loadDataWithBaseURL(baseUrl, stringdata, "text/html",
						"utf-8", null);
			} else {
				String encoded = Uri.encode(stringdata);
				webView.loadData(encoded, "text/html; charset=utf-8", null);
			}
		}

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cookies are written out only when a remote page was shown and the setting asks for it:
		// flush on Lollipop and later, CookieSyncManager before that.
		if (remoteUrl != null && AppSettings.isPersistCookies()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				CookieManager.getInstance().flush();
			} else {
				CookieSyncManager.getInstance().sync();
			}
		}
		if (feedbackTask != null) {
			feedbackTask.cancel(true);
		}
		if (backgroundView != null) {
			backgroundView.cancelBackgroundLoad();
		}
	}

	/**
	 * Local pages report localUrl with its query and fragment. Remote pages report the WebView's
	 * current address, which follows in-place navigation, and fall back to remoteUrl before the
	 * first load. Inline data reports whatever the WebView holds. The local base is stripped from
	 * every non-null result.
	 */
	private String currentUrl() {
		String ret = null;

		if (!TextUtils.isEmpty(localUrl)) {
			ret = localUrl;
		} else if (!TextUtils.isEmpty(remoteUrl)) {
			ret = webView.getUrl();
			if (ret == null) {
				ret = remoteUrl;
			}
		} else {
			ret = webView.getUrl();
		}

		if (!(ret == null)) {
			ret = GuideUriBuilder.stripLocalBase(ret);
		}

		return ret;
	}

	protected void setPageTitle(String title) {
		this.title = title;
	}

	private Entry buildBookmarkEntry() {
		String url = currentUrl();
		// The title prefers stateCache; an empty URL or title gives null, which also hides the
		// favorites item.
		String stitle = TextUtils.isEmpty(stateCache) ? title : stateCache;

		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(stitle)) {
			return null;
		}

		return new Entry(stitle, url);
	}

	private void addToFavorites() {
		try {
			Entry k = buildBookmarkEntry();
			if (k != null) {
				SyncManager.getInstance().updateFavourite(k);
				// Rebuilds the menu so the icon reflects the entry's new flags.
				refreshMenu();
			}
		} catch (Exception e) {
			AppLog.logError(e);
		}
	}

	/**
	 * Hook run as the last step of every processed onPageFinished.
	 */
	protected void onPageReady(WebView view) {
	}

	/**
	 * Hook run only for local loads, just before loadUrl.
	 */
	protected void onWebViewCreated(WebView view) {
	}

	protected WebViewClient createWebViewClient() {
		return new WebPageClient();
	}

	/**
	 * Load and link handling shared by the fragment and its subclasses; it reads and writes the
	 * fragment's flags directly.
	 */
	protected class WebPageClient extends LinkInterceptWebViewClient {
		@Override
		public void onPageFinished(final WebView view, String url) {
			super.onPageFinished(view, url);

			// The steps below need a context and resources, so a detached fragment stops here.
			if (getContext() == null) {
				return;
			}

			// When the error page finishes loading, the page scripts below are not run.
			if (errorShown) {
				return;
			}

			// A local URL with a fragment is loaded a second time so the anchor takes effect.
			// Example: a.html#s finishes, is reloaded with skipHashLoad true, and the next finish
			// sets it back to false.
			if (!loadingRemote && url.contains("#") && skipHashLoad != true) {
				view.loadUrl(url);
				skipHashLoad = true;
			} else {
				skipHashLoad = false;
			}
			
			// getHeaderBottom returns a length in CSS pixels that is multiplied by the screen
			// density. Without a restored position, the current scroll is added. Example: "120" at
			// density 2.0 with scroll 0 gives 240.
			if (!loadingRemote && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				view.evaluateJavascript("getHeaderBottom();", new ValueCallback() {
					@Override
					public void onReceiveValue(Object value) {
						onHeaderBottom((String) value);
					}

					public void onHeaderBottom(String value) {
						if (getActivity() == null) {
							return;
						}

						// evaluateJavascript returns its result as JSON, so a missing or null
						// result arrives as the text "null". In that case the title is shown right
						// away.
						if (value == null || "null".equals(value)) {
							if (TextUtils.isEmpty(stateCache)) {
								setTitle(title);
							}
							return;
						}

						try {
							headerBottom = Float.parseFloat(value);
							DisplayMetrics metrics = getActivity()
									.getResources().getDisplayMetrics();
							headerBottom *= metrics.density;
							if (scrollY < 0) {
								headerBottom += webView.getScrollY();
							}
							// The title stays empty while the header is visible and appears once
							// the page is scrolled past it. The callback is run once for the
							// current position before it is installed.
							ObservableWebView.OnScrollChangedCallback callback = new ObservableWebView.OnScrollChangedCallback() {
								@Override
								public void onScrolled(int l, int t) {
									if (t >= headerBottom) {
										if (!headerReached) {
											headerReached = true;
											setTitle(title);
										}
									} else {
										if (headerReached) {
											headerReached = false;
											setTitle("");
										}
									}
								}
							};
							callback.onScrolled(webView.getScrollX(),
									webView.getScrollY());
							webView.setCustomOnScrollChangedCallback(callback);
						} catch (NumberFormatException e) {
							if (TextUtils.isEmpty(stateCache)) {
								setTitle(title);
							}
						}
					}
				});
			} else {
				if (TextUtils.isEmpty(stateCache)) {
					setTitle(title);
				}
			}

			if (!TextUtils.isEmpty(searchQuery)) {
				// escape the query for use inside a single-quoted JS string
				String escapedQuery = searchQuery.replace("\\", "\\\\").replace("'", "\\'");
				String script = getString(R.string.search_hightlight_script)
						+ " searchhi.process('" + escapedQuery + "');";
				String js = "javascript: " + script;
				view.getSettings().setJavaScriptEnabled(true);
				view.loadUrl(js);
			}

			// Polls until progress reaches 100 and then scrolls one post later. The first check
			// comes after 10 ms, and after 50 re-posts the restore is dropped. The one-element
			// array lets the anonymous Runnable change its counter.
			if (scrollX != -1 && scrollY != -1) {
				final int[] attempt = { 0 };
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (view.getProgress() == 100) {
							view.postDelayed(new Runnable() {
								@Override
								public void run() {
									view.scrollTo(scrollX, scrollY);
								}
							}, 1);
						} else if (attempt[0] < 50) {
							attempt[0]++;
							view.post(this);
						}
					}
				}, 10);
			}

			refreshMenu();
			// Set before applyRssCounts so that counts which arrived early are applied now.
			pageLoaded = true;
			applyRssCounts();
			if (!TextUtils.isEmpty(accordionState)) {
				String js = "javascript: setAccordionState(" + accordionState + ");";
				webView.loadUrl(js);
			}
			onPageReady(view);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// For http remote loads, a bundled error.html is shown once, if that file exists.
			// errorShown then blocks further swaps, back navigation and onPageFinished work until
			// a reload link clears it.
			if (loadingRemote) {
				progressBar.setVisibility(View.GONE);
			}
			AppLog.logInfo("WebView error " + errorCode + " " + description);
			if (loadingRemote && !errorShown) {
				int errorInt = new File(StorageManager.INSTANCE.getWebFilePath("error.html")).exists() == true ? 1 : 0;
				if (errorInt == 1) {
					errorShown = true;
					view.loadUrl(GuideUriBuilder.localFileUri("error.html").toString());
				}
				return;
			}
		}

		/**
		 * showProgress is dismissed by the task's onPostExecute; on Honeycomb and later, uploads
		 * run on the serial executor.
		 */
		private void startFeedbackUpload(String text) {
			showProgress();
			feedbackTask = new FeedbackUploadTask(text);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				feedbackTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			} else {
				feedbackTask.execute();
			}
		}

		private void showFeedbackDialog(final String text) {
			// Rejects null, the text "null", an empty string and a literal pair of quotes (an
			// empty JSON string). Text containing '?' first asks for confirmation.
			if (text == null || "null".equals(text) || text.length() <= 0
					|| "\"\"".equals(text)) {
				Toast.makeText(getActivity(),
						getString(R.string.feedback_empty), Toast.LENGTH_LONG)
						.show();
				return;
			}

			if (text.contains("?")) {
				AlertDialog dialog = new AlertDialog.Builder(getActivity())
						.setMessage(R.string.feedback_question)
						.setTitle(R.string.feedback_title)
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								})
						.setPositiveButton(
								R.string.feedback_send_anyway,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										startFeedbackUpload(text);
									}
								}).setCancelable(true).create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				return;
			}
			startFeedbackUpload(text);
		}

		@Override
		public void onUrlSelected(final WebView view, String url) {
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();

			if (shouldOverrideUri(view, uri)) {
				// url event handled by descendant
				return;
			}

			else if ("mailto".equalsIgnoreCase(scheme)) {
				// The To, subject, CC and body parsed from the mailto URL become send-intent
				// extras, shown in a chooser.
				MailTo mailTo = MailTo.parse(url);
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
				i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
				i.putExtra(Intent.EXTRA_CC, mailTo.getCc());
				i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
				launchIntent(Intent.createChooser(i,
						getString(R.string.send_email)));
				view.reload();
			}

			else if ("tel".equalsIgnoreCase(scheme)
					|| "market".equalsIgnoreCase(scheme)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				launchIntent(intent);
			}

			else if ("file".equalsIgnoreCase(scheme)
					&& StorageManager.INSTANCE.isUnderBaseDir(uri.getPath())
					&& "VCF".equalsIgnoreCase(StorageManager.INSTANCE.getExtension(url))) {
				try {
					// Link was a vcard file to be added to contacts.
					File vCardFile = new File(uri.getPath());
					String data = StorageManager.INSTANCE.readText(vCardFile);
					Intent intent = IntentFactory.createVCardIntent(data);
					launchIntent(intent);
				} catch (Exception e) {
					AppLog.logWarning(WebFragment.class, e);
				}
			}

			// view PDF file
			else if ("file".equalsIgnoreCase(scheme)
					&& StorageManager.INSTANCE.isUnderBaseDir(uri.getPath())
					&& "PDF".equalsIgnoreCase(StorageManager.INSTANCE.getExtension(uri.getPath()))) {
				try {
					// Link was a pdf file that should be opened in
					// pdf
					// viewer
					String pdfPath = uri.getPath();
					File pdfFile = new File(pdfPath);
					IntentFactory.openPdf(WebFragment.this, pdfFile);
				} catch (Exception e) {
					Toast.makeText(getActivity(),
							getString(R.string.error_opening_pdf),
							Toast.LENGTH_LONG).show();
					AppLog.logWarning(WebFragment.class, e);
				}
			}

			// html accordion state change
			else if (GuideUriBuilder.isAppLink(scheme) && "accordion".equalsIgnoreCase(uri.getHost())) {
				// Stores the path without its leading slash. Example: path "/abc" is stored as
				// "abc" and replayed after the next page load.
				accordionState = uri.getPath();
				if (accordionState != null && accordionState.startsWith("/")) {
					accordionState = accordionState.substring(1);
				}
			}

			// data URIs are handled by the webview, ignore
			else if ("data".equalsIgnoreCase(scheme)) {
				return;
			}

			// handle external intents from browser
			else if ("intent".equalsIgnoreCase(scheme)) {

				try {
					// The parsed intent gets the browsable category and has its component and
					// selector cleared. If its package is null or not installed, the market
					// details page for that package id is opened.
					Intent intent = Intent.parseUri(url,
							Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					if (intent.getPackage() != null
							&& GuideUriBuilder
									.isPackageInstalled(intent.getPackage())) {
						launchIntent(intent);
					} else {
						// start Google Play app
						launchIntent(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id="
										+ intent.getPackage())));
					}
				} catch (Exception e) {
					AppLog.logError(e);
				}
			}

			else if (GuideUriBuilder.isAppLink(scheme)
					&& "reload".equalsIgnoreCase(uri.getHost()) && errorShown) {
				errorShown = false;
				webView.loadUrl(remoteUrl);
			}
			// google calendar date export
			else if (GuideUriBuilder.isAppLink(scheme)
					&& "exportCalendar".equalsIgnoreCase(uri.getHost())) {

				String title = uri.getQueryParameter("title");
				String date = uri.getQueryParameter("date");
				// date format yyyy-MM-dd
				try {
					// The date parameter must be in yyyy-MM-dd format; if parsing fails, nothing
					// is exported or tracked.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
							Locale.ROOT);
					Date d = sdf.parse(date);
					AnalyticsTracker.getInstance().trackCalendarExport(date, title);
					Intent intent = IntentFactory.createCalendarEditIntent(
							title, null, null, d, null, true);
					launchIntent(intent);
					return;
				} catch (ParseException e) {
					e.printStackTrace();
					return;
				}
			}
			// feedback
			else if (GuideUriBuilder.isAppLink(scheme)
					&& "feedback".equalsIgnoreCase(uri.getHost())) {

				// The JavaScript result arrives as a JSON string, so the surrounding quotes are
				// stripped. Escape sequences inside the text are left as they are.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					view.evaluateJavascript("getFeedback();",
							new ValueCallback() {
								@Override
								public void onReceiveValue(Object value) {
									onFeedbackText((String) value);
								}

								public void onFeedbackText(String value) {
									if (value.startsWith("\"")
											&& value.endsWith("\"")) {
										String texto = value.substring(1,
												value.length() - 1);
										showFeedbackDialog(texto);
									} else {
										showFeedbackDialog(value);
									}
								}
							});
					return;
				}

				// fallback for old Android API, assume param is passed in URI
				showFeedbackDialog(uri.getQueryParameter("message"));
				return;
			}

			else if (("http".equalsIgnoreCase(scheme)
					|| "https".equalsIgnoreCase(scheme))
					&& HttpHelper.hasCredentialPlaceholders(url)) {
				// For http(s) links with credential placeholders, a dialog is pre-filled from the
				// stored prefs when it shows. The entries are saved only when hasCredentials is
				// true, and the link with the substituted values is opened in an external viewer.
				final UserPassInputView inputView = new UserPassInputView(
						getActivity());
				inputView.setPadding(10, 0, 10, 0);
				final Uri userUri = uri;
				final Dialog dialog = new AlertDialog.Builder(getActivity())
						.setCancelable(true)
						.setView(inputView)
						.setTitle(R.string.login_credentials_text)
						.setPositiveButton(R.string.ok_text,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										if (inputView.hasCredentials()) {
											EyeGuideCFApp
													.getInstance()
													.putStringPref(
															"favsynchuser",
															inputView.getUser());
											EyeGuideCFApp
													.getInstance()
													.putStringPref(
															"favsynchpass",
															inputView.getPass());
										}
										Intent intent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(HttpHelper.substituteCredentials(userUri.toString(),
														inputView.getUser(), inputView.getPass())));
										launchIntent(intent);
									}

								})
						.setNegativeButton(R.string.cancel_text,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								}).create();
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog) {
						String user = EyeGuideCFApp.getInstance()
								.getStringPref("favsynchuser", "");
						String pass = EyeGuideCFApp.getInstance()
								.getStringPref("favsynchpass", "");
						inputView.setCredentials(user, pass, true);
					}
				});
				dialog.show();
			}

			else if (!loadingRemote
					&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& GuideUriBuilder.socialAppForUri(uri)) {

				// On local pages, links that GuideUriBuilder assigns to a social app are tracked
				// and opened outside the app.
				AnalyticsTracker.getInstance().trackUrlView(url, "");

				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					launchIntent(intent);
				} catch (Exception e) {
					Toast.makeText(getActivity(),
							R.string.opening_browser_failed,
							Toast.LENGTH_SHORT).show();
					AppLog.logError(e);
				}
			}

			else if (remoteUrl != null
					&& ("http".equals(uri.getScheme()) || "https"
							.equals(uri.getScheme()))) {
				// already showing a remote page, load the link in place
				// unless it is a PDF

				int lastDotPos = url.lastIndexOf('.');
				// PDF links are detected by the text after the last dot, in any case, and passed
				// to callbacks.handleUri; other links are loaded in place and tracked again.
				if (lastDotPos > 0
						&& "pdf".equalsIgnoreCase(url.substring(lastDotPos + 1, url.length()))) {
					callbacks.handleUri(uri);
				} else {
					loadingRemote = true;
					progressBar.setVisibility(View.VISIBLE);
					pageTracked = false;
					remoteUrl = url;
					webView.loadUrl(url);
				}
			}

			else if (!"about".equalsIgnoreCase(scheme)) {
				AppLog.logInfo(url);
				callbacks.handleUri(uri);
			}
			
			else {
				AppLog.logInfo("ignoring URL: " + url);
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save scroll position to handle orientation change
		if (webView != null) {
			// createContentView reads these values back on the next creation.
			outState.putInt("scrollX", webView.getScrollX());
			outState.putInt("scrollY", webView.getScrollY());
		}
		// save accordion state
		if (isHomePage) {
			// Accordion state is kept only for the home page.
			outState.putString("htmlState", accordionState);
		}
	}

	protected void onPageLoadStart(WebView webView) {
	}

	protected void onDataLoadStart(WebView webView) {
	}

	protected void loadUrl(WebView view, String url) {
		view.loadUrl(url);
	}
	
	protected boolean shouldOverrideUri(WebView view, Uri uri) {
		// allows subclasses to handle the uri themselves
		return false;
	}

	@Override
	protected boolean shouldPreload() {
		return false;
	}

	@Override
	protected boolean shouldShowProgress() {
		return false;
	}

	/**
	 * Posts feedback text to the configured crash-report URL, with $(NAME) replaced by the name
	 * for feedback. The text is sent as bytes in the platform default charset.
	 */
	public class FeedbackUploadTask extends
			AsyncTask<Object, Object, Object> {
		final String feedbackText;
		final String uploadUrl;

		public FeedbackUploadTask(String text) {
			feedbackText = text;
			uploadUrl = EyeGuideCFApp
					.getInstance()
					.getUrlConfig()
					.getString("crashreport_url")
					.replace("$(NAME)",
							AppLog.ReportNames.forName("feedback"));
		}

		@Override
		protected Object doInBackground(Object... params) {

			StringBuffer resultText = new StringBuffer();
			try {
				HttpHelper.postBytes(uploadUrl, feedbackText.getBytes(),
						"application/octet-stream", resultText);
				return null;
			} catch (Exception e) {
				AppLog.logError(FeedbackUploadTask.class, e);
				// Returning the exception tells onPostExecute that the upload failed; null means
				// it succeeded.
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			feedbackTask = null;
			// Dismisses the progress that startFeedbackUpload showed, then reports the outcome
			// through the application context.
			requestDismiss();
			if (result != null) {
				Toast.makeText(
						EyeGuideCFApp.getInstance().getApplicationContext(),
						getString(R.string.feedback_upload_failed),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(
						EyeGuideCFApp.getInstance().getApplicationContext(),
						getString(R.string.feedback_upload_succeeded),
						Toast.LENGTH_LONG).show();
				callbacks.onEmptyCallback();
			}
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.menu_web_fragment;
	}

}
