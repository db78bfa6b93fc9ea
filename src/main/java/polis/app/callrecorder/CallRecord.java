/*
 * Holds one recorded call: who was called, the number, the call state text, when it happened,
 * where the recording file lies and whether it is locked. The six-argument constructor sets all
 * but ID, so ID stays 0 until setID is called.
 */
package polis.app.callrecorder;

public class CallRecord {

	private int ID;
	private String contactName;
	private String phoneNumber;
	private String callState;
	/**
	 * Milliseconds since the epoch, since RecordListAdapter shows it through new Date(callTime).
	 */
	private long callTime;
	private String fileName;
	/**
	 * 0 means unlocked; RecordListAdapter shows the locked label for any other value.
	 */
	private int lock;
	// set by the row's checkbox in RecordListAdapter; not stored
	public boolean isChecked = false;

	public CallRecord() {
	}

	public CallRecord(String contactName, String phoneNumber, String callState,
			long callTime, String fileName, int lock) {
		this.contactName = contactName;
		this.phoneNumber = phoneNumber;
		this.callState = callState;
		this.callTime = callTime;
		this.fileName = fileName;
		this.lock = lock;
	}

	public int getID() {
		return ID;
	}

	public void setID(int ID) {
		this.ID = ID;
	}

	public String getContactName() {
		return contactName;
	}

	public void setName(String contactName) {
		this.contactName = contactName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCallState() {
		return callState;
	}

	public void setCallState(String callState) {
		this.callState = callState;
	}

	public long getCallTime() {
		return callTime;
	}

	public void setCallTime(long callTime) {
		this.callTime = callTime;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getLockStatus() {
		return lock;
	}

	public void setLock(int lock) {
		this.lock = lock;
	}
}
