/*
 * Shows an RSS feed as a pull-to-refresh list. The feed URL comes from the fragment URI's "feed"
 * parameter, or from the repository's feed list by "index". doPreload fills entries from the
 * repository cache or a fresh fetch, and loadData then binds them to the list. Read state is a
 * string set in the app preferences keyed by the feed's cache key: clicks add item ids to it, the
 * adapter hides the unread marker for ids in it, and each load prunes ids no longer present in the
 * feed.
 */
package de.teldatix.android.eyeguidecf.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.content.FeedRepository;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.FeedParser.FeedItem;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import eu.erikw.PullToRefreshListView;

import java.io.InterruptedIOException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RssFeedFragment extends BaseFragment implements
        OnItemClickListener {

    /**
     * Shared between loading, binding and clicks; null means no feed could be loaded.
     */
    private List<FeedItem> entries;
    /**
     * Stays null when neither parameter resolves; doPreload then fails at its first line and the
     * general catch logs it.
     */
    private URL feedUrl;
    private PullToRefreshListView feedList;

    @Override
    protected void doPreload() {
        try {
            AppLog.debug("requesting " + feedUrl.toString());
            entries = FeedRepository.getInstance().getCached(feedUrl);
            // On a cache miss, a fetch is only tried for local file URLs or when the network is
            // up; otherwise entries stay null and loadData shows the empty view.
            if (entries == null && (("file".equals(feedUrl.getProtocol())) ||
                    EyeGuideCFApp.getInstance().isNetworkAvailable())) {
                AppLog.debug("cache miss");
                entries = FeedRepository.getInstance().fetchItems(feedUrl);
            }
            if (entries != null) {
                AppLog.debug("result: feed loaded with " + entries.size() + " entries");
                pruneReadItems();
            } else {
                AppLog.debug("result: feed not loaded");
            }
        } catch (InterruptedIOException iioex) {
            /* ignored */
        } catch (Exception e) {
            // Any other failure is logged and leaves entries as they were after the cache lookup.
            AppLog.error(RssFeedFragment.class, e);
        }
    }

    @Override
    protected void loadData() {
        // loadData can run after the fragment has lost its activity, and an adapter cannot be
        // built without one.
        if (getActivity() == null) {
            return;
        }
        if (entries != null) {
            // The repository only records the request when items were actually obtained.
            FeedRepository.getInstance().markRequested(feedUrl);
            FeedAdapter adapter = new FeedAdapter(getActivity(),
                    R.layout.text_view, entries);
            feedList.setAdapter(adapter);
            feedList.setOnItemClickListener(this);
        } else {
            feedList.setAdapter(null);
        }
        // Called in both branches so the pull-to-refresh header resets even when loading failed.
        feedList.onRefreshComplete();
    }

    @Override
    protected View createContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rss_viewer, container,
                false);

        if (uri != null) {
            try {
                // An explicit feed URL takes precedence over an index; for example "?index=2" asks
                // the repository for feed 2. A non-numeric index throws, is logged, and leaves
                // feedUrl null.
                String urlString = uri.getQueryParameter("feed");
                if (urlString != null) {
                    feedUrl = FeedRepository.getInstance().toUrl(urlString);
                } else {
                    String strIndex = uri.getQueryParameter("index");
                    if ((strIndex != null) && !strIndex.isEmpty()) {
                        int index = Integer.parseInt(strIndex);
                        feedUrl = FeedRepository.getInstance().getFeedUrl(index);
                    }
                }
            } catch (Exception e) {
                AppLog.warning(RssFeedFragment.class, e);
            }
        }
        feedList = (PullToRefreshListView) view.findViewById(R.id.rss_viewer_list);
        feedList.setTextPullToRefresh(getString(R.string.rss_pull_to_refresh));
        feedList.setTextRefreshing(getString(R.string.rss_refreshing));
        feedList.setTextReleaseToRefresh(getString(R.string.rss_release_to_refresh));
        feedList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (feedUrl != null) {
                    AppLog.debug("reloading " + feedUrl.toString());
                    showProgress();
                    // Evicting the cache first makes the next preload miss and fetch again instead
                    // of returning the old list.
                    FeedRepository.getInstance().evictCached(feedUrl);
                    new PreloadTask().execute();
                }
            }
        });

        // The network warning layout is shown whenever the list has no items, including after a
        // failed load.
        feedList.setEmptyView(view.findViewById(R.id.fragment_rss_viewer_network_warning));
        if (!noTracking) {
            AnalyticsTracker.getInstance()
                    .trackRssView(FeedRepository.getInstance().cacheKey(feedUrl));
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView adapterView,
                            View view, int position, long id) {
        if (entries == null) {
            return;
        }
        // The position is used directly as the entries index; negative values are logged together
        // with the header count and ignored.
        if (position < 0) {
            AppLog.warning("requesting item at bad position " + position + " headers: " + feedList.getHeaderViewsCount());
            return;
        }

        FeedItem entry = entries.get(position);
        AnalyticsTracker.getInstance().trackRssClick(entry.getUniqueId());
        // Items without a unique id are never recorded as read, so their unread marker stays
        // visible.
        if (entry.getUniqueId() != null) {
            // copy, the set returned by the preferences must not be modified
            Set<String> readItems = new HashSet<String>(EyeGuideCFApp.getInstance().getPreferences().getStringSet(
                    FeedRepository.getInstance().cacheKey(feedUrl), new HashSet<String>()));
            readItems.add(entry.getUniqueId());
            EyeGuideCFApp.getInstance().getPreferences().edit().putStringSet(
                    FeedRepository.getInstance().cacheKey(feedUrl), readItems).apply();
        }
        // The item opens as generated HTML when it has content or has no link; an item with a link
        // but no content opens the link instead. For example, empty content plus a link goes to
        // the link, while empty content with no link renders the description.
        if (!TextUtils.isEmpty(entry.getContent()) || TextUtils.isEmpty(entry.getLink())) {
            StringBuilder sb = new StringBuilder();
            sb.append("<H1>");
            sb.append(entry.getTitle().trim());
            sb.append("</H1>");
            if (entry.getPubDate() != null) {
                sb.append("<P>");
                sb.append(AppUtils.formatLongDate(entry.getPubDate(), true));
                sb.append("</P>");
            }

            sb.append(!TextUtils.isEmpty(entry.getContent()) ? entry.getContent() : entry
                    .getDescription());
            // The HTML is wrapped in a data URI together with the plain title and feed URL and
            // routed through the host callbacks like any other screen.
            Uri uri = GuideUriBuilder.htmlDataUri(sb.toString(), entry.getPlainTitle(), feedUrl);
            callbacks.handleUri(uri);
        } else {
            callbacks.handleUri(Uri.parse(entry.getLink()));
        }
    }

    /**
     * Keeps only read ids that still occur in the current entries, so the stored set does not grow
     * without limit; read {a, b} against a feed of b and c leaves {b}. A new set is written, and
     * the set returned by the preferences is never modified.
     */
    private void pruneReadItems() {
        Set<String> readItems = EyeGuideCFApp.getInstance().getPreferences().getStringSet(
                FeedRepository.getInstance().cacheKey(feedUrl), new HashSet<String>());

        Set<String> existingItems = new HashSet<String>();
        for (String readId : readItems) {
            for (FeedItem item : entries) {
                if (item.getUniqueId() != null && item.getUniqueId().equals(readId)) {
                    existingItems.add(readId);
                    break;
                }
            }
        }
        EyeGuideCFApp.getInstance().getPreferences().edit().putStringSet(
                FeedRepository.getInstance().cacheKey(feedUrl), existingItems).apply();
    }

    @Override
    protected boolean shouldPreload() {
        // Preloading and a progress display are both enabled, because fetching a feed can take
        // network time.
        return true;
    }

    @Override
    protected boolean shouldShowProgress() {
        return true;
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void onCreateMenu(Menu menu) {

    }

    /**
     * Binds feed items to rss_list_item rows and reuses recycled rows through a ViewHolder stored
     * in the view tag.
     */
    private class FeedAdapter extends ArrayAdapter<FeedItem> {

        public FeedAdapter(Context context, int textViewResourceId,
                List<FeedItem> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // Inflation and view lookups happen only for new rows; recycled rows reuse the cached
            // holder.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.rss_list_item, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) view.findViewById(R.id.rss_image);
                holder.title = (TextView) view.findViewById(R.id.rss_title);
                holder.description = (TextView) view.findViewById(R.id.rss_desc);
                holder.date = (TextView) view.findViewById(R.id.rss_date);
                holder.unreadMarker = view.findViewById(R.id.rss_unread);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            FeedItem item = getItem(position);
            if (item != null) {
                // The image is shown only when the item has an image URL and RSS images are
                // enabled in settings. It is set to GONE otherwise, so a recycled row does not
                // keep a previous item's image visible.
                boolean visible = (item.getImageUrl() != null) && AppSettings.isRssImagesEnabled();
                holder.image.setVisibility(visible ? View.VISIBLE : View.GONE);
                if (visible) {
                    Glide.with(getContext()).load(item.getImageUrl()).into(holder.image);
                }
                String description = item.getDescription().trim();
                holder.title.setText(item.getPlainTitle().trim());
                holder.title.setVisibility(TextUtils.isEmpty(item.getPlainTitle()) ? View.GONE
                        : View.VISIBLE);
                // Line limits trade space between the fields: the title gets 4 lines when there is
                // no description, otherwise 2, and the description gets 10 lines when there is no
                // title, otherwise 2.
                holder.title.setMaxLines(TextUtils.isEmpty(description) ? 4 : 2);
                holder.description.setText(description);
                holder.description.setMaxLines(TextUtils.isEmpty(item.getPlainTitle()) ? 10 : 2);
                holder.date.setText(item.getPubDate() != null ? AppUtils.formatLongDate(item
                        .getPubDate(), true) : "");
                Set<String> readItems = EyeGuideCFApp.getInstance().getPreferences().getStringSet(
                        FeedRepository.getInstance().cacheKey(feedUrl), new HashSet<String>());
                // The read set is fetched from preferences for each bound row, so a marker changes
                // after a click as soon as the row is bound again.
                holder.unreadMarker.setVisibility(readItems.contains(item.getUniqueId()) ? View.GONE : View.VISIBLE);
            }
            return view;
        }

        private class ViewHolder {
            ImageView image;
            TextView title;
            TextView description;
            TextView date;
            View unreadMarker;
        }
    }

}
