/*
 * String keys, tags and flags, regular expressions for checking user input, length limits, result
 * codes, map zoom levels and server response codes shared across the app. The class holds values
 * only and has no behavior.
 */
package com.cyrero.kidswatch.type;

public class Constants {

    /**
     * 30 * 1000 = 30000, which is 30 seconds when read as milliseconds.
     */
    public static final int SENT_INTERVAL_TIME                  = 30 * 1000;

    public final static String CONTACT_US                       = "Contact Us";
    public final static String USER_TERMS                       = "UserTerms";
    public final static String QRCODE_RAW                       = "QRCodeRaw";
    public final static String SETTING_FRAGMENT_TAG             = "Setting Fragment";

    /**
     * Flag keys whose string values are the same as their names.
     */
    public final static String NEEDS_REFRESH                    = "NEEDS_REFRESH";
    public final static String NEED_FORCE_UPDATE                = "NEED_FORCE_UPDATE";

    /**
     * Notification type values. NOTIFICATION_TYPE_MESSAGE and NOTIFICATION_KEY_MESSAGE below share
     * the string "message" but play different roles.
     */
    public final static String NOTIFICATION_TYPE_POWER          = "power";
    public final static String NOTIFICATION_TYPE_IDENTITY       = "identity";
    public final static String NOTIFICATION_TYPE_NUMBER         = "number";
    public final static String NOTIFICATION_TYPE_BIND           = "bind";
    public final static String NOTIFICATION_TYPE_UNBIND         = "unbind";
    public final static String NOTIFICATION_TYPE_FENCE          = "fence";
    public final static String NOTIFICATION_TYPE_SOS            = "sos";
    public final static String NOTIFICATION_TYPE_MESSAGE        = "message";
    public final static String NOTIFICATION_TYPE_LOGOUT         = "logout";

    public final static String NOTIFICATION_KEY_MESSAGE         = "message";
    public final static String NOTIFICATION_KEY_KIDID           = "kid";
    public final static String NOTIFICATION_KEY_INFORMID        = "inform_id";
    /**
     * The key string is "original", which differs from the constant's name.
     */
    public final static String NOTIFICATION_KEY_FROM            = "original";
    public final static String NOTIFICATION_KEY_TYPE            = "type";
    public final static String NOTIFICATION_KEY_LOCATION        = "location";
    public final static String NOTIFICATION_KEY_RADIUS          = "radius";

    /**
     * These keys use a "notification_" prefix. For example, the kid id is "kid" as a payload key
     * but "notification_kid_id" here.
     */
    public final static String NOTIFICATION_INTENT_INFORMID     = "notification_inform_id";
    public final static String NOTIFICATION_INTENT_KIDID        = "notification_kid_id";
    public final static String NOTIFICATION_INTENT_TYPE         = "notification_type";

    public final static String ADD_KID_SCAN_RESULT              = "ADD_KID_SCAN_RESULT";
    public final static String ADD_KID_SCAN_WATCH_FAILED        = "ADD_KID_SCAN_WATCH_FAILED";
    public final static String ADD_KID_CROP_IMAGE               = "ADD_KID_CROP_IMAGE";
    public final static String ADD_IDENTITY_CROP_IMAGE          = "ADD_IDENTITY_CROP_IMAGE";
    public final static String ADD_KID_UPDATE_WATCH_IMEI        = "ADD_KID_UPDATE_WATCH_IMEI";

    public final static String ACCOUNT_CHANGE_PHONE             = "ACCOUNT_CHANGE_PHONE";
    public final static String ACCOUNT_CHANGE_EMAIL             = "ACCOUNT_CHANGE_EMAIL";
    public final static String GCM_REGISTRATION_FAILURE         = "GCM_REGISTRATION_FAILURE";
    public final static String GCM_REGISTRATION_SUCCEED         = "GCM_REGISTRATION_SUCCEED";

    public final static String OUT_OF_FENCE_WARNING             = "OUT_OF_FENCE_WARNING";

    public final static String MAP_SET_SELECT_KID_INFORMATION   = "MAP_SET_SELECT_KID_INFORMATION";
    public final static String MAP_SHOW_FENCE                   = "MAP_SHOW_FENCE";
    public final static String MAP_MANAGE_WATCH                 = "MAP_MANAGE_WATCH";
    public final static String MAP_UPDATE_CURRENT_KID_LOCATION  = "MAP_UPDATE_CURRENT_KID_LOCATION";
    public final static String SHOW_INDIVIDUAL_FENCE            = "SHOW_INDIVIDUAL_FENCE";
    public final static String MAP_SHOW_KID_LOCATIONS           = "MAP_SHOW_KID_LOCATIONS";
    public final static String MAP_KID_LOCATIONS_CHANGE_DATE    = "MAP_KID_LOCATIONS_CHANGE_DATE";
    public final static String MAP_SHOW_KID_POSITION            = "MAP_SHOW_KID_POSITION";
    public final static String SHOW_POWER_TIME                  = "SHOW_POWER_TIME";
    public final static String SET_FENCE                        = "SET_FENCE";
    public final static String LOGOUT_EVENT                     = "LOGOUT_EVENT";
    public final static String TO_LOGOUT                        = "TO_LOGOUT";
    /**
     * The value is the mixed-case "INTENT_ToFragment", not the constant's name.
     */
    public final static String INTENT_TO_FRAGMENT               = "INTENT_ToFragment";

