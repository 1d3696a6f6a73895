/*
 * Mutable holder for application file locator values: a short file id, the first and last record
 * numbers and an offline-authentication flag. The ints start at 0 and the flag at false, and
 * setters store values without checks.
 */
package ru.tinkoff.core.nfc.model;

public class ApplicationFileLocator {

    //AFL (Application File Locator)
    private int shortFileId;
    private int firstRecord;
    /**
     * Nothing here checks that lastRecord is at least firstRecord.
     */
    private int lastRecord;
    private boolean offlineAuthenticationAvailable;

    public int getFirstRecord() {
        return firstRecord;
    }

    public int getLastRecord() {
        return lastRecord;
    }

    public int getShortFileId() {
        return shortFileId;
    }

    public boolean isOfflineAuthenticationAvailable() {
        return offlineAuthenticationAvailable;
    }

    public void setFirstRecord(int firstRecord) {
        this.firstRecord = firstRecord;
    }

    public void setLastRecord(int lastRecord) {
        this.lastRecord = lastRecord;
    }

    public void setOfflineAuthenticationAvailable(boolean offlineAuthenticationAvailable) {
        this.offlineAuthenticationAvailable = offlineAuthenticationAvailable;
    }

    public void setShortFileId(int shortFileId) {
        this.shortFileId = shortFileId;
    }


}
