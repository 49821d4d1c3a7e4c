/*
 * Holds app-wide settings: the app name, a changeable version-name default, phone-model prefixes,
 * the source type sent with version checks, the server host and a file provider authority.
 */
package com.privovia.workersign.global;

public class ConfigureContants {
    public final static String APP_NAME = "工盟工友版";
    public static String VERSION_NAME = "0.0.0";

    public final static String[] needRoPhoneModelStrs = {"SM-", "GT-", "SCH-", "MIX 2"};
    public final static String VERSION_CHECK_SOURCE_TYPE = "52";

    public static final String HTTP_SERVER_HOST =  "http://sign.service.example";

    public static final String AUTHORITIES_PROVIDER = "com.gongmeng.workersign.fileProvider";

}
