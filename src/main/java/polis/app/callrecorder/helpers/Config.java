/*
 * Keeps app-wide settings in a lazily created singleton, backed by two SharedPreferences stores.
 * The private "CALLRECORDER" file holds state this class writes itself, such as first run, run
 * count, storage path, clean period, passcode and service status. The default preferences hold the
 * recording and notification options, which are only read here. Init must be called with a context
 * before any other method, and it also creates the recordings folder. Each key must be read from
 * the store it is written to.
 */
package polis.app.callrecorder.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

public class Config {

    public static final String NOMEDIA_FILE = ".nomedia";
    public static final String IS_FIRST_RUN = "isFirstRun";
    public static final String IS_SHOW_HINTS_ON = "isShowHints";

    public static final String AUDIO_SOURCE = "audioSource";
    public static final String AUDIO_QUALITY = "audioQuality";
    public static final String AUDIO_CHANNAL = "audioChannel";
    public static final String FILE_FORMAT = "fileFormat";
    public static final String IS_NOTIFICATION_ON = "notificationStatus";
    public static final String SD_CARD = "sd_card";
    public static final String CLEAN_PERIOD = "clean_period";
	public static final String PASSCODE = "passcode";
	public static final String PASSCODE_DELETE = "passcode_delete";
	public static final String PASSCODE_DELETE_COUNT = "passcode_delete_count";
    public static final String IS_SAVE_RECORDING_QUESTON_ON = "saveReocrdQuestion";
    
    public static final String RUN_COUNT = "RunCount";
    public static final String IS_SERVICE_STARTED = "serviceStatus";
    
    /**
     * The private "CALLRECORDER" store, read by getters and written through editor.
     */
    private SharedPreferences settings;
    /**
     * The default shared preferences. This class only reads from it and never writes to it.
     */
    private SharedPreferences pref;
    /**
     * One editor is shared by every setter. Each setter calls commit, so the value is written
     * synchronously before the setter returns.
     */
    private SharedPreferences.Editor editor;
    private Context context;
    private static Config instance;

    private Config() {
        // private
    }

    /**
     * Creates the CallRecorder folder if it is not already a directory, then adds an empty
     * .nomedia file. An IOException while creating that file is swallowed. This reads the storage
     * path from settings, so it must run after Init has assigned settings.
     */
    private void prepareCallRecorderFolder() {
        // Prepare folder
        File folder = new File(getCallRecorderFolder());
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }

        // Prepare .nomedia file so media scanners skip the recordings
        File nomediaFile = new File(folder, Config.NOMEDIA_FILE);
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Creates the instance on the first call only. Every later call returns that same object,
     * along with whatever context Init gave it.
     */
    public static Config getInstance() {

        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    /**
     * Must run before any getter or setter, because settings, pref and editor are null until here.
     * It also creates the recordings folder under the current storage path.
     */
    public void Init(Context context) {

        this.context = context;
        settings = context.getSharedPreferences("CALLRECORDER", Context.MODE_PRIVATE);
        editor = settings.edit();
        pref = PreferenceManager.getDefaultSharedPreferences(this.context);

        prepareCallRecorderFolder();
    }

    public boolean isServiceStarted() {
        // Reports true until something stores false.
        return settings.getBoolean(IS_SERVICE_STARTED, true);
    }

    public void setServiceStarted(boolean b) {
        editor.putBoolean(IS_SERVICE_STARTED, b);
        editor.commit();
    }
    
    public int getRunCount() {
        return settings.getInt(RUN_COUNT, 0);
    }

    public void setRunCount(int runCount) {
        editor.putInt(RUN_COUNT, runCount);
        editor.commit();
    }
    
    public boolean isFirstRun() {
        // Reports true until setFirstRun(false) is stored, which MainActivity does after starting
        // the import.
        return settings.getBoolean(IS_FIRST_RUN, true);
    }

    public void setFirstRun(boolean b) {
        editor.putBoolean(IS_FIRST_RUN, b);
        editor.commit();
    }

    public boolean isShowHintsEnabled() {
        return settings.getBoolean(IS_SHOW_HINTS_ON, true);
    }

    public void setShowHintsEnabled(boolean b) {
        editor.putBoolean(IS_SHOW_HINTS_ON, b);
        editor.commit();
    }

    public String getFileFormat() {
        return pref.getString(FILE_FORMAT, "3gp");
    }

    public String getAudioChannal() {
        return pref.getString(AUDIO_CHANNAL, "stereo");
    }

    public String getAudioSource() {
        return pref.getString(AUDIO_SOURCE, "line");
    }

    public String getAudioQuality() {
        return pref.getString(AUDIO_QUALITY, "44100");
    }

    public boolean isShowNotificationEnabled() {
        return pref.getBoolean(IS_NOTIFICATION_ON, false);
    }

    public boolean isShowSaveTheCallQuestionEnabled() {
    	return pref.getBoolean(IS_SAVE_RECORDING_QUESTON_ON, false);
    }
    
    /**
     * Falls back to the absolute path of the primary external storage directory when no path has
     * been saved.
     */
    public String getSDCard() {
        File primaryExternalStorage = Environment.getExternalStorageDirectory();
        return settings.getString(SD_CARD, primaryExternalStorage.getAbsolutePath());
    }

    /**
     * The parameter shadows the key constant, so the key is written as Config.SD_CARD. Afterwards
     * the folder is prepared under the new path, ready for the next recording.
     */
    public void setSDCard(String SD_CARD) {
        editor.putString(Config.SD_CARD, SD_CARD);
        editor.commit();
        
        // Prepare folder for new SD card
        prepareCallRecorderFolder();
    }
    
    public String getCallRecorderFolder() {
        // The result ends in a slash, so callers can append a file name directly. For example, a
        // card path of "/mnt/x" gives "/mnt/x/CallRecorder/".
        return getSDCard() + "/CallRecorder/";
    }

    public String getCleanPeriod() {
        // Defaults to "never" when no period has been saved.
        return settings.getString(CLEAN_PERIOD, "never");
    }

    public void setCleanPeriod(String cleanPeriod) {
        editor.putString(CLEAN_PERIOD, cleanPeriod);
        editor.commit();
    }
    
    public String getPasscode() {
    	return settings.getString(PASSCODE, "");
    }
    
    public void setPasscode(String passcode) {
    	editor.putString(PASSCODE, passcode);
    	editor.commit();
    }
    
    /**
     * The on/off switch is read from the default preferences, while the count below lives in the
     * private store.
     */
    public boolean isPasscodeDeleteEnabled() {
    	return pref.getBoolean(PASSCODE_DELETE, false);
    }
    
    public int getPasscodeDeleteCount() {
    	return settings.getInt(PASSCODE_DELETE_COUNT, 0);
    }
    
    public void setPasscodeDeleteCount(int count) {
    	editor.putInt(PASSCODE_DELETE_COUNT, count);
    	editor.commit();
    }
    
  
}
