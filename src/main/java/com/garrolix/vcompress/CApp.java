/*
 * Holds the process-wide application state: it opens the encrypted database, loads the packed
 * format configuration into the database tables and the format-to-codec maps, and keeps the shared
 * list of transcode tasks. onCreate must run first, because it sets the static instance and the
 * database that later calls read. Task-list methods all take the static listLock, so the service
 * and screens can add, remove and read tasks from different threads. getTasks returns a copy, so
 * callers can iterate without holding the lock.
 */
package com.garrolix.vcompress;

import app.store.FormatDao;
import app.store.FormatItemDao;
import app.store.RecordDao;
import app.store.WatermarkDao;
import app.transcode.TranscodeOptions;
import app.core.App;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.MediaTools;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.entity.FormatItem;
import com.garrolix.vcompress.kit.R;
import com.garrolix.vcompress.services.ProccessService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.database.SQLiteDatabase;

import androidx.documentfile.provider.DocumentFile;

import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import app.boot.ContextInstaller;

import app.callback.AppCallback;

import logging.Logger;

import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;

import storage.PathUtils;

public class CApp extends App {
    private static final Logger logger = Logger.getLogger(CApp.class);

    /**
     * Static so that every user of the task list, from any thread, locks the same object.
     */
    public static final Lock listLock = new ReentrantLock();
    private static CApp instance = null;

    private SQLiteDatabase database = null;
    /**
     * Filled from the "mcodecs" entries by applyConfig, together with codecToFormat in the
     * opposite direction.
     */
    private Map<String, String> formatToCodec = new HashMap<>();
    private Map<String, String> codecToFormat = new HashMap<>();
    /**
     * Last configuration passed to applyConfig; stays an empty object if loading fails, so
     * parseNumberList then finds no key.
     */
    private JSONObject config2 = new JSONObject();
    private List<TranscodeOptions> tasks = new ArrayList<>();
    /**
     * Starts at 0; startTasks sets it to 1.
     */
    private int state = 0;
    private AppCallback appCallback = null;
    private boolean initialized = false;
    private DocumentFile saveDirectory = null;

    public static CApp getInstance() {
        return instance;
    }

    /**
     * Turns each object in the array under key into a FormatItem of the given type, then replaces
     * every stored item of that type with the new list in one DAO call.
     */
    private void loadCodecs(JSONObject config, String key, int type) {
        FormatItemDao mediaCodecDao = new FormatItemDao(getDatabase());
        JSONArray cl = config.getJSONArray(key);

        List<FormatItem> cl2 = new ArrayList<>();
        for (int i = 0; i < cl.size(); i++) {
            JSONObject c = cl.getJSONObject(i);
            FormatItem mediaCodec = new FormatItem(c, type);
            cl2.add(mediaCodec);
        }
        mediaCodecDao.replaceByType(cl2, type);
    }

    private void initBackground() {
    }

    private void initLibraries() {
        PathUtils.setupFolders(this);
        PathUtils.setupFiles(this);
    }

    public void addTask(TranscodeOptions task) {
        CApp.listLock.lock();
        // Membership uses equals, so adding the same task twice leaves one entry.
        if (!tasks.contains(task)) {
            tasks.add(task);
        }
        CApp.listLock.unlock();
    }

    public void clearTasks() {
        CApp.listLock.lock();
        tasks.clear();
        CApp.listLock.unlock();
    }

