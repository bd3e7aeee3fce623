/*
 * Static accessors that turn stored settings into feature switches for the rest of the app. Values
 * come from three places on the app instance: the main config (getConfig), the UI custom config
 * (getUiCustomConfig), and preferences, many of them under versioned keys. Kiosk mode, derived
 * from a stored timeout, is the default for several first-run flags, so kiosk devices skip intro
 * and push prompts unless a value was stored. Apart from the fixed sort order, the class holds no
 * state of its own; every call reads the source again.
 */
package de.teldatix.android.eyeguidecf;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.fragment.BaseFragment;
import de.teldatix.android.eyeguidecf.fragment.MapFragment;
import de.teldatix.android.eyeguidecf.guide2015.calendar.CalendarFragment;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.Config;
import de.teldatix.android.eyeguidecf.util.DisplayHelper;

import java.util.Map;
import java.util.Set;

public class AppSettings {

	/**
	 * Fixed here rather than read from config, so changing the sort order needs a code change.
	 */
	public static final SortOrder sortOrder = SortOrder.S_ORDER_NUMERICS_FIRST;

	public static String getLanguage() {
		// Until the database is installed there is no stored language code, so "en" is used.
		return StorageManager.INSTANCE.isDatabaseInstalled() ? StorageManager.INSTANCE.getLanguageCode() : "en";
	}

	public static boolean isKioskMode() {
		// A missing preference reads as -1, and a timeout of 0 also counts as not kiosk; only a
		// positive timeout turns kiosk mode on.
		return EyeGuideCFApp.getInstance().getLongPref("kioskTimeout", -1L) > 0;
	}

	/**
	 * Kiosk devices run restricted: no sharing and no notes.
	 */
	public static boolean isRestrictedMode() {
		return isKioskMode();
	}

	public static boolean isTabletLayout() {
		return DisplayHelper.isLargeScreen();
	}

	public static String getIntroText() {
		return EyeGuideCFApp.getInstance().getUiCustomConfig().getString("intro");
	}

	public static boolean isIntroShown() {
		// Empty or missing intro text counts as already shown, so shouldShowIntro is false
		// whenever there is nothing to show.
		if (TextUtils.isEmpty(getIntroText()))
			return true;

		// The stored flag defaults to kiosk mode, so kiosk devices treat the intro as seen. A new
		// device gets its mode's default until setIntroShown stores true.
		return EyeGuideCFApp.getInstance().getVersionedBoolean("introShown", isKioskMode());
	}

	public static void setIntroShown() {
		EyeGuideCFApp.getInstance().putVersionedBoolean("introShown", true);
	}

	public static boolean shouldShowIntro() {
		// For example, with intro text "Welcome" on a non-kiosk device and nothing stored,
		// isIntroShown is false and this returns true.
		return !TextUtils.isEmpty(getIntroText()) && !isIntroShown();
	}

	public static boolean isIntroDone() {
		// Like introShown, this defaults to true on kiosk devices until a value is stored.
		return EyeGuideCFApp.getInstance().getVersionedBoolean("introDone", isKioskMode());
	}

	public static void setIntroDone() {
		EyeGuideCFApp.getInstance().putVersionedBoolean("introDone", true);
	}

	public static boolean isThemeFavoritesEnabled() {
		return EyeGuideCFApp.getInstance().getConfig().getBoolean("themeFavoritesEnabled", false);
	}

	public static boolean isPersonFavoritesEnabled() {
		return EyeGuideCFApp.getInstance().getConfig().getBoolean("personFavoritesEnabled", false);
	}

	public static boolean isPersistCookies() {
		return EyeGuideCFApp.getInstance().getConfig().getBoolean("persistCookies", true);
	}

	public static boolean isMapRoutingEnabled() {
		return EyeGuideCFApp.getInstance().getConfig().isTrue("mapRoutingEnabled");
	}

	/**
	 * Navigation to a stand is the map routing.
	 */
	public static boolean isNavigationEnabled() {
		return isMapRoutingEnabled();
	}

