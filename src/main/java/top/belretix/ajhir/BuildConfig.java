package top.belretix.ajhir;

public final class BuildConfig {
    /** Front-end site URL. */
    public static final String FRONTEND_URL = "https://app.example";

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "example.app";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.9.0";
    public static final int VERSION_CODE = 19;
}
