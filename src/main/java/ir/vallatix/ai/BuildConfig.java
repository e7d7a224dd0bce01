package ir.vallatix.ai;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "ir.vallatix.ai";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "direct";
	public static final int VERSION_CODE = 18;
	public static final String VERSION_NAME = "0.10.0";
	public static final String API_ORIGIN = "https://app-backend.example";
	public static final String BILLING_PUBLIC_KEY = "";
	public static final String CLARITY_PROJECT_ID = "";
	public static final String DISTRIBUTION = "direct";
	public static final String DOWNLOAD_HOSTS = "";
	public static final String FIREBASE_API_KEY = "";
	public static final String FIREBASE_APP_ID = "";
	public static final String FIREBASE_PROJECT_ID = "";
	public static final boolean CLARITY_PRIVACY_VERIFIED = false;
}