	public static boolean isMapRoundTripEnabled() {
		// Round trips need routing as well; the round-trip flag alone has no effect.
		return isMapRoutingEnabled() && EyeGuideCFApp.getInstance().getConfig().isTrue("mapRoundTripEnabled");
	}

	public static boolean isMerchandiseInfoSearchEnabled() {
		return EyeGuideCFApp.getInstance().getConfig().getBoolean("merchandiseInfoSearchEnabled", true);
	}

	public static boolean isPremiumHighlightTextOnly() {
		return EyeGuideCFApp.getInstance().getConfig().getBoolean("premiumHighlightTextOnlyEnabled", false);
	}

	public static boolean isPagingEnabled() {
		return EyeGuideCFApp.getInstance().getConfig().getBoolean("pagingEnabled", false);
	}

	private static boolean isRotationEnabled() {
		return EyeGuideCFApp.getInstance().getConfig().getBoolean("rotationEnabled", true);
	}

	public static boolean isRotationMapEnabled() {
		return EyeGuideCFApp.getInstance().getConfig().getBoolean("rotationMapEnabled", true);
	}

	public static boolean isRotationApplicable(Fragment fragment) {
		// A missing rotationDevices key reads as "", which takes the second branch. With "All",
		// any BaseFragment may rotate. Otherwise && binds tighter than ||, so a MapFragment
		// rotates only when rotationMapEnabled is set, but a CalendarFragment rotates regardless
		// of it. rotationEnabled false blocks every fragment.
		return isRotationEnabled() &&
		       (
		               "All".equals(EyeGuideCFApp.getInstance().getConfig().getStringOrDefault("rotationDevices", "")) ?
		                       fragment instanceof BaseFragment :
				               isRotationMapEnabled() && fragment instanceof MapFragment ||
				               fragment instanceof CalendarFragment
		       );
	}

	public static boolean hasFavouriteTakeOverText() {
		// getFavouriteTakeOverText calls replace on this text without a null check, so this check
		// is its precondition.
		return EyeGuideCFApp.getInstance().getUiCustomConfig().getString("favouriteTakeOverText") != null;
	}

	public static String getFavouriteTakeOverText(int previous, int current) {
		String takeOverText = EyeGuideCFApp.getInstance().getUiCustomConfig().getString("favouriteTakeOverText");
		// String.replace substitutes every occurrence. For example, "$(COUNT_PREVIOUS) to
		// $(COUNT_CURRENT)" with 3 and 5 becomes "3 to 5".
		return takeOverText.replace("$(COUNT_PREVIOUS)", Integer.toString(previous)).replace("$(COUNT_CURRENT)",
		                                                                                    Integer.toString(current));
	}

	public static int getPremiumListColor() {
		Config config = EyeGuideCFApp.getInstance().getConfig();
		// With no config loaded the colour is 0. Otherwise the configured array, or null when the
		// key is absent, is left to AppUtils.parseColorArray.
		if (config != null) {
			return AppUtils.parseColorArray((Object[]) config.getOrDefault("premiumListColor", (Object) null));
		}
		return 0;
	}

	/**
	 * Highlighted entries use the premium list colour.
	 */
	public static int getHighlightColor() {
		return getPremiumListColor();
	}

	public static boolean isPasswordPlaceholderAbsent() {
		// Checks the credentials template for the password placeholder.
		return !AppConfig.CREDENTIALS_TEMPLATE.contains("$(PASSWORD)");
	}

	/**
	 * The matchmaking login asks for the e-mail address only, so its template has no password.
	 */
	public static boolean isMatchmaking() {
		return isPasswordPlaceholderAbsent();
	}

	public static int getCategoryListMaxCount() {
		return EyeGuideCFApp.getInstance().getConfig().getInt("categoryListMaxCount");
	}

	public static boolean isTokenAppointmentRequestEnabled() {
		return EyeGuideCFApp.getInstance().getConfig().getBoolean("tokenAppointmentRequestEnabled", false);
	}

