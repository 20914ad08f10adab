/*
 * Keeps process-wide static state: mutable lists of file records and progress-cell records, plus
 * the app's display name and store link.
 */
package videodownloader.moviedownloader;

import java.util.ArrayList;

import videodownloader.moviedownloader.model.FileInfo;
import videodownloader.moviedownloader.model.ProgressCellInfo;

public class Glob { //state shared by the download list and the video list
	/**
	 * Static, so every caller in the process reads and edits this one list.
	 */
	public static ArrayList<FileInfo> gFileList = new ArrayList<FileInfo>();
	public static ArrayList<ProgressCellInfo> gCellList = new ArrayList<ProgressCellInfo>();
	public static String app_name = "HD Movie Downloader";
	public static String app_link = "https://play.google.com/store/apps/details?id=videodownloader.moviedownloader";
}