    public final static String MAP_SHOW_ALL_KIDS_POSITION       = "MAP_SHOW_ALL_KIDS_POSITION";
    public final static String MAP_UPDATE_KIDS_INFO             = "MAP_UPDATE_KIDS_INFO";
    public final static String CURRENT_KID_ID                   = "CURRENT_KID_ID";
    public final static String CURRENT_KID_INDEX                = "CURRENT_KID_INDEX";

    /**
     * Used with String.matches, the whole input must be 1 to 16 ASCII letters or digits. "Tom2"
     * passes and "Tom Lee" fails on the space.
     */
    public final static String KID_NAME_MATCH                   ="[a-zA-Z0-9]{1,16}";
    public final static String EMAIL_MATCH                      ="^\\w[\\w\\.\\-_]*\\w@\\w[\\w\\.\\-_]*\\w\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
    /**
     * Checks only the allowed characters while typing, with no structure or length limit, so an
     * empty string passes.
     */
    public final static String EMAIL_INPUT_MATCH                ="[a-zA-Z0-9\\.@\\-_]*";
    /**
     * 8 to 16 letters or digits, the same range as PASSWD_LEN_MIN and PASSWD_LEN_MAX. "abc12345"
     * passes and "abc 1234" fails.
     */
    public final static String PASSWORD_MATCH                   ="[a-zA-Z0-9]{8,16}";
    public final static String ACCOUNT_MATCH                    ="[a-zA-Z0-9]{8,16}";

    /**
     * \w already covers letters, digits and underscore, so the allowed set is word characters,
     * dot, hyphen and @, 4 to 60 long. "ab" fails as too short.
     */
    public final static String CHAR_ACCOUNT_MATCH               ="[a-zA-Z0-9\\w\\.\\-_@]{4,60}";
    /**
     * The same character set as CHAR_ACCOUNT_MATCH but allowing 0 to 60 characters, so partial
     * input, including empty, passes.
     */
    public final static String CHAR_ACCOUNT_INPUT_MATCH         ="[a-zA-Z0-9\\w\\.\\-_@]{0,60}";
    public final static String CHAR_NUMBER_INPUT_MATCH          ="[a-zA-Z0-9]{0,16}";
    /**
     * The first character must be a letter or digit, followed by up to 15 letters, digits or
     * spaces, 16 at most. "A B" passes and " AB" fails.
     */
    public final static String CHAR_NUMBER_BLANK_INPUT_MATCH    ="^[a-zA-Z0-9][a-zA-Z0-9 ]{0,15}";

    /**
     * Zero to 15 word characters. In Java, \w is ASCII letters, digits and underscore unless
     * Unicode matching is turned on.
     */
    public final static String NAME_INPUT_MATCH                 ="^\\w{0,15}$";
    /**
     * Up to 12 digits; an empty string passes.
     */
    public final static String EMERGENCE_NUMBER_MATCH           ="[0-9]{0,12}";
    /**
     * An optional leading plus, then 1 to 19 of digits, space, comma, N, parentheses, slash, dot,
     * hyphen, star or hash. "+12 345" passes and "12a" fails.
     */
    public final static String PHONE_MATCH                      ="^\\+?[0-9 ,N()/\\.\\-*#]{1,19}";
    /**
     * A typing-time check that allows a plus anywhere and 0 to 20 characters.
     */
    public final static String PHONE_INPUT_MATCH                ="[0-9 ,N()/\\.\\-*#+]{0,20}";

    public final static int PASSWORD_LEN_MIN                    = 8;
    public final static int PASSWD_LEN_MIN                      = 8;
    public final static int PASSWD_LEN_MAX                      = 16;

    /**
     * Four distinct int codes, 101 to 104.
     */
    public final static int AGREECODE                           = 101;
    public final static int DISAGREECODE                        = 102;
    public final static int CANCELCODE                          = 103;
    public final static int DATAPRIVACYCODE                     = 104;

    /**
     * The value is "MAP_ZOOM", not the constant's name.
     */
    public final static String INTENT_MAP_ZOOM                  ="MAP_ZOOM";
    /**
     * The fence view uses zoom 14, which is farther out than the default map zoom of 16.
     */
    public final static float FENCE_DEFAULT_ZOOM                = 14.0f;
    public final static float MAP_DEFAULT_ZOOM                  = 16.0f;

    /**
     *  response code
     */
    public static final int SUCCESS                             = 0;
    /**
     * Every nonzero value is an error kind, numbered 1 to 13.
     */
    public static final int JSON_PARSING_ERROR                  = 1;
    public static final int MISSING_PARAM                       = 2;
    public static final int PARAM_MISMATCH                      = 3;
    public static final int PARAM_ERROR                         = 4;
    public static final int INVALID_ERROR                       = 5;
    public static final int NOT_FOUND                           = 6;
    public static final int ALREADY_EXITS                       = 7;
    public static final int DATABASE_ERROR                      = 8;
    public static final int INTERNAL_ERROR                      = 9;
    public static final int UNAUTHORIZED_OPERATION              = 10;
    public static final int FORBIDDEN_OPERATION                 = 11;
    public static final int LOCKED_ERROR                        = 12;
    public static final int MAX_CHANCE                          = 13;
}
