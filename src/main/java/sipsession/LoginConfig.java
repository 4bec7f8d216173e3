package sipsession;

/**
 * The identity and outbound proxy one SIP registration uses.
 */
public class LoginConfig {
    private String realm;
    private String impi;
    private String impu;
    private String password;
    private String pcscfHost;
    private int pcscfPort;

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getImpi() {
        return impi;
    }

    public void setImpi(String impi) {
        this.impi = impi;
    }

    public String getImpu() {
        return impu;
    }

    public void setImpu(String impu) {
        this.impu = impu;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPcscfHost() {
        return pcscfHost;
    }

    public void setPcscfHost(String pcscfHost) {
        this.pcscfHost = pcscfHost;
    }

    public int getPcscfPort() {
        return pcscfPort;
    }

    public void setPcscfPort(int pcscfPort) {
        this.pcscfPort = pcscfPort;
    }
}