	public static boolean isInnovationsUnlocked() {
		return EyeGuideCFApp.getInstance().getConfig().getBoolean("innovationsUnlocked", false);
	}

	public static boolean isHallCleared(String hallId) {
		// A null hall reports not cleared instead of reading a key ending in "null".
		if (hallId == null) {
			return false;
		}

		// Each hall has its own versioned key, so clearance is stored per hall.
		return EyeGuideCFApp.getInstance().getVersionedBoolean("hall_clearance_" + hallId, false);
	}

	public static Set<String> getInterests() {
		// Interests are stored as a string set under a versioned key, which setInterests writes
		// with the same key.
		return EyeGuideCFApp.getInstance().getStringSet(EyeGuideCFApp.getInstance().versionedKey("interests"));
	}

	public static void setInterests(Set<String> value) {
		EyeGuideCFApp.getInstance().putStringSet(EyeGuideCFApp.getInstance().versionedKey("interests"), value);
	}

	public static boolean hasAnyInterest(String[] interestIds) {
		// An empty or null requirement list imposes no restriction and matches.
		if (interestIds == null || interestIds.length == 0) {
			return true;
		}
		Set<String> interests = getInterests();
		// When something is required but nothing is stored, nothing matches.
		if (interests == null || interests.size() == 0) {
			return false;
		}

		// Returns on the first match. For example, ids {"a","b"} with stored interests {"b"} give
		// true.
		for (String interestId : interestIds) {
			if (interests.contains(interestId)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPushNotificationsRequested() {
		// Defaults to true on kiosk devices, so they count as already asked about push.
		return EyeGuideCFApp.getInstance().getVersionedBoolean("pushNotificationsRequested", isKioskMode());
	}

	public static void setPushNotificationsRequested(boolean requested) {
		EyeGuideCFApp.getInstance().putVersionedBoolean("pushNotificationsRequested", requested);
	}

	public static boolean isPushNotificationsEnabled() {
		// Unlike the request flag, this uses a plain preference rather than a versioned key. It
		// defaults to on except in kiosk mode.
		return EyeGuideCFApp.getInstance().getBooleanPref("pushNotificationsEnabled", !isKioskMode());
	}

	public static void setPushNotificationsEnabled(boolean enabled) {
		EyeGuideCFApp.getInstance().putBooleanPref("pushNotificationsEnabled", enabled);
	}

	public static boolean hasSession() {
		// A session counts as present whenever a push config exists.
		return EyeGuideCFApp.getInstance().getPushConfig() != null;
	}

	public static String[] getMatchMakingThemes() {
		// Missing keys give an empty array rather than null, as in the two filter getters below.
		return EyeGuideCFApp.getInstance().getConfig().getStringArray("matchMakingThemes", new String[0]);
	}

	public static String[] getMatchMakingFilterTypes() {
		return EyeGuideCFApp.getInstance().getConfig().getStringArray("matchMakingFilterTypes", new String[0]);
	}

	public static String[] getMatchMakingFilterThemes() {
		return EyeGuideCFApp.getInstance().getConfig().getStringArray("matchMakingFilterThemes", new String[0]);
	}


	public static int getMatchMakingAnswerLimit(String theme) {
		// -1 is returned both when the limit map is missing and when it has no entry for the
		// theme.
		Map<String, Integer> answerLimitMap = EyeGuideCFApp.getInstance().getConfig().getIntegerMap("matchMakingAnswerLimits");
		if (answerLimitMap != null) {
			Integer ret= answerLimitMap.get(theme);
			if (ret != null)
				return ret;
		}
		return -1;
	}

	public static String getVotingLink(String language) {
		// Returns null when the map is missing or has no link for the language.
		Map<String, String> votingLinkMap = EyeGuideCFApp.getInstance().getUiCustomConfig().getStringMap("votingLinks");
		if (votingLinkMap != null) {
			return votingLinkMap.get(language);
		}
		return null;
	}

	public static boolean isRssImagesEnabled() {
		return EyeGuideCFApp.getInstance().getConfig().getBoolean("rssImagesEnabled", false);
	}
}
