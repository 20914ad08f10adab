/*
 * Holds the state of one progress row: a position fixed at construction, a start time, an
 * AsyncTask handle, an integer value and status, speed, size and time text, and a FileInfo. All of
 * it is read and written through plain accessors, with no checks or locking.
 */
package videodownloader.moviedownloader.model;

import android.os.AsyncTask;

public class ProgressCellInfo {
	private int mPos; 
	/**
	 * Zero until setStartTime is called.
	 */
	private long mStartTime = 0; 
	/**
	 * Null until setThreadHandler is called, so callers of getThreadHandler must handle null.
	 */
	private AsyncTask<Object, String, Integer> mThread = null;
	private int mValue = 0;  
	private int mStatus; 
	private String mSpeed; 
	private String mSize; 
	private String mTime; 
	private FileInfo mFileInfo;
	public ProgressCellInfo(int pos) {		
		mPos = pos;
	}
	
	public void setThreadHandler(AsyncTask<Object, String, Integer> handle) {
		mThread = handle;
	}
	public AsyncTask<Object, String, Integer> getThreadHandler() {
		return mThread;
	}
	
	public void setValue(int value){
		mValue = value;
	}
	public int getValue(){
		return mValue;
	}
		
	public void setStartTime(long time) {
		mStartTime = time;
	}
	public long getStartTime() {
		return mStartTime;
	}
	
	public void setStatus(int status) {
		mStatus = status;
	}
	public int getStatus() {
		return mStatus;
	}

	public void setSpeed(String speed) {
		mSpeed = speed;
	}
	public String getSpeed() {
		return mSpeed;
	}
	
	public void setSize(String size) {
		mSize = size;
	}
	public String getSize() {
		return mSize;
	}
	
	public void setTime(String time) {
		mTime = time;
	}
	public String getTime() {
		return mTime;
	}
	
	public void setFileInfo(FileInfo fileInfo){
		this.mFileInfo=fileInfo;
	}
	public FileInfo getFileInfo(){
		return this.mFileInfo;
	}

}
