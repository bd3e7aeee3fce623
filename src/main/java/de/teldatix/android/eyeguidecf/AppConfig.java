/*
 * Holds app-wide settings as static fields, some reassignable at runtime: the fragment tag,
 * animation names and favourites-sync URLs. It also maps a map-language setting string to a
 * MapLanguage mode.
 */
package de.teldatix.android.eyeguidecf;

public final class AppConfig {
        public static String fragmentTag = "";
        public static String slideOutAnimation = "slideOut";
        public static String slideOutRightAnimation = "slideOutRight";
        public static final String EXTRA_SLIDE_IN_FROM_LEFT = "slideInFromLeft";
        public static final String EXTRA_SLIDE_OUT_TO_LEFT = "slideOutToLeft";

        /**
         * Login part of a favourites sync URL; "$(USERNAME)" and "$(PASSWORD)" are filled in by
         * HttpHelper.substituteCredentials.
         */
        public static final String CREDENTIALS_TEMPLATE = "$(USERNAME):$(PASSWORD)";
        public static String favouriteSyncUri = "https://downloads.example/favsync/";
        /**
         * The credentials template sits before the host, so the sync URL carries the username and
         * password placeholders in its user-info part.
         */
        public static String baseUrl = "https://" + CREDENTIALS_TEMPLATE + "@downloads.example/favsync/sync";
        /**
         * Set from urlconfig kwebtours_url when the configs are loaded.
         */
        public static String webToursUrl;

        public enum MapLanguage {
              NONE,
              AUTO,
              MANUAL,
              BOOTH
          }

         /**
          * Matches case-insensitively, so "auto" and "AUTO" both give AUTO; null and any unknown
          * value give NONE.
          */
         public static MapLanguage parseMode(String modeValue) {
              if ("Auto".equalsIgnoreCase(modeValue)) {
                  return MapLanguage.AUTO;
              }
              else if ("Manual".equalsIgnoreCase(modeValue)) {
                  return MapLanguage.MANUAL;
              }
              else if ("Booth".equalsIgnoreCase(modeValue)) {
                  return MapLanguage.BOOTH;
              }
              return MapLanguage.NONE;
          }
 }
