/*
 * Describes one menu entry and resolves the Uri it opens. The constructor stores the given fields
 * and, when no url string is supplied, falls back to defaultUrl, which picks a target by MenuType.
 * Most types point to a local HTML page built by GuideUriBuilder with this item's title, banner
 * and background values as key/value pairs, while the map, finder, search, scanner and feed types
 * use their own builder methods. The resulting Uri is fixed for the object's life.
 */
package de.teldatix.android.eyeguidecf.data.model;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

public class MenuItem2 {

    private final String id;
    private final MenuType type;
    private final String bannerId;
    private final String bannerDestination;
    private final String bgImage;
    private final String title;
    private final Uri url;

    public MenuItem2(MenuType type, String id, String bannerId, String bannerDestination,
                     String bgImage, String title, String url) {
        this.id = id;
        this.type = type;
        this.bannerId = bannerId;
        this.bannerDestination = bannerDestination;
        this.bgImage = bgImage;
        this.title = title;
        // url must be assigned last, because defaultUrl reads title, bannerId, bannerDestination
        // and bgImage through the getters and would otherwise put nulls into the local page; with
        // a null url a null type makes the switch throw NullPointerException.
        if (url != null) {
            this.url = Uri.parse(url);
        } else {
            this.url = defaultUrl();
        }
    }

    /**
     * Keys are paired with localPageValues by index, so both arrays must keep the same length and
     * order; isIndex and bookmarkDisabled are always sent as "1".
     */
    private static String[] localPageKeys() {
        return new String[]{
                "title",
                "isIndex",
                "bannerId",
                "bannerDestination",
                "bgImage",
                "bookmarkDisabled"
        };
    }

    private String[] localPageValues() {
        return new String[]{
                getTitle(),
                "1",
                getBannerId(),
                getBannerDestination(),
                getBgImage(),
                "1"
        };
    }

    private Uri localPage(String page) {
        return GuideUriBuilder.localPageUri(page, MenuItem2.localPageKeys(), localPageValues());
    }

    private Uri defaultUrl() {
        switch (this.type) {
            case CATALOG:
                return localPage("ihome.html");
            case HTML_FAVORITES:
                return localPage("favorites.html");
            case EVENTS:
                return localPage("events.html");
            case QUICKLINKS:
                return localPage("quicklinks.html");
            case MATCHMAKING:
                return localPage("matchmaking.html");
            case MAP:
                return GuideUriBuilder.themedThemeUri("0", getTitle(), "");
            case QRSCANNER:
                return GuideUriBuilder.guideHomeUri();
            case INFO:
                return localPage("index.html");
            case HIGHLIGHTS:
                return localPage("highlights.html");
            case WCFINDER:
                return GuideUriBuilder.cfinderUri("0", getTitle());
            case SEARCH:
                return GuideUriBuilder.searchTitleUri("", getTitle());
            case RSS:
                return GuideUriBuilder.indexUri();
            // Every MenuType constant has a case above, so null comes back only if a constant is
            // added without one.
            default:
                return null;
        }
    }

    public MenuType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getBgImage() {
        return bgImage;
    }

    public String getBannerId() {
        return bannerId;
    }

    public String getBannerDestination() {
        return bannerDestination;
    }

    public String getTitle() {
        return title;
    }

    public Uri getUrl() {
        return url;
    }

    public enum MenuType {
        HTML_FAVORITES,
        CATALOG,
        QUICKLINKS,
        HIGHLIGHTS,
        INFO,
        MAP,
        MATCHMAKING,
        WCFINDER,
        QRSCANNER,
        RSS,
        SEARCH,
        EVENTS
    }
}