    public String getCodecByFormat(String format) {
        if (StringUtils.isEmpty(format)) {
            return null;
        }
        // Null when the format has no "mcodecs" entry.
        return formatToCodec.get(format);
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public AppCallback getAppCallback() {
        return appCallback;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ContextInstaller.install(this);
    }

    /**
     * Zero entries become a placeholder label, since 0 is not shown as a number. For example, a
     * stored list [0, 720, 1080] gives "<label>", "720", "1080", where the label comes from
     * R.string.xttj.
     */
    public <T extends Number> List<String> getNumberListAsStrings(String key,Class<T> clazz) {
        List<T> list = parseNumberList(key, clazz);
        List<String> rlt = new ArrayList<>();
        for (Number v : list) {
            if (v.intValue() == 0) {
                rlt.add("<" + getString(R.string.xttj) + ">");
            } else {
                rlt.add(v.toString());
            }
        }
        return rlt;
    }

    public <T extends Number> List<T> parseNumberList(String key, Class<T> clazz) {
        // Reads the value under key as a JSON array string and parses each element as clazz.
        return JSON.parseArray(config2.getString(key), clazz);
    }

    public int getState() {
        return state;
    }

    public List<TranscodeOptions> getTasks() {
        CApp.listLock.lock();
        List<TranscodeOptions> tasks = new ArrayList<>(this.tasks);
        CApp.listLock.unlock();
        return tasks;
    }

    public void loadFormatConfig() {
        try {
            // The asset is read as UTF-8 text and decrypted before it is parsed as JSON.
            InputStream is = getAssets().open("_fmtcfg");
            String cfg_str = FileUtils.readString(is, "UTF-8");
            String cfg_dec = CryptoUtils.decryptString(cfg_str);
            JSONObject jo = JSON.parseObject(cfg_dec);

            // MediaTools is initialised before applyConfig because applyConfig asks it for the
            // native codec list.
            MediaTools.init(this);

            // Goes through the static instance, so onCreate must assign it before calling this.
            CApp.getInstance().applyConfig(jo);
        } catch (IOException | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
    }

    public boolean hasRunningTask() {
        boolean rlt = false;
        listLock.lock();
        for (TranscodeOptions task : tasks) {
            // Status 2 marks a running task. Waiting tasks (status 1) do not count.
            if (task.getStatus() == 2) {
                rlt = true;
                break;
            }
        }
        listLock.unlock();
        return rlt;
    }

    public void removeTask(TranscodeOptions task) {
        CApp.listLock.lock();
        tasks.remove(task);
        CApp.listLock.unlock();
    }

    public void setAppCallback(AppCallback appCallback) {
        this.appCallback = appCallback;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void startProcessService() {
        // Uses the static instance rather than this; both refer to the same object once onCreate
        // has run.
        Intent intent = new Intent(CApp.instance, ProccessService.class);
        CApp.instance.startService(intent);
    }

    public void applyConfig(JSONObject config) {
        this.config2 = config;
        FormatDao formatDao = new FormatDao(getDatabase());
        JSONArray formats = config.getJSONArray("formats");
        List<Format> formatList = new ArrayList<>();
        for (int i = 0; i < formats.size(); i++) {
            JSONObject f = formats.getJSONObject(i);

            Format preset = new Format(f);

            formatList.add(preset);
        }
        // Presets are replaced as a whole, so formats missing from the new config are no longer
        // stored.
        formatDao.replacePresets(formatList);

        // The numbers 1, 2 and 3 are the FormatItem types used for video codecs, audio codecs and
        // sample rates.
        loadCodecs(config, "vcodecs", 1);
        loadCodecs(config, "acodecs", 2);
        loadCodecs(config, "sample_rates", 3);

        // Treated as a comma-separated list of the codec names built into the native library. It
        // is only used to log codecs that the config names but the library lacks.
        String codecs = MediaTools.getVersion();
        Set<String> ces = new HashSet<>();
        if (StringUtils.isNotEmpty(codecs)) {
            Collections.addAll(ces, codecs.split(","));
        }
        for (String ce : ces) {
            logger.debug("native codec " + ce);
        }

        JSONArray mcodecs = config.getJSONArray("mcodecs");
        // Both maps are cleared first, so mappings from an earlier config do not survive. If two
        // entries share a format, the later entry wins.
        codecToFormat.clear();
        formatToCodec.clear();
        if (mcodecs != null && mcodecs.size() > 0) {
            for (int i = 0; i < mcodecs.size(); i++) {
                JSONObject mc = mcodecs.getJSONObject(i);
                String format = mc.getString("format");
                String codec = mc.getString("name");
                formatToCodec.put(format, codec);
                codecToFormat.put(codec, format);
                // A codec missing from the native list is still mapped; it is only logged.
                if (!ces.contains(codec)) {
                    logger.debug(codec + " do not exsist");
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // CryptoUtils and PathUtils are initialised before the secret lookup and the config
        // decryption below use them.
        CryptoUtils.init(this);
        PathUtils.init(this);
        super.onCreate();

        // Set before loadFormatConfig, which reaches this object through getInstance().
        CApp.instance = this;

        SQLiteDatabase.loadLibs(this);
        // The database opened here is kept for the life of the process, and every DAO built by
        // this class uses it.
        String databaseFilePath = getFilesDir().getAbsolutePath() + "/db_enc_v2";

        String password = PathUtils.getSecretValue("db_pwd");
        database = SQLiteDatabase.openOrCreateDatabase(databaseFilePath, password, null);

        // The tables must exist before loadFormatConfig writes presets and codec items into them.
        FormatDao.createTable(database);
        FormatItemDao.createTable(database);
        RecordDao.createTable(database);
        WatermarkDao.createTable(database);

        loadFormatConfig();

        // The two tasks are queued separately, so their order relative to each other is not fixed
        // here.
        ThreadUtils.runInBackground(this::initBackground);
        ThreadUtils.runInBackground(this::initLibraries);
    }

    /**
     * Set by the launch flow once the welcome screen is done; until then every other screen goes
     * back to the welcome screen.
     */
    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * State 1 (running) and the service that works through the task list.
     */
    public void startTasks() {
        setState(1);
        startProcessService();
    }

    /**
     * Drops the tasks left over from an earlier run (neither waiting, 1, nor running, 2), so the
     * list holds only the tasks still to do.
     */
    public void clearPending() {
        CApp.listLock.lock();
        // Keeps only status 1 (waiting) and 2 (running).
        tasks.removeIf(task -> task.getStatus() != 1 && task.getStatus() != 2);
        CApp.listLock.unlock();
    }

    /**
     * The folder the user picked to copy outputs to; null until one is picked.
     */
    public DocumentFile getSaveDirectory() {
        return saveDirectory;
    }

    public void setSaveDirectory(DocumentFile saveDirectory) {
        this.saveDirectory = saveDirectory;
    }

    /**
     * True the first time only: the format editor then warns that wrong parameters make exports
     * fail.
     */
    public boolean needsWarning() {
        // The flag is written on the first call, so every later call returns false.
        boolean warned = EncryptedPrefs.getInstance(this).getBoolean("KFMTW", false);
        if (!warned) {
            EncryptedPrefs.getInstance(this).putBoolean("KFMTW", true);
        }
        return !warned;
    }
}
