/*
 * Keeps user profiles keyed by user id in an insertion-ordered map, mirrors that map into an
 * ordered list, and stores the list as an XML document encrypted with AesCipher in the app data
 * folder. start() sets the encrypted file's path and creates the file if it is missing. load() and
 * the saves need that path; without it, load() reads only the older plain file. Each addAccount
 * call replaces the map entry for that user id, rebuilds the list from the map and writes the file
 * on a new thread. A separate per-user ".info" file holds key:value properties, which loadInfoFile
 * reads and saveInfoFile writes back.
 */
package org.norlevan.ngn.services.impl;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.ItemBuffer;
import org.norlevan.ngn.model.UserProfile;
import org.norlevan.ngn.utils.FileUtils;
import org.norlevan.ngn.utils.ManagerBase;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import app.engine.SessionManager;
import w6.AccountRepository;
import w6.ContactServiceApi;
import storage.AesCipher;

public class AccountManagerImpl extends ManagerBase implements ContactServiceApi, AccountRepository {

    /**
     * Ordered profiles that getAccounts exposes. load() replaces the whole buffer, and
     * syncAccountList rebuilds its contents from accountsByKey.
     */
    private ItemBuffer accountBook;
    /**
     * User id (phone number) to profile. Because the map is a LinkedHashMap, re-adding an existing
     * id replaces the value but keeps the entry's original position. For example, adding ids 1, 2
     * and then 1 again gives list order 1, 2.
     */
    private Map accountsByKey;
    /**
     * Set by start(). It stays null before start() runs and is reset to null if creating the file
     * fails; load() skips the encrypted file while it is null.
     */
    private File accountFile;
    /**
     * True only after start() found the file, or created it and completed the first save.
     */
    private boolean started = false;

    public AccountManagerImpl() {
        accountBook = new ItemBuffer();
        accountsByKey = new LinkedHashMap();
        // The TreeMap keeps info keys sorted, so saveInfoFile writes its lines in key order.
        infoProperties = new TreeMap<>();
    }

    @Override
    public void addAccount(UserProfile contact) {
        addAccount(contact, false);
    }

