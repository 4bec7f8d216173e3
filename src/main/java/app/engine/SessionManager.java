package app.engine;

import android.media.AudioManager;
import android.text.TextUtils;

import java.io.File;

import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.services.impl.AccountManagerImpl;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import org.norlevan.ngn.services.impl.ContactService;
import org.norlevan.ngn.services.impl.HistoryServiceImpl;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.services.impl.SoundPlayer;
import org.norlevan.ngn.services.impl.StoragePaths;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.NameFormatter;

import api.GroupChatDirectory;
import app.prefs.IdentityStore;
import w6.ContactServiceApi;

/**
 * The engine: one process-wide object that owns the settings store and the services (SIP,
 * contacts, history, accounts, sounds, storage paths) and starts them. Every caller reaches it
 * through getInstance(); the settings have one store, ConfigurationStore. Until the app makes its
 * NotificationEngine (which replaces an engine of type 777), getInstance() gives a plain engine of
 * type 777; the services belong to the process, so both engines share them.
 */
public class SessionManager {
    protected static SessionManager instance;
    protected boolean started;
    protected UserSession userSession;
    protected final IdentityStore settings = ConfigurationStore.getInstance();

    // Made on first use: their constructors reach the engine through getInstance().
    private static StoragePaths storagePaths;
    private static AccountManagerImpl accountManager;
    private static SoundPlayer soundPlayer;
    private static ContactService contactService;
    private static HistoryServiceImpl historyService;
    private static NgnSipService sipService;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public static SessionManager instance() {
        return getInstance();
    }

    /**
     * NotificationEngine answers 888; 777 marks this plain engine, which it replaces.
     */
    public int getEngineType() {
        return 777;
    }

    /**
     * Starts the services in order; the engine counts as started when all of them did.
     */
    public boolean start() {
        if (started) {
            return true;
        }
        boolean ok = true;
        for (ContactServiceApi service : new ContactServiceApi[]{ConfigurationStore.getInstance(), getDataPathProvider(),
                getAccountRepository(), getSoundService(), getContactService(), getHistoryService()}) {
            ok &= service.start();
        }
        ok &= getSipService().start();
        started = ok;
        log("ENGINE @start > " + started);
        return started;
    }

    public boolean isStarted() {
        return started;
    }

    protected void log(String message) {
        AppLog.log(message);
    }

    public String getAppName() {
        return NgnApplication.getContext().getApplicationInfo().loadLabel(NgnApplication.getContext().getPackageManager()).toString();
    }

    // ---- the settings store, under the names its callers use

    public static IdentityStore getPreferences() {
        return ConfigurationStore.getInstance();
    }

    public static IdentityStore getPrefs() {
        return getPreferences();
    }

    public static IdentityStore getEditor() {
        return getPreferences();
    }

    public static IdentityStore getGlobalPreferences() {
        return getPreferences();
    }

    public static IdentityStore getStore() {
        return getPreferences();
    }

    public IdentityStore getConfig() {
        return settings;
    }

    public IdentityStore getConfigService() {
        return settings;
    }

    public IdentityStore getConfigManager() {
        return settings;
    }

    public IdentityStore getStorage() {
        return settings;
    }

    public IdentityStore getIdentity(String sipUri) {
        return getUserIdentityStore(sipUri);
    }

    public IdentityStore getSettings() {
        return settings;
    }

    public IdentityStore getConfiguration() {
        return settings;
    }

    public IdentityStore getConfigurationService() {
        return settings;
    }

    public IdentityStore getIdentityStore() {
        return settings;
    }

    /**
     * The store of the account with this SIP address; the accounts share one store.
     */
    public IdentityStore getUserIdentityStore(String sipUri) {
        return settings;
    }

