/*
 * Plain holder for a user's account servers and personal details. Every string starts as "" and
 * the two ints at 0, and no setter checks its value. Profiles order by name through the raw
 * Comparable: compareTo casts its argument to UserProfile and delegates to compareByName.
 */
package org.norlevan.ngn.model;

public class UserProfile implements Comparable {
    /**
     * The three server fields are kept as plain strings; nothing here parses or checks them.
     */
    private String loginServer = "";
    private String sipServer = "";
    private String webServer = "";
    private String phoneNumber = "";
    private String accountName = "";
    private String name = "";
    private String department = "";
    private String email = "";
    private String title = "";
    private String avatar = "";
    private String dateOfBirth = "";
    /**
     * gender and priority are stored as given; no method here interprets them.
     */
    private int gender = 0;
    private String country = "";
    private String state = "";
    private String city = "";
    private int priority = 0;
    private String position = "";
    private String location = "";

    public void setName(String value) {
        this.name = value;
    }

    public void setWebServer(String value) {
        this.webServer = value;
    }

    public void setLocation(String value) {
        this.location = value;
    }

    public void setPosition(String value) {
        this.position = value;
    }

    public void setPriority(int value) {
        this.priority = value;
    }

    public void setSipServer(String value) {
        this.sipServer = value;
    }

    public void setState(String value) {
        this.state = value;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public void setPhoneNumber(String value) {
        this.phoneNumber = value;
    }

    public void setDepartment(String value) {
        this.department = value;
    }

    /**
     * String.compareTo is case-sensitive by UTF-16 code unit, so "Zed" sorts before "adam" ('Z' is
     * 90, 'a' is 97). Both names must be non-null: the field starts as "" but setName accepts
     * null.
     */
    public int compareByName(UserProfile userProfile) {
        return this.name.compareTo(userProfile.name);
    }

    public String getAccountName() {
        return this.accountName;
    }

    public String getAvatar() {
        return this.avatar;
    }

    public String getCity() {
        return this.city;
    }

    public String getCountry() {
        return this.country;
    }

    public String getDateOfBirth() {
        return this.dateOfBirth;
    }

    public String getEmail() {
        return this.email;
    }

    public int getGender() {
        return this.gender;
    }

    public String getLoginServer() {
        return this.loginServer;
    }

    public String getWebServer() {
        return this.webServer;
    }

    public String getLocation() {
        return this.location;
    }

    public String getPosition() {
        return this.position;
    }

    /**
     * Prefixes "0" unless the number already starts with it: "912345" becomes "0912345", "0912" is
     * unchanged, and the empty string becomes "0". A null number is returned as null.
     */
    public String getFormattedPhoneNumber() {
        if (this.phoneNumber != null && !this.phoneNumber.startsWith("0")) {
            return "0" + this.phoneNumber;
        }

        return this.phoneNumber;
    }

    public String getSipServer() {
        return this.sipServer;
    }

    public String getState() {
        return this.state;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Returns the stored value without the prefix that getFormattedPhoneNumber adds.
     */
    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getDepartment() {
        return this.department;
    }

    public void setAccountName(String value) {
        this.accountName = value;
    }

    public void setAvatar(String value) {
        this.avatar = value;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    public void setDateOfBirth(String value) {
        this.dateOfBirth = value;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public void setGender(int value) {
        this.gender = value;
    }

    public void setLoginServer(String value) {
        this.loginServer = value;
    }

    /**
     * Passing anything but a UserProfile throws ClassCastException, and a null argument throws
     * NullPointerException.
     */
    @Override
    public int compareTo(Object other) {
        final int result = this.compareByName((UserProfile) other);

        return result;
    }

    public String getName() {
        return this.name;
    }

    public int getPriority() {
        return this.priority;
    }

    /**
     * The phone number is printed under the label "Id", and location is not included.
     */
    @Override
    public String toString() {
        return "Login server: " + this.loginServer + ", SIP Server: " + this.sipServer + ", web server: " + this.webServer + ", Id: " + this.phoneNumber + ", name: " + this.name + ", accountName: " + this.accountName + ", email: " + this.email + ", title: " + this.title + ", avatar: " + this.avatar + ", dob: " + this.dateOfBirth + ", gender: " + this.gender + ", country: " + this.country + ", state: " + this.state + ", city: " + this.city + ", priority: " + this.priority + ", position: " + this.position;
    }
}