    /**
     * Builds a profile from a server JSON object. Keys checked with has() fall back to an empty
     * string, or 0 for priority. Keys read directly (user_id, email, avatar, dob, gender, country,
     * state, city) throw JSONException when absent. That exception is caught after the remaining
     * setters are skipped, and the partly filled profile is still passed to addAccount.
     */
    public void addAccountFromJson(JSONObject accountJson) {
        UserProfile item = new UserProfile();

        try {
            item.setLoginServer(accountJson.has("login_server") ? accountJson.getString("login_server") : "");
            item.setSipServer(accountJson.has("server") ? accountJson.getString("server") : "");
            // The web server comes from the current session, not from the JSON.
            item.setWebServer(SessionManager.getWebServer());
            item.setPhoneNumber(accountJson.getString("user_id"));
            item.setAccountName(accountJson.has("accountName") ? accountJson.getString("accountName") : "");
            item.setName(accountJson.has("name") ? accountJson.getString("name") : "");
            // JSON user_name is stored as the department, and user_phone (below) as the location.
            item.setDepartment(accountJson.has("user_name") ? accountJson.getString("user_name") : "");
            item.setEmail(accountJson.getString("email"));
            item.setTitle(accountJson.has("user_title") ? accountJson.getString("user_title") : "");
            item.setAvatar(accountJson.getString("avatar"));
            item.setDateOfBirth(accountJson.getString("dob"));
            item.setGender(accountJson.getInt("gender"));
            item.setCountry(accountJson.getString("country"));
            item.setState(accountJson.getString("state"));
            item.setCity(accountJson.getString("city"));
            item.setLocation(accountJson.has("user_phone") ? accountJson.getString("user_phone") : "");
            item.setPriority(accountJson.has("priority") ? accountJson.getInt("priority") : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        addAccount(item);
    }

    /**
     * Under the instance lock this replaces any entry with the same user id, rebuilds the list and
     * starts a background save. The save happens whatever needSave is; needSave only decides
     * whether observers are notified, after the lock is released. For example, adding id "123"
     * twice leaves one entry holding the second profile.
     */
    @Override
    public void addAccount(UserProfile contact, boolean needSave) {
        synchronized (this) {
            accountsByKey.put(contact.getPhoneNumber(), contact);
            syncAccountList();

            saveAccountsAsync();
        }

        if (needSave) {
            setChanged();
            notifyObservers();
        }
    }

    @Override
    public UserProfile getAccount(String key) {
        synchronized (this) {
            // Returns null when no profile has this user id.
            return (UserProfile) accountsByKey.get(key);
        }
    }

    @Override
    public List getAccounts() {
        // Unlike getAccount, this reads without taking the instance lock.
        return accountBook.getQueue().getList();
    }

    /**
     * Loads accounts from the legacy plain file (which is then deleted) and from the encrypted account file.
     */
    @Override
    public boolean load() {

        // A fresh buffer drops the list built so far. accountsByKey is not cleared here, so
        // earlier entries stay in the map.
        accountBook = new ItemBuffer();
        // The name gets a prefix on unlisted builds, the same prefix start() uses for the
        // encrypted file.
        File legacyAccountFile = new File(String.format("%s/%s", SessionManager.getInstance().getDataPathProvider().getDataPath(), (NgnProject.isUnlistedBuild() ? "ski_" : "") + "accounts.xml"));
        boolean legacyImported = false;
        if (legacyAccountFile.exists()) {
            String rawContent = FileUtils.readFile(legacyAccountFile.getParent(), legacyAccountFile.getName());
            // The legacy file is plain XML, so its content is parsed without whole-file
            // decryption.
            List legacyItems = parseAccounts(rawContent);
            for (Object item : legacyItems) {
                accountBook.addFirst((UserProfile) item);
            }

            // The legacy file is deleted only once its accounts have been written to the
            // encrypted file, below.
            legacyImported = true;
        }

        if (accountFile != null && accountFile.exists()) {
            // The whole file content is decrypted before parsing. Inside it, name and department
            // are encrypted a second time per field, and parseAccounts decrypts those.
            String accountContent = new AesCipher().decrypt(FileUtils.readFile(accountFile.getParent(), accountFile.getName()));
            List accountItems = parseAccounts(accountContent);
            for (Object item : accountItems) {
                accountBook.addFirst((UserProfile) item);
            }
        }

        synchronized (this) {
            // When user ids repeat, later list entries overwrite earlier ones in the map; the list
            // keeps both until the next syncAccountList.
            for (UserProfile obj : (List<UserProfile>) accountBook.getQueue().getList()) {
                accountsByKey.put(obj.getPhoneNumber(), obj);
            }
        }

        // saveAccounts returns true whenever it does not throw, so the legacy file is removed once
        // the encrypted write completes.
        if (legacyImported && accountFile != null && saveAccounts()) {
            legacyAccountFile.delete();
        }

        // The info file is chosen by the current session's user id, so it is read after the
        // accounts for whoever is signed in.
        loadInfoFile();
        return true;
    }

    /**
     * The encrypted file's name is itself produced by AesCipher.encrypt. A missing file is created
     * and immediately filled with the current list, which may be empty. An existing file counts as
     * success without a write. On IOException the path is dropped, so started stays false and
     * later async saves are skipped.
     */
    @Override
    public boolean start() {
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        AesCipher cipher = new AesCipher();
        String file = String.format("%s/%s", SessionManager.getInstance().getDataPathProvider().getDataPath(),
                cipher.encrypt((NgnProject.isUnlistedBuild() ? "ski_" : "") + "accounts1") + ".xml");
        accountFile = new File(file);

        boolean success = false;
        if (!accountFile.exists()) {
            try {
                accountFile.createNewFile();
                success = saveAccounts();
            } catch (IOException e) {
                e.printStackTrace();
                accountFile = null;
            }
        } else {
            success = true;
        }

        started = success;
        return success;
    }


    /**
     * Serializes the list, encrypts the entire XML and writes it to accountFile. It holds the
     * instance lock, so it cannot run alongside addAccount's map and list changes or another save.
     */
    private boolean saveAccounts() {
        synchronized (this) {
            synchronized (this) {
                String accountsXml = serializeAccounts(accountBook.getQueue().getList());
                String encrypted = new AesCipher().encrypt(accountsXml);
                FileUtils.writeFile(accountFile.getAbsolutePath(), encrypted, false);
            }
        }
        return true;
    }


    /**
     * True after a successful start(), or when a path is set and the file exists on disk.
     */
    private boolean hasAccountFile() {
        return started || (accountFile != null && accountFile.exists());
    }


    /**
     * Clears the properties, then fills them from "<key>.info". An empty user id leaves the map
     * empty. A missing file is created empty and nothing is read.
     */
    private void loadInfoFile() {
        infoProperties.clear();

        String key = getAccountKey();
        if (key.length() == 0) {
            return;
        }

        File file = new File(String.format("%s/%s", SessionManager.getInstance().getDataPathProvider().getDataPath(), key + ".info"));
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        String sVersion = (String) infoProperties.get("version");
        int version = 0;
        try {
            version = Integer.parseInt(sVersion);
        } catch (Exception e) {
        }

        try {
            FileInputStream is = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped. A line without a colon yields one part and is also
                // skipped.
                if (line.trim().isEmpty()) {
                    continue;
                }

                // Only the first two parts are kept, so "a:b:c" stores a -> b and drops c.
                String[] split = line.split(":");
                if (split.length > 1) {
                    infoProperties.put(split[0], split[1]);
                }
            }
            is.close();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call starts its own thread. Overlapping saves run one after another because
     * saveAccounts takes the instance lock. Nothing is written when no account file is known.
     */
    private void saveAccountsAsync() {
        if (!hasAccountFile()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                AccountManagerImpl.this.saveAccounts();
            }
        }).start();
    }

    /**
     * Rebuilds the list in the map's insertion order. The caller must hold the instance lock, as
     * addAccount does.
     */
    private void syncAccountList() {
        Iterator iterator = accountsByKey.values().iterator();
        List baseQueue = accountBook.getQueue().getList();
        baseQueue.clear();

        while (iterator.hasNext()) {
            baseQueue.add((UserProfile)iterator.next());
        }
    }

    /**
     * Writes one <account> element per profile, using the same tag names parseAccounts reads:
     * oauth_server holds the web server, user_id the phone number and user_name the department.
     * Only name and user_name are encrypted per field here; priority and gender are written as
     * decimal text. On IOException the result is the empty string.
     */
    private static String serializeAccounts(List accounts) {
        String accountsXml = "";
        AesCipher cipher = new AesCipher();
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "accounts");

            for (Object obj : accounts) {
                UserProfile account = (UserProfile) obj;
                xmlSerializer.startTag(null, "account");

                xmlSerializer.startTag(null, "login_server");
                xmlSerializer.text(account.getLoginServer());
                xmlSerializer.endTag(null, "login_server");

                xmlSerializer.startTag(null, "server");
                xmlSerializer.text(account.getSipServer());
                xmlSerializer.endTag(null, "server");

                xmlSerializer.startTag(null, "oauth_server");
                xmlSerializer.text(account.getWebServer());
                xmlSerializer.endTag(null, "oauth_server");

                xmlSerializer.startTag(null, "user_id");
                xmlSerializer.text(account.getPhoneNumber());
                xmlSerializer.endTag(null, "user_id");

                xmlSerializer.startTag(null, "accountName");
                xmlSerializer.text(account.getAccountName());
                xmlSerializer.endTag(null, "accountName");

                xmlSerializer.startTag(null, "name");
                xmlSerializer.text(cipher.encrypt(account.getName()));
                xmlSerializer.endTag(null, "name");

                xmlSerializer.startTag(null, "user_name");
                xmlSerializer.text(cipher.encrypt(account.getDepartment()));
                xmlSerializer.endTag(null, "user_name");

                xmlSerializer.startTag(null, "email");
                xmlSerializer.text(account.getEmail());
                xmlSerializer.endTag(null, "email");

                xmlSerializer.startTag(null, "user_title");
                xmlSerializer.text(account.getTitle());
                xmlSerializer.endTag(null, "user_title");

                xmlSerializer.startTag(null, "avatar");
                xmlSerializer.text(account.getAvatar());
                xmlSerializer.endTag(null, "avatar");

                xmlSerializer.startTag(null, "dob");
                xmlSerializer.text(account.getDateOfBirth());
                xmlSerializer.endTag(null, "dob");

                xmlSerializer.startTag(null, "position");
                xmlSerializer.text(account.getPosition());
                xmlSerializer.endTag(null, "position");

                xmlSerializer.startTag(null, "country");
                xmlSerializer.text(account.getCountry());
                xmlSerializer.endTag(null, "country");

                xmlSerializer.startTag(null, "state");
                xmlSerializer.text(account.getState());
                xmlSerializer.endTag(null, "state");

                xmlSerializer.startTag(null, "city");
                xmlSerializer.text(account.getCity());
                xmlSerializer.endTag(null, "city");

                xmlSerializer.startTag(null, "priority");
                xmlSerializer.text(String.valueOf(account.getPriority()));
                xmlSerializer.endTag(null, "priority");

                xmlSerializer.startTag(null, "gender");
                xmlSerializer.text(String.valueOf(account.getGender()));
                xmlSerializer.endTag(null, "gender");

                xmlSerializer.endTag(null, "account");
            }

            xmlSerializer.endTag(null, "accounts");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            accountsXml = writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return accountsXml;
    }

