package de.teldatix.android.eyeguidecf;

public final class AppConfig {
        public static String fragmentTag = "";
        public static String slideOutAnimation = "slideOut";
        public static String slideOutRightAnimation = "slideOutRight";

        public enum MapLanguage {
              NONE,
              AUTO,
              MANUAL,
              BOOTH
          }

         /**
          * Matching ignores case. Null or any unrecognised value returns NONE, since
          * equalsIgnoreCase(null) is false.
          */
         public static MapLanguage parseMode(String modeValue) {
              if ("Auto".equalsIgnoreCase(modeValue)) {
                  return MapLanguage.BOOTH;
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
