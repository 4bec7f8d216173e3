package search;

/**
 * What a chat history search looks for: a keyword, optionally within one party's messages. An
 * advanced search also limits the time range (inclusive, in milliseconds) and the kinds of
 * message kept, and a search of everything can include the contacts.
 */
public class SearchFilter {
    private final String keyword;
    private final String remoteParty;
    private boolean advanced;
    private boolean dateRange;
    private long fromTime;
    private long toTime;
    private boolean includeLocation;
    private boolean includeVideo;
    private boolean includeLink;
    private boolean includeSound;
    private boolean includeContacts;

    public SearchFilter(String keyword, String remoteParty) {
        this.keyword = keyword;
        this.remoteParty = remoteParty;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getRemoteParty() {
        return remoteParty;
    }

    public boolean isAdvanced() {
        return advanced;
    }

    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }

    public boolean isDateRange() {
        return dateRange;
    }

    public void setDateRange(boolean dateRange) {
        this.dateRange = dateRange;
    }

    public long getFromTime() {
        return fromTime;
    }

    public void setFromTime(long fromTime) {
        this.fromTime = fromTime;
    }

    public long getToTime() {
        return toTime;
    }

    public void setToTime(long toTime) {
        this.toTime = toTime;
    }

    public boolean isIncludeLocation() {
        return includeLocation;
    }

    public void setIncludeLocation(boolean includeLocation) {
        this.includeLocation = includeLocation;
    }

    public boolean isIncludeVideo() {
        return includeVideo;
    }

    public void setIncludeVideo(boolean includeVideo) {
        this.includeVideo = includeVideo;
    }

    public boolean isIncludeLink() {
        return includeLink;
    }

    public void setIncludeLink(boolean includeLink) {
        this.includeLink = includeLink;
    }

    public boolean isIncludeSound() {
        return includeSound;
    }

    public void setIncludeSound(boolean includeSound) {
        this.includeSound = includeSound;
    }

    public boolean isIncludeContacts() {
        return includeContacts;
    }

    public void setIncludeContacts(boolean includeContacts) {
        this.includeContacts = includeContacts;
    }
}
