/*
 * Carries one file's id, name and path as plain strings. Each starts null after the empty
 * constructor and is filled only through its own setter, in any order.
 */
package videodownloader.moviedownloader.model;

public class FileInfo {
	private String mFileId;
	private String mFileName;
	private String mFilePath;
	public FileInfo() {
		
	}
	
	public String getFileId(){
		return mFileId;
	}
	
	public String getFileName(){
		return mFileName;
	}
	
	public String getFilePath(){
		return mFilePath;
	}
	
	public void setFileId(String fileID){
		this.mFileId=fileID;
	}
	public void setFileName(String fileName){
		this.mFileName=fileName;
	}
	public void setFilePath(String filePath){
		this.mFilePath=filePath;
	}
}
