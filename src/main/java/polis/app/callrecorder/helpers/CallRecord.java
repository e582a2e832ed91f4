/*
 * Holds one recorded call as it is stored in DB's tbl_records table: the contact, number, call
 * state, call time, recording file name and lock flag. DB builds these objects with the empty
 * constructor and setters when it reads rows, and reads them through getters when it writes rows.
 * The row id only matters for updates and deletes.
 */
package polis.app.callrecorder.helpers;

public class CallRecord {

    private int _id;
    private String _contactName;
    private String _phoneNumber;
    private String _callState;
    private Long _callTime;
    private String _fileName;
    private Integer _isLocked;
    /**
     * A selection flag for the UI only. DB neither stores nor loads it, so every constructed or
     * loaded record starts with it false.
     */
    public boolean isChecked;

    /**
     * Leaves the id at 0 and every object field null. DB's readers then fill each field through
     * the setters.
     */
    public CallRecord() {
    }

    /**
     * For records not yet saved. DB.addRecord never writes the id, so the row's id comes from
     * AUTOINCREMENT, and this object's id stays 0.
     */
    public CallRecord(String contactName, String phoneNumber, String callState,
                      Long callTime, String fileName, Integer isLocked) {

        this._contactName = contactName;
        this._phoneNumber = phoneNumber;
        this._callState = callState;
        this._callTime = callTime;
        this._fileName = fileName;
        this._isLocked = isLocked;
        this.isChecked = false;

    }

    /**
     * For records that already exist as rows. DB.updateRecord and DB.deleteRecord find their row
     * by this id.
     */
    public CallRecord(int id, String contactName, String phoneNumber,
                      String callState, Long callTime, String fileName, Integer isLocked) {

        this._id = id;
        this._contactName = contactName;
        this._phoneNumber = phoneNumber;
        this._callState = callState;
        this._callTime = callTime;
        this._fileName = fileName;
        this._isLocked = isLocked;
        this.isChecked = false;

    }

    public int getID() {
        return this._id;
    }

    public void setID(int id) {
        this._id = id;
    }

    public String getContactName() {
        return this._contactName;
    }

    /**
     * Writes the same field that getContactName returns.
     */
    public void setName(String name) {
        this._contactName = name;
    }

    public String getPhoneNumber() {
        return this._phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this._phoneNumber = phoneNumber;
    }

    public Integer getLockStatus() {
        return this._isLocked;
    }

    public void setLock(Integer isLocked) {
        this._isLocked = isLocked;
    }

    public Long getCallTime() {
        return this._callTime;
    }

    public void setCallTime(Long callTime) {
        this._callTime = callTime;
    }

    public String getCallState() {
        return this._callState;
    }

    public void setCallState(String callState) {
        this._callState = callState;
    }

    public String getFileName() {
        return this._fileName;
    }

    public void setFileName(String fileName) {
        this._fileName = fileName;
    }
}