    /**
     * Pull-parses the XML. A start tag "account" begins a fresh profile, child tags are read only
     * while inside an account, and the end tag adds the profile to the result. Unknown tags are
     * ignored. A parser or IO error stops parsing and returns the accounts collected so far. A
     * non-numeric priority or gender throws NumberFormatException, which neither catch handles.
     */
    private static List parseAccounts(String xml) {
        List accounts = new ArrayList();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            UserProfile currentAccount = new UserProfile();
            AesCipher cipher = new AesCipher();
            boolean inAccountSection = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("account")) {
                        currentAccount = new UserProfile();
                        inAccountSection = true;
                    } else if (inAccountSection) {
                        try {
                            if (name.equals("login_server")) {
                                currentAccount.setLoginServer(parser.nextText());
                            } else if (name.equals("server")) {
                                currentAccount.setSipServer(parser.nextText());
                            } else if (name.equals("oauth_server")) {
                                currentAccount.setWebServer(parser.nextText());
                            } else if (name.equals("user_id")) {
                                currentAccount.setPhoneNumber(parser.nextText());
                            } else if (name.equals("accountName")) {
                                currentAccount.setAccountName(parser.nextText());
                            } else if (name.equals("name")) {
                                // Names and departments are decrypted field by field, mirroring
                                // serializeAccounts.
                                currentAccount.setName(cipher.decrypt(parser.nextText()));
                            } else if (name.equals("user_name")) {
                                currentAccount.setDepartment(cipher.decrypt(parser.nextText()));
                            } else if (name.equals("email")) {
                                currentAccount.setEmail(parser.nextText());
                            } else if (name.equals("user_title")) {
                                currentAccount.setTitle(parser.nextText());
                            } else if (name.equals("avatar")) {
                                currentAccount.setAvatar(parser.nextText());
                            } else if (name.equals("dob")) {
                                currentAccount.setDateOfBirth(parser.nextText());
                            } else if (name.equals("position")) {
                                currentAccount.setPosition(parser.nextText());
                            } else if (name.equals("country")) {
                                currentAccount.setCountry(parser.nextText());
                            } else if (name.equals("state")) {
                                currentAccount.setState(parser.nextText());
                            } else if (name.equals("city")) {
                                currentAccount.setCity(parser.nextText());
                            } else if (name.equals("priority")) {
                                currentAccount.setPriority(Integer.valueOf(parser.nextText()));
                            } else if (name.equals("gender")) {
                                currentAccount.setGender(Integer.valueOf(parser.nextText()));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("account")) {
                    accounts.add(currentAccount);
                    inAccountSection = false;
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return accounts;
    }

    /**
     * Returns the session user id with at most one leading zero removed: "0123" becomes "123",
     * "00123" becomes "0123", and "" stays "". It names the .info file.
     */
    public static String getAccountKey() {
        String key = SessionManager.getInstance().getUserId();

        if (key.length() > 0 && key.startsWith("0")) {
            key = key.substring(1);
        }
        return key;
    }

    /**
     * Shared map returned as-is by getInfoProperties. Callers change it and then call
     * saveInfoFile; loadInfoFile clears and refills it.
     */
    private Map infoProperties;

    @Override
    public Map getInfoProperties() {
        return infoProperties;
    }

    /**
     * Writes only when the user id is non-empty and the file already exists, which loadInfoFile
     * ensures by creating it. The method stamps version "2", then rewrites the file with one
     * key:value line per entry. A value containing a colon is cut on the next load: key a with
     * value "b:c" reads back as "b".
     */
    @Override
    public void saveInfoFile() {

        String key = getAccountKey();
        if (key.length() == 0) {
            return;
        }

        File file = new File(String.format("%s/%s", SessionManager.getInstance().getDataPathProvider().getDataPath(), key + ".info"));
        if (!file.exists()) {
            return;
        }

        int version = 2;
        String sVersion = String.valueOf(version);
        infoProperties.put("version", sVersion);

        try {

            FileWriter fileWriter = new FileWriter(file);
            // Holds the map's own lock while iterating, so other code that locks the map cannot
            // change it mid-write. A non-String key or value throws ClassCastException, which the
            // catch below absorbs.
            synchronized (infoProperties) {
                for (Map.Entry entry : (Set<Map.Entry>) infoProperties.entrySet()) {
                    fileWriter.write((String)entry.getKey() + ":" + (String)entry.getValue() + "\n");
                }
            }
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
