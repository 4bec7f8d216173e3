package w6;

import java.util.List;
import java.util.Map;

import org.norlevan.ngn.model.UserProfile;

/**
 * The accounts that signed in on this device, with the signed-in account's settings file
 * (implemented by AccountManagerImpl).
 */
public interface AccountRepository {
    void addAccount(UserProfile profile);

    void addAccount(UserProfile profile, boolean notify);

    UserProfile getAccount(String key);

    List getAccounts();

    boolean load();

    Map getInfoProperties();

    void saveInfoFile();
}
