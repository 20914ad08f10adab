/*
 * Shows the files in the download folder as a two-column grid of Video cards and reloads them on
 * pull-to-refresh. refreshdata reads the folder from the default SharedPreferences key
 * "downloadFolder", falling back to "HD Movie Downloader" under external storage, and rebuilds
 * videoArrayList in place. Because VideoAdapter holds that same list, refilling it and calling
 * notifyDataSetChanged updates the grid. isOnline reports whether an active network is connected
 * or connecting.
 */
package videodownloader.moviedownloader.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import videodownloader.moviedownloader.R;
import videodownloader.moviedownloader.adapter.VideoAdapter;
import videodownloader.moviedownloader.model.Video;

public class VideoListFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private VideoAdapter videoAdapter;
    private ArrayList<Video> videoArrayList;
    private DecimalFormat formatter;
    private NativeExpressAdView adView;
    SwipeRefreshLayout swipeToRefresh;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video_list, container, false);

        videoArrayList = new ArrayList<>();

        // Two decimal places with at least one integer digit: 1.5 becomes "1.50" and 0.25 stays
        // "0.25".
        formatter = new DecimalFormat("#0.00");

        videoAdapter = new VideoAdapter(getActivity(), videoArrayList);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.video_list);
        mRecyclerView.setAdapter(videoAdapter);
        mRecyclerView.setHasFixedSize(true);
        // Span count 2 puts two cards in each row.
        mLayoutManager = new GridLayoutManager(getActivity(), 2);
        mRecyclerView.setLayoutManager(mLayoutManager);

        swipeToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeToRefresh);
        swipeToRefresh.setRefreshing(false);
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refreshdata runs synchronously on this thread and immediately sets refreshing
                // back to false, so the spinner stops once the folder has been reread.
                swipeToRefresh.setRefreshing(true);
                refreshdata();

            }
        });
        // The first load runs here, after swipeToRefresh is assigned, because refreshdata uses it.
        refreshdata();
        return view;
    }

    public void refreshdata(){
        swipeToRefresh.setRefreshing(false);
        videoArrayList.clear(); //rilegge la cartella: la lista è la stessa che usa videoAdapter
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String downloadsFolder = prefs.getString("downloadFolder",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/HD Movie Downloader");
        File saveDir = new File(downloadsFolder);
        // listFiles returns null when the folder is missing, is not a directory, or cannot be
        // read; then the list stays empty.
        File[] files = saveDir.listFiles();
        if (files!=null) {
            for (File file : files) {
                // Subdirectories are skipped, as is any file whose name contains ".fvh" anywhere.
                if (!file.isDirectory() && !file.getName().contains(".fvh")) {
                    // Bytes to mebibytes: 5,242,880 bytes gives 5.0 and is shown as "5.00 MB".
                    double size = (double) file.length() / (1024 * 1024);
                    Video video = new Video();
                    video.setPath(file.getName());
                    video.setSize(formatter.format(size) + " MB");
                    // The full path goes into the thumbnail field, where VideoAdapter reads it
                    // both for Glide and for the play, share and delete actions.
                    video.setThumbnail(file.getPath());
                    videoArrayList.add(video);
                }
            }
        }
        videoAdapter.notifyDataSetChanged();
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which yields false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
