/*
 * Holds shared compile-time constants grouped in nested classes and read as, for example,
 * Constants.Net.BASE_PATH: preference and intent-extra keys, network header names, push payload
 * keys, date patterns, request codes, and numeric font and balloon-style ids. Nothing here holds
 * state.
 */
package com.synotro.parleylib.util;

public class Constants {

    public static final String TAG = "Parley";

    /**
     * Keeps its leading slash because ImageUtils appends it to the pictures directory path by
     * plain string concatenation.
     */
    public static final String CHATMESSAGES_DIRNAME = "/Parley";
    public static final String CHATMESSAGE_FILENAME = "Message-";

    public class DateFormats {
        /**
         * These use SimpleDateFormat pattern syntax. For example, "HH:mm" gives 14:05 in 24-hour
         * time, and "d MMMM" gives a day without padding and a full month name.
         */
        public static final String CHATMESSAGE_TIMEFORMAT = "HH:mm";
        public static final String CHATMESSAGE_DATE_DAILYFORMAT_FULL_NL = "dd-MM-yyyy";
        public static final String CHATMESSAGE_DATE_DAILYFORMAT_DAY_MONTH = "d MMMM";
    }

    public class Net {
        public static final String BASE_URL = "https://www.chat-api.example";
        /**
         * Starts and ends with a slash, so it joins BASE_URL with no extra separator and relative
         * endpoint paths can be appended directly.
         */
        public static final String BASE_PATH = "/clientApi/v1.2/";
        public static final String CONTENT_TYPE_HEADER = "Content-Type";
        public static final String AUTHORIZATION_HEADER = "Authorization";
        public static final String IDENTIFICATION_HEADER = "x-iris-identification";
    }

    public class SharedPreferences {
        public static final String CONFIG = "config";
        /**
         * These are stored preference keys, so changing a value orphans data saved under the old
         * key. The retry key's value differs from its constant's name.
         */
        public static final String CACHED_CHAT_MESSAGES = "cachedMessages";
        public static final String RETRY_CHAT_MESSAGES = "cachedPendingMessages";
    }

    public class Extras {
        /**
         * Same string as SharedPreferences.CONFIG, but the two live in separate namespaces: one
         * for preferences and one for intent extras.
         */
        public static final String CONFIG = "config";
        public static final String CHAT_MESSAGE = "chat_message";
    }

    public class AdditionalValues {
        public static final String KEY_NAME = "name";
        public static final String KEY_EMAIL = "email";
        public static final String KEY_CUSTOMER_ID = "customerId";
        public static final String KEY_ADDRESS = "address";
    }

    public class Events {
        public static final String START_TYPING = "startTyping";
        public static final String STOP_TYPING = "stopTyping";
    }

    public class RequestCodes {
        /**
         * The codes must stay distinct so that result and permission callbacks can tell which
         * request returned.
         */
        public static final int PERMISSION_TAKE_PHOTO = 1000;
        public static final int IMAGE_SELECT = 2000;
        public static final int IMAGE_CAPTURE = 2001;
    }

    public class Fonts {
        /**
         * These are plain numeric ids and need not be consecutive.
         */
        public static final int FONTTYPE_SANS_SERIF = 1;
        public static final int FONTTYPE_SERIF = 2;
        public static final int FONTTYPE_MONOSPACE = 3;
        public static final int FONTTYPE_OPENSANS = 4;
        public static final int FONTTYPE_PTSANS = 5;
        public static final int FONTTYPE_AKKURAT = 99;
    }

    public class BalloonStyles {
        public static final int BALLOON_STYLE_DEFAULT = 1;
        public static final int BALLOON_STYLE_SECOND = 2;
        public static final int BALLOON_STYLE_THIRD = 3;
    }

    public class PushMessages {
        public static final String IRIS_CHAT_KEY = "irischat";
        public static final String TYPE = "type";
        public static final String NAME = "name";
        public static final String MESSAGE_ID = "messageId";
        public static final String MESSAGE_KEY = "message";

        /**
         * These are the expected values of the TYPE field. MESSAGE has the same string as
         * MESSAGE_KEY but plays a different role.
         */
        public class Types {
            public static final String MESSAGE = "message";
            public static final String EVENT = "event";
        }
    }

}
