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
	
	public void setmFileId(String fileID){
		this.mFileId=fileID;
	}
	public void setmFileName(String fileName){
		this.mFileName=fileName;
	}
	public void setmFilePath(String filePath){
		this.mFilePath=filePath;
	}
}
