/*
 * Shows download rows in a ListView and tracks each one's DownloadManager download through a
 * ProgressCellInfo kept in Glob.gCellList at the row's position. getView creates a cell the first
 * time a position is shown and starts a DownloadFileAsync, which queries the download once,
 * publishes progress, and returns a status code that onPostExecute stores on the cell. When that
 * code is DIALOG_DOWNLOAD_PENDING, the next getView for the row starts another poll, so polling
 * only goes on while the list keeps redrawing. The static parentActivity and parentListView must
 * be set before the first getView.
 */
package videodownloader.moviedownloader.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import videodownloader.moviedownloader.Glob;
import videodownloader.moviedownloader.R;
import videodownloader.moviedownloader.model.FileInfo;
import videodownloader.moviedownloader.model.ProgressCellInfo;

public class CustomListAdapter extends BaseAdapter implements
		View.OnClickListener {
	private LayoutInflater inflater;

	private DownloadManager downloadManager;

	/**
	 * These are the status codes stored on each cell. PENDING means the last poll ended without a
	 * final result and another poll is due.
	 */
	public static final int DIALOG_DOWNLOAD_STARTED = 1000;
	public static final int DIALOG_DOWNLOAD_COMPLETE = 1001;
	public static final int DIALOG_UPDATE_PROGRESS_BAR = 1002;
	public static final int DIALOG_DOWNLOAD_CANCELED = 1003;
	public static final int DIALOG_CONNECTING_STARTED = 1004;
	public static final int DIALOG_ENCOUNTERED_ERROR = 1005;
	public static final int DIALOG_DOWNLOAD_PENDING = 1006;

	/**
	 * These fields point at the row inflated most recently and are overwritten on every getView.
	 */
	RelativeLayout layout;
	TextView textStatus;
	TextView textSize;
	ProgressBar progress;

	public static Activity parentActivity;
	public static ListView parentListView;

	private ArrayList<FileInfo> data = new ArrayList<FileInfo>();

	public CustomListAdapter(Context context) {

		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Copies the element references into this adapter's own list, so adding to or removing from
	 * dataDisplay later does not change getCount.
	 */
	public CustomListAdapter(Context context, ArrayList<FileInfo> dataDisplay) {
		this.inflater = LayoutInflater.from(context);

		for (int i = 0; i < dataDisplay.size(); i++) {
			data.add(dataDisplay.get(i));
		}

	}

	/**
	 * Replaces the adapter contents and refreshes the list.
	 */
	public void setData(final ArrayList<FileInfo> dataDisplay) {

		this.data.clear();
		for (int i = 0; i < dataDisplay.size(); i++) {
			data.add(dataDisplay.get(i));

		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public Object getItem(int position) {
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) throws IndexOutOfBoundsException {
		// Out-of-range positions give id 0 instead of throwing; any other position is its own id.
		if ((position >= this.getCount()) || (position < 0))
			return 0;
		else
			return position;
	}

	@SuppressLint("WrongConstant")
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The row's content comes from Glob.gFileList at the same position, not from data.
		FileInfo fileInfo = Glob.gFileList.get(position);

		downloadManager = (DownloadManager) parentActivity.getSystemService(Context.DOWNLOAD_SERVICE);

		// A new row is inflated on every call and convertView is ignored, so the cancel button and
		// its listener are set up fresh each time.
		View view = inflater.inflate(R.layout.item_app, null);
		this.layout = (RelativeLayout) view.findViewById(R.id.layout);
		this.progress = (ProgressBar) view.findViewById(R.id.progress);
		final TextView textFileName = (TextView) view
				.findViewById(R.id.id_text_filename);
		this.textStatus = (TextView) view.findViewById(R.id.id_text_status);
		this.textSize = (TextView) view.findViewById(R.id.id_text_size);

		ProgressCellInfo cell = findCell(position);

		if (cell != null) {
			progress.setProgress(cell.getValue());
			switch (cell.getStatus()) {
			case DIALOG_DOWNLOAD_COMPLETE:
				textStatus.setText("Complate");
				textSize.setText("");
				break;
			case DIALOG_UPDATE_PROGRESS_BAR:
				textStatus.setText("downloading");
				textSize.setText(cell.getSize());
				break;
			case DIALOG_DOWNLOAD_CANCELED:
				layout.setVisibility(View.GONE);
				break;
			case DIALOG_ENCOUNTERED_ERROR:
				textStatus.setText("failed");
				textSize.setText("");
				break;
			// The cell is marked as downloading before the task starts, so a getView that runs
			// before the task ends falls into the UPDATE case and does not start a second poll.
			case DIALOG_DOWNLOAD_PENDING: {
				cell.setStatus(DIALOG_UPDATE_PROGRESS_BAR);
				AsyncTask<Object, String, Integer> handle;
				// On Honeycomb and later, the thread pool executor lets each row's task run in
				// parallel instead of waiting behind the others on the serial default.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					handle = new DownloadFileAsync().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							fileInfo.getFileId(), position);
				else
					handle = new DownloadFileAsync().execute(
							fileInfo.getFileId(), position);
				// The handle is kept so the cancel dialog and stopDownload can cancel the running
				// task.
				cell.setThreadHandler(handle);

			}
			default:
				break;
			}
		}

	

		textFileName.setText(fileInfo.getFileName());
		final Button stop = (Button) view.findViewById(R.id.btnCancel);
		stop.setTag(position);

		// findCell matches by list index. A new cell therefore lands at the right index only when
		// positions are first shown in increasing order with no gaps, for example 0, 1, 2.
		if (cell == null) {
			cell = new ProgressCellInfo(position);
			cell.setFileInfo(fileInfo);
			Glob.gCellList.add(cell);

			// The path and name are joined with no separator, so getFilePath must end with one.
			// Any existing file is deleted before the download is tracked.
			File fileVideo = new File(fileInfo.getFilePath() + fileInfo.getFileName());
			if (fileVideo.exists()) {
				fileVideo.delete();
			}

			cell.setStatus(DIALOG_DOWNLOAD_STARTED);
			AsyncTask<Object, String, Integer> handle;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				handle = new DownloadFileAsync().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						fileInfo.getFileId(), position);
			else
				handle = new DownloadFileAsync().execute(
						fileInfo.getFileId(), position);
			cell.setThreadHandler(handle);

		}

		stop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The position comes from the button tag set when the row was built.
				final FileInfo info = Glob.gFileList.get((Integer) v.getTag());

				AlertDialog dialog = new AlertDialog.Builder(parentActivity)
						.setTitle(R.string.confirm_label)
						.setMessage(R.string.download_cancel)
						.setPositiveButton(R.string.confirm_label,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										ProgressCellInfo cell = findCell((Integer) v
												.getTag());

										if (cell.getThreadHandler() != null) {
											cell.getThreadHandler().cancel(true);
											cell.setThreadHandler(null);

										}
										// The file id is parsed as the DownloadManager id, so it
										// must be a numeric string.
										downloadManager.remove(Long
												.parseLong(info.getFileId()));
										// getChildAt takes an index among the visible children, so
										// the first visible position is subtracted. The result is
										// null when the row is off screen; in that case the
										// CANCELED status hides the row on its next getView.
										View view = parentListView.getChildAt((Integer) v
												.getTag()
												- parentListView
														.getFirstVisiblePosition());
										cell.setStatus(DIALOG_DOWNLOAD_CANCELED);
										if (view != null) {
											RelativeLayout layout = (RelativeLayout) view
													.findViewById(R.id.layout);
											layout.setVisibility(View.GONE);
										}

										dialog.dismiss();
									}
								})
						.setNegativeButton(R.string.cancel_label,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create();

				dialog.show();

			}
		});

		return view;
	}

	/**
	 * Returns the cell at list index position, or null when position is negative or not below the
	 * size. For example, with 3 cells, position 5 gives null.
	 */
	public static ProgressCellInfo findCell(int position) {
		for (int i = 0; i < Glob.gCellList.size(); i++) {
			ProgressCellInfo cell = Glob.gCellList.get(i);
			if (i == position)
				return cell;
		}

		return null;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Takes the parameters [fileId, position]. Each run queries the download once and then
	 * finishes with a status code.
	 */
	class DownloadFileAsync extends AsyncTask<Object, String, Integer> {

		long downloadSize = 0;
		long downloadedSize = 0;
		boolean downloading = true;

		String index;
		long fileAlreadyDownloaded = 0;
		long filesize = 0;
		long speed = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Integer doInBackground(Object... aurl) {
			try {

				// The position is kept as a string so the UI-thread callbacks can find the row and
				// cell.
				index = aurl[1].toString();

				ProgressCellInfo cell = findCell(Integer.parseInt(index));
				// Resets the start time that onProgressUpdate measures speed against, on every
				// poll.
				cell.setStartTime((new Date()).getTime());

				// Check the already downloaded size
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(Long.parseLong(aurl[0].toString()));
				Cursor c = downloadManager.query(query);

				if (c.moveToFirst()) {
					int status = c.getInt(c
							.getColumnIndex(DownloadManager.COLUMN_STATUS));
					int reason = c.getInt(c
							.getColumnIndex(DownloadManager.COLUMN_REASON));
					long bytes_downloaded = c.getLong(c
							.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

					long bytes_total = c.getLong(c
							.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

					fileAlreadyDownloaded = c
							.getLong(c
									.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					c.close();

					if (status == DownloadManager.STATUS_RUNNING) {
						downloading = true;

						// Integer percent: 512 of 2048 bytes gives 25. A total of 0 throws
						// ArithmeticException, which the catch below reports as an error.
						int progress = (int) (((100 * bytes_downloaded) / bytes_total));
						publishProgress(
								"" + progress,
								Long.toString(bytes_downloaded),
								Long.toString(bytes_total)

						);

						// Sleeps on the background thread before returning, which spaces out polls
						// of a running download by about two seconds.
						SystemClock.sleep(2000);
					} else {
						/*
						 * When the download is not running
						 */
						if (status == DownloadManager.STATUS_FAILED) {

							downloading = false;

							return DIALOG_ENCOUNTERED_ERROR;

						}

						if (status == DownloadManager.STATUS_SUCCESSFUL) {

							downloading = false;

							return DIALOG_DOWNLOAD_COMPLETE;

						}
						downloading = true;

						int progress = (int) (((100 * bytes_downloaded) / bytes_total));
						publishProgress("" + progress,
								Long.toString(bytes_total),
								Long.toString(bytes_total)

						);

					}

				} else {
					c.close();
				}
				// Reached by running, paused or pending downloads and by ids the query did not
				// find, so the next getView polls again.
				return DIALOG_DOWNLOAD_PENDING;

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception, including a null cell or an unparsable id, ends the poll as failed.
			return DIALOG_ENCOUNTERED_ERROR;
		}

		/**
		 * The arguments are the percent, the downloaded bytes and the total bytes. Nothing is
		 * updated once the cell is canceled.
		 */
		protected void onProgressUpdate(String... progress) {

			View view = parentListView.getChildAt(Integer.parseInt(index)
					- parentListView.getFirstVisiblePosition());
			ProgressCellInfo cell = findCell(Integer.parseInt(index));

			if (cell.getStatus() != DIALOG_DOWNLOAD_CANCELED) {

				downloadSize = Long.parseLong(progress[1]);
				filesize = Long.parseLong(progress[2]);

				long downloadingNow = downloadSize - fileAlreadyDownloaded;
				long timeNow = (new Date()).getTime();

				long duration = timeNow - cell.getStartTime();
				// Bytes per millisecond are scaled to per second: 2048 bytes in 500 ms gives 4096,
				// shown as "4 KB/s". A zero duration gives 0.
				double speed = duration > 0 ? downloadingNow * 1000.0 / duration : 0;

				cell.setStatus(DIALOG_UPDATE_PROGRESS_BAR);
				cell.setValue(Integer.parseInt(progress[0]));
				cell.setSpeed(readableFileSize((long) speed) + "/s");
				this.speed = (long) speed;
				cell.setSize(readableFileSize(downloadSize) + "/"
						+ readableFileSize(filesize));

				// The cell is always updated, but the visible row only when it is on screen.
				if (view != null) {

					ProgressBar progress_bar = (ProgressBar) view
							.findViewById(R.id.progress);
					progress_bar.setProgress(Integer
							.parseInt(progress[0]));
					TextView textStatus = (TextView) view
							.findViewById(R.id.id_text_status);
					textStatus.setText("downloading");

					TextView textSize = (TextView) view
							.findViewById(R.id.id_text_size);
					textSize.setText(readableFileSize(downloadSize) + "/"
							+ readableFileSize(filesize));
				}

			}

		}

		@Override
		protected void onPostExecute(Integer ret) {

			Log.v("ListAdapter", "onPostExecute");

			View view = parentListView.getChildAt(Integer.parseInt(index)
					- parentListView.getFirstVisiblePosition());

			ProgressCellInfo cell = findCell(Integer.parseInt(index));
			// Stores the result code, so PENDING makes the next getView start another poll.
			cell.setStatus(ret);
			if (view != null) {
				TextView status = (TextView) view
						.findViewById(R.id.id_text_status);
				switch (cell.getStatus()) {
				case DIALOG_DOWNLOAD_COMPLETE:
					status.setText("Complate");
					break;
				case DIALOG_ENCOUNTERED_ERROR:
					status.setText("failed");
					break;
				default:
					break;
				}

				TextView textSize = (TextView) view
						.findViewById(R.id.id_text_size);
				textSize.setText("");
			}

		}
	}

	/**
	 * Cancels every task. Cells that were downloading go back to PENDING, so a later getView
	 * resumes polling them.
	 */
	public void stopDownload() {
		for (int i = 0; i < Glob.gCellList.size(); i++) {
			ProgressCellInfo cell = Glob.gCellList.get(i);
			if (cell.getThreadHandler() != null) {
				cell.getThreadHandler().cancel(true);
				cell.setThreadHandler(null);
			}

			if (cell.getStatus() == DIALOG_UPDATE_PROGRESS_BAR) {

				cell.setStatus(DIALOG_DOWNLOAD_PENDING);

			}
		}
	}

	public static String readableFileSize(long size) {
		if (size <= 0)
			return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// The number of whole 1024 steps in the size: 1536 gives 1.058, truncated to 1, so
		// 1536/1024 is formatted as "1.5 KB". Sizes below 1024^5 keep the index inside units.
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size
				/ Math.pow(1024, digitGroups))
				+ " " + units[digitGroups];
	}

	/**
	 * Averages the progress of cells that are neither canceled nor complete, using integer
	 * division: 40 and 71 give 55. It returns 100 when no such cells remain and 0 when there are
	 * no cells at all.
	 */
	public static int getTotalProgress() {
		if (Glob.gCellList.size() == 0)
			return 0;

		int total_progress = 0;
		int total = 0;
		for (int k = 0; k < Glob.gCellList.size(); k++) {
			ProgressCellInfo cell = Glob.gCellList.get(k);
			if (cell.getStatus() != CustomListAdapter.DIALOG_DOWNLOAD_CANCELED
					&& cell.getStatus() != CustomListAdapter.DIALOG_DOWNLOAD_COMPLETE) {
				total_progress += cell.getValue();

				total++;
			}

		}

		if (total == 0)
			total_progress = 100;
		else
			total_progress = total_progress / total;

		return total_progress;
	}

}
