/*
 * Loads the app's stored status flags once, when the single instance is first built, and keeps
 * them in fields. Setters update a field and commit it at once, so the next process reads the same
 * value. The constructor also decides whether the app already started recently. It compares the
 * uptime saved by the last start with the current uptime, then saves the current uptime for the
 * next start.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Log;

import com.pritavo.indigo.indigodrummachine.ActivityMain;

import java.io.File;

/**
 * Process-wide holder of app status flags kept in the "PREFERENCE" shared preferences. Every read
 * and write goes through ActivityMain.appContext, so that context must be set before the first
 * getInstance() call.
 */
public class ActivityPreferences {
	
	private final String TAG = "StatusOfActivity";
	
	/**
	 * Null until the first getInstance() call, then returned by every later call.
	 */
	private static ActivityPreferences instance;
	/**
	 * Mode 0 is Context.MODE_PRIVATE, passed on every getSharedPreferences() call.
	 */
	private final int defaultMode = 0;
	private String dbPath;
	/**
	 * Field initializers run before the constructor body, which replaces this with the stored name
	 * or null.
	 */
	private String projectName = "$temp";
	private int versionCode;
	private boolean firstRun;
	private boolean adWasClicked;
	private int adWatchedDate;
	private int adClickedDate;
	private boolean watchedAdForSeq;
	private boolean fullVersion;
	private boolean removeAds;
	private boolean permissions;
	private String deviceId;
	private boolean firstRunGallery;
	private boolean symbolsExtra;
	private boolean symbolsExtraMain;
	private boolean wasStartedToday;
	private boolean wasCrashedOnStartup;
	private boolean activityWasCrashed;
	
	
	private boolean firstRunImport;
	
	/**
	 * Synchronized so that two threads racing on first use cannot each build an instance. Building
	 * one also records a new start time.
	 */
	public static synchronized ActivityPreferences getInstance() {
		if (instance == null) {
			instance = new ActivityPreferences();
		}
		return instance;
	}
	
	/**
	 * Loads every stored flag once. Later changes made through the setters are written back at
	 * once with commit().
	 */
	private ActivityPreferences() {
		
		//load user data
		wasCrashedOnStartup = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getBoolean("wasCrashdOnStartup", true);
		activityWasCrashed = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getBoolean("activityWasCrashed", false);
		symbolsExtra = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getBoolean("symbols_extra", false);
		// Flags about first runs default to true when nothing is stored, so a fresh install
		// behaves as a first start; most other flags default to false.
		firstRun = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getBoolean("firstrun", true);
		adWasClicked = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getBoolean("adwasclicked", false);
		// Whole days since the Unix epoch, using integer division by 86,400,000 ms. For example,
		// 172,800,000 ms gives day 2. When no date was ever stored, the date defaults to today.
		final int now_day = (int) (System.currentTimeMillis() / (1000*60*60*24));
		adWatchedDate = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getInt("ad_Was_Watched_Date", now_day);
		adClickedDate = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getInt("ad_Was_Clicked_Date", now_day);
		// Zero means no version code was ever stored.
		versionCode = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getInt("versionCode", 0);
		fullVersion = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getBoolean("fullVersion", false);
		removeAds = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getBoolean("remove_Ads", false);
		watchedAdForSeq = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getBoolean("watched_Ad_for_seq", false);
		// Both default to null when never stored; getDbPath() replaces dbPath on each call anyway.
		dbPath = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getString("NAMEANDPATHOFPROJECTDB", null);
		projectName = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getString("NAMEOFPROJECT", null);
		permissions = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getBoolean("permissions", false);
		// A dash string stands in as the ID until one is stored.
		deviceId = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getString("ID", "---------");
		firstRunImport = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getBoolean("firstrunImportActivity", true);
		firstRunGallery = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getBoolean("firstRunOfGallery", true);
		symbolsExtraMain = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getBoolean("symbols_extra_main", true);
		
		
		// counts as started today when the last start was less than three hours of uptime ago
		int now = (int) SystemClock.uptimeMillis();
		// Zero means no start was ever recorded. 1000*60*60*3 = 10,800,000 ms, which is the
		// three-hour window.
		int wasStartedTodayUpTime = ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).getInt("wasStartedToday", 0);
		// Uptime restarts at boot, so a stored value above now gives a negative difference and
		// counts as not started today. For example, stored 5,000,000 and now 9,000,000 give
		// 4,000,000, which is under 10,800,000, so the result is true.
		if (wasStartedTodayUpTime==0){
			wasStartedToday=false;
		}else if ( (now - wasStartedTodayUpTime) >= 0 && (now - wasStartedTodayUpTime) < (1000*60*60*3) ) {
			wasStartedToday=true;
		}else{
			wasStartedToday=false;
			
		}
		Log.i(TAG, "StatusOfActivity setWasStartedToday saveTime was " + wasStartedTodayUpTime);
		Log.i(TAG, "StatusOfActivity setWasStartedToday saveTime set " + wasStartedTodayUpTime);
		// Runs after the comparison, so wasStartedToday reflects the previous start and not this
		// one.
		saveInt("wasStartedToday", now);
		
	}
	
	
	
	
	
	
	/**
	 * commit() writes synchronously and blocks the calling thread until the write finishes. Its
	 * success result is ignored here.
	 */
	private void saveBoolean(String key, boolean value) {
		ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).edit().putBoolean(key, value).commit();
	}
	
	/**
	 * Same as saveBoolean(), for int values.
	 */
	private void saveInt(String key, int value) {
		ActivityMain.appContext.getSharedPreferences("PREFERENCE", defaultMode).edit().putInt(key, value).commit();
	}
	
	
	/**
	 * The path is rebuilt from the external files dir on every call, which replaces the value
	 * loaded in the constructor.
	 */
	public String getDbPath(){
		// For example, this gives "<external files dir>/$temp.db3", whatever project name was
		// stored.
		dbPath = ActivityMain.appContext.getExternalFilesDir(null) + File.separator + "$temp" + dbExtension;
		return dbPath;
	}
	
	
	
	public void setVersionCode(int code){
		// The cached field and the stored value are set together, so getVersionCode() and a later
		// process agree.
		versionCode = code;
		saveInt("versionCode", code);
	}
	public int getVersionCode(){
		return versionCode;
	}  
	
	public void setPermissions(boolean permission) {
		permissions = permission;
		saveBoolean("permissions", permissions);
	}
	
	public void setFirstRun(boolean run) {
		firstRun = run;
		saveBoolean("firstrun", firstRun);
	}
	
	public boolean isFirstRun() {
		return firstRun;
	}
	
	/**
	 * Computed once in the constructor, so it stays the same for the life of the process.
	 */
	public boolean isStartedToday() {
		Log.i(TAG, "StatusOfActivity getWasStartedToday " + wasStartedToday);
		return wasStartedToday;
	}
	
	
	
	/**
	 * Appended to the project name in getDbPath(), giving ".../$temp.db3".
	 */
	String dbExtension = ".db3";
}
