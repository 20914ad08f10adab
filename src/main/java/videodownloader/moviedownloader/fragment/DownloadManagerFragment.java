/*
 * Lists the downloads that the system DownloadManager reports as running, turning each cursor row
 * into a FileInfo with title, id and local file path. The list becomes the shared Glob.gFileList
 * and is handed to CustomListAdapter, whose static parentListView and parentActivity are set here.
 * onDestroy calls stopDownload on that adapter, which onCreateView must have created first.
 */
package videodownloader.moviedownloader.fragment;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import videodownloader.moviedownloader.Glob;
import videodownloader.moviedownloader.R;
import videodownloader.moviedownloader.adapter.CustomListAdapter;
import videodownloader.moviedownloader.model.FileInfo;

public class DownloadManagerFragment extends Fragment {
    private ListView mListView;
    private CustomListAdapter mListAdapter;
    private ArrayList<FileInfo> mDownloads;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download_list, container, false);

        mListView = (ListView) rootView.findViewById(R.id.id_list_download);

        DownloadManager.Query q = new DownloadManager.Query();
        // Only running downloads match, so pending, paused, finished and failed ones are left out;
        // the list is a snapshot taken when the view is created.
        q.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        mDownloads = new ArrayList<FileInfo>();

        DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(q);

        while (cursor.moveToNext()) {

            int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            // Multiplying by 100L before dividing keeps integer division from truncating; 25 MB
            // downloaded of 100 MB gives 25.
            long percent = 100L * cursor.getLong(downloadedIndex) / cursor.getLong(sizeIndex);

            FileInfo download = new FileInfo();
            download.setFileName(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)));
            // The numeric id is stored as its decimal string through concatenation.
            download.setFileId("" + cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String uriTemp = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String uri = "";
                // On N and later a missing local URI leaves the path empty; otherwise the URI's
                // path is turned into an absolute file path.
                if (uriTemp != null) {
                    Uri myUri = Uri.parse(uriTemp);
                    File file = new File(myUri.getPath());
                    uri = file.getAbsolutePath();
                }
                download.setFilePath(uri);
            }else {
                download.setFilePath(Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
            }
            mDownloads.add(download);
        }
        cursor.close();

        mListAdapter = new CustomListAdapter(getContext());
        mListView.setAdapter(mListAdapter);
        // These fields are static, so the most recently created fragment's list view and activity
        // are what the adapter uses.
        CustomListAdapter.parentListView = mListView;
        CustomListAdapter.parentActivity = getActivity();


        // Glob.gFileList refers to this same list object, so later changes through either
        // reference are visible to both.
        Glob.gFileList = mDownloads;
        mListAdapter.setData(Glob.gFileList);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListAdapter.stopDownload();
    }
}