    public String getString(String key, String defaultValue) {
        return settings.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return settings.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    public boolean putString(String key, String value) {
        return settings.putString(key, value);
    }

    public boolean putString(String key, String value, boolean immediate) {
        return settings.putString(key, value, immediate);
    }

    public boolean putBoolean(String key, boolean value, boolean immediate) {
        return settings.putBoolean(key, value, immediate);
    }

    public boolean setString(String key, String value, boolean immediate) {
        return settings.putString(key, value, immediate);
    }

    public boolean setBoolean(String key, boolean value, boolean immediate) {
        return settings.putBoolean(key, value, immediate);
    }

    public boolean saveInt(String key, int value, boolean immediate) {
        return settings.putInt(key, value, immediate);
    }

    public int getLogLevel() {
        return Integer.parseInt(settings.getString("MISC_LOG_LEVEL", "0"));
    }

    // ---- the services

    public NgnSipService getSipService() {
        synchronized (SessionManager.class) {
            if (sipService == null) {
                sipService = new NgnSipService();
            }
            return sipService;
        }
    }

    public ContactService getContactService() {
        synchronized (SessionManager.class) {
            if (contactService == null) {
                contactService = new ContactService();
            }
            return contactService;
        }
    }

    public ContactService getContactLoader() {
        return getContactService();
    }

    public HistoryServiceImpl getHistoryService() {
        synchronized (SessionManager.class) {
            if (historyService == null) {
                historyService = new HistoryServiceImpl();
            }
            return historyService;
        }
    }

    // The other names of the services above, as their callers use them.

    public NgnSipService getSipManager() {
        return getSipService();
    }

    public NgnSipService getSipAccount() {
        return getSipService();
    }

    public NgnSipService getRegistrationManager() {
        return getSipService();
    }

    public ContactService getContactDirectory() {
        return getContactService();
    }

    public ContactService getContactManager() {
        return getContactService();
    }

    public ContactService getContactRegistry() {
        return getContactService();
    }

    public ContactService getContactStore() {
        return getContactService();
    }

    public ContactService getContacts() {
        return getContactService();
    }

    public GroupChatDirectory getGroupChatDirectory() {
        return getHistoryService();
    }

    public GroupChatDirectory getHistoryStore() {
        return getHistoryService();
    }

    public GroupChatDirectory getHistoryManager() {
        return getHistoryService();
    }

    public HistoryServiceImpl getGroupChatService() {
        return getHistoryService();
    }

    public HistoryServiceImpl getGroupChatManager() {
        return getHistoryService();
    }

    public HistoryServiceImpl getGroupManager() {
        return getHistoryService();
    }

    public HistoryServiceImpl getChatManager() {
        return getHistoryService();
    }

    public HistoryServiceImpl getGroups() {
        return getHistoryService();
    }

    public HistoryServiceImpl getGroupChats() {
        return getHistoryService();
    }

    public HistoryServiceImpl getMeetingService() {
        return getHistoryService();
    }

    public HistoryServiceImpl getRoomService() {
        return getHistoryService();
    }

    /** The meeting rooms (persistent group rooms) of the history. */
    public GroupChatDirectory meetingManager() {
        return getHistoryService();
    }

    public AudioManager getAudioManager() {
        return NgnApplication.getAudioManager();
    }

    public HistoryServiceImpl getGroupChatLoader() {
        return getHistoryService();
    }

    public HistoryServiceImpl getGroupLoader() {
        return getHistoryService();
    }

    public AccountManagerImpl getAccountRepository() {
        synchronized (SessionManager.class) {
            if (accountManager == null) {
                accountManager = new AccountManagerImpl();
            }
            return accountManager;
        }
    }

    public AccountManagerImpl getPasswordStore() {
        return getAccountRepository();
    }

    public SoundPlayer getSoundService() {
        synchronized (SessionManager.class) {
            if (soundPlayer == null) {
                soundPlayer = new SoundPlayer();
            }
            return soundPlayer;
        }
    }

    public StoragePaths getDataPathProvider() {
        synchronized (SessionManager.class) {
            if (storagePaths == null) {
                storagePaths = new StoragePaths();
            }
            return storagePaths;
        }
    }

    /** The app's data folder (the same one AppContext.getDataDir names). */
    public static File getDataDir() {
        return NgnApplication.getContext().getExternalFilesDir("Data");
    }

    public int getSessionCount() {
        return AvCallSession.getSessionRegistry().size();
    }

    // ---- the signed-in user

    /**
     * The signed-in user's id: the SIP IMPI, digits carrying a leading zero. Cached until sign-in.
     */
    public static UserSession getSession() {
        SessionManager engine = getInstance();
        if (engine.userSession == null) {
            engine.userSession = new UserSession(NameFormatter.normalizeUserName(
                    NameFormatter.getUserName(engine.settings.getString("IDENTITY_IMPI", ""))));
        }
        return engine.userSession;
    }

    public String getUserId() {
        return getSession().getUserName();
    }

    public static String getCurrentUserId() {
        return getInstance().getUserId();
    }

    public String getPhoneNumber() {
        return getUserId();
    }

    public static String getDeviceId() {
        return NgnApplication.getDeviceIdentifier();
    }

    /**
     * Sets the signed-in user's id; an empty key signs the account out of the store.
     */
    public void setAccountKey(String key) {
        settings.putString("IDENTITY_IMPI", key, true);
        userSession = null;
    }

    /**
     * Forgets the cached user, so the next read takes the store's values.
     */
    public static void refresh() {
        getInstance().userSession = null;
    }

    // ---- the servers

    /**
     * The login (OAuth) server: the one the user signed in with, else the app's default.
     */
    public static String getLoginServer() {
        String server = getPreferences().getString("SIGN_IN_SERVER", "");
        return TextUtils.isEmpty(server) ? getDefaultServerUri() : server;
    }

    public static String getDefaultServerUri() {
        return (String) ConfigurationStore.getFallbackValue("OAUTH_SERVER", "");
    }

    public static String getActiveServerUri() {
        return getLoginServer();
    }

    public static void saveSignInServer(String url) {
        getPreferences().putString("SIGN_IN_SERVER", url, true);
    }

    public static void saveServerUrl(String url) {
        saveSignInServer(url);
    }

    /**
     * The web service address the login reply named (web_server), else the login server.
     */
    public static String getServerAddress() {
        String server = getPreferences().getString("SERVER_ADDRESS", "");
        return TextUtils.isEmpty(server) ? getLoginServer() : server;
    }

    public static void setServerAddress(String url) {
        getPreferences().putString("SERVER_ADDRESS", url, true);
    }

    public static String getServerUrl() {
        return getServerAddress();
    }

    public static String getWebServiceAddress() {
        return getServerAddress();
    }

    public static String getWebServer() {
        return getServerAddress();
    }

    public static String getPrimaryServer() {
        return getServerAddress();
    }

    public static String getSecondaryServer() {
        return getLoginServer();
    }

    /**
     * The web server's host without scheme.
     */
    public static String getServerHost() {
        String url = getServerAddress();
        int scheme = url.indexOf("://");
        return scheme >= 0 ? url.substring(scheme + 3) : url;
    }

    // ---- media defaults

    /**
     * The codec mask of a fresh install (MEDIA_CODECS.V1): every codec the engine has.
     */
    public static int getDefaultCodecs() {
        return 0xffffffff;
    }

    public static int getDefaultMediaCodecs() {
        return getDefaultCodecs();
    }

    public static boolean hasAnnotation() {
        return true;
    }

    public static boolean isAnnotationByComment() {
        return false;
    }

    /**
     * The signed-in user as the engine caches it.
     */
    public static class UserSession {
        private final String userName;

        public UserSession(String userName) {
            this.userName = userName;
        }

        public String getUserName() {
            return userName;
        }
    }
}
