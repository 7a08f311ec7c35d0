package com.welvivio.app;

/**
 * Server roots and other settings. The roots and the company-information key are Java system
 * properties, read once when this class loads; the defaults are the production addresses.
 */
public class AppConfig {

	/** Root of the app's backend over https. */
	public static final String URL_ROOT_HTTPS = System.getProperty("welvivio.url.https", "https://www.lawhelper.example");

	/** Root of the app's backend over http (file downloads). */
	public static final String URL_ROOT_HTTP = System.getProperty("welvivio.url.http", "http://www.lawhelper.example");

	/** Root of the company-information API. */
	public static final String URL_YJ_ROOT = System.getProperty("welvivio.url.yj", "http://api.yjapi.example");

	/** Root of the Cunnar cloud (recorded callback calls and their recordings). */
	public static final String URL_CUNNAR = System.getProperty("welvivio.url.cunnar", "https://www.cunnar.com");

	/** Key of the company-information API. */
	public static final String KEY_YJ = System.getProperty("welvivio.key.yj", "YOUR_KEY");

	/** Service hotline. */
	public static final String SERVICE_CALL = "4000000000";

	/** Page size of the paged lists. */
	public static final int EACH_PAGE_NUM = 10;

	private AppConfig() {
	}
}
