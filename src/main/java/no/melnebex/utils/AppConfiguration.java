package no.melnebex.utils;

/** App-wide switches and constants. Non-final so tests can change them. */
public class AppConfiguration {
	public static boolean AUTOMAIL_ENABLED = true;
	public static boolean AUTO_MAIL_BY_REPORTTYPE = false;
	public static boolean SYNC = true;
	public static boolean SEND_TO_DB = true;
	public static boolean EMAIL_ENABLED = true;
	public static boolean ENCLOSED_XML_TO_MAIL = true;
	public static boolean CUSTOM_MAIL_PDF = false;
	public static boolean USA_DATEFORMAT = false;
	public static boolean SJA_PRINT_LANDVIEW = false;
	public static boolean CHECK_IASJA_ENABLED = false;
	public static boolean CHECK_CONNECTED_DROPDOWN = false;
	public static String APP_NAME = "HSEQ Trollheim";
	/** Report server root, ends with "/"; system property "hseq.server" overrides it. */
	public static String BASE_DOMAIN = System.getProperty("hseq.server", "http://localhost:8765/");
	public static String UID = "1";
	public static String REPORTBY_ID = "reportby";
}
