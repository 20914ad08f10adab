/*
 * Shows a list of Video items as cards with a thumbnail, name and size, and turns taps on a card
 * or its buttons into actions on the underlying file. onBindViewHolder fills each row and attaches
 * three shared click listeners, tagging each view with its holder so a listener can find the row's
 * position at click time. The file used for playing, sharing and deleting is always read from the
 * item's thumbnail field, which VideoListFragment fills with the full file path. Deleting removes
 * the file and the list entry and notifies the RecyclerView, so videoItems is state shared with
 * the fragment that owns the list. selectedDialog offers the same play, share and delete actions
 * in a detail dialog.
 */
package videodownloader.moviedownloader.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.List;

import videodownloader.moviedownloader.Glob;
import videodownloader.moviedownloader.R;
import videodownloader.moviedownloader.Utils;
import videodownloader.moviedownloader.model.Video;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    private Context mContext;
    private int sdkVersion;
    /**
     * Held by reference, not copied: VideoListFragment clears and refills this same list and calls
     * notifyDataSetChanged, and the delete actions here remove entries from it directly.
     */
    private List<Video> videoItems;

    /**
     * Caches the row's child views from R.layout.video_list_row so binding does not repeat
     * findViewById; each id must exist in that layout or the field is null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public TextView path;
        public TextView size;
        public ImageView thumbnail;
        public ImageView share;
        public ImageView delete;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            cardView = (CardView) itemLayoutView.findViewById(R.id.card_view);
            path = (TextView) itemLayoutView.findViewById(R.id.listview_path);
            size = (TextView) itemLayoutView.findViewById(R.id.listview_size);
            thumbnail = (ImageView) itemLayoutView.findViewById(R.id.listview_thumbnail);
            share = (ImageView) itemLayoutView.findViewById(R.id.share);
            delete = (ImageView) itemLayoutView.findViewById(R.id.delete);
        }
    }

    public VideoAdapter(Context context, List<Video> videoItems) {
        this.videoItems = videoItems;
        mContext = context;
    }

    @Override
    public VideoAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The parent is passed so the row's XML layout params apply, with attachToRoot false
        // because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.video_list_row, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        viewHolder.path.setText(videoItems.get(position).getPath());
        viewHolder.size.setText(videoItems.get(position).getSize());

        // Glide decodes a bitmap from the file path with disk and memory caching both off, so
        // every bind reads the file again and no cached image outlives a deleted or replaced file;
        // the placeholder shows while loading.
        Glide.with(mContext)
                .load(videoItems.get(position).getThumbnail())
                .asBitmap()
                .placeholder(R.drawable.ic_insert_drive)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(viewHolder.thumbnail);

        // One listener instance serves every row; the holder stored as tag lets it read the
        // position when tapped instead of the bind-time position, which goes stale after a
        // deletion shifts later items.
        viewHolder.cardView.setOnClickListener(clickListener);
        viewHolder.cardView.setTag(viewHolder);

        viewHolder.share.setOnClickListener(shareClick);
        viewHolder.share.setTag(viewHolder);

        viewHolder.delete.setOnClickListener(deleteClick);
        viewHolder.delete.setTag(viewHolder);
    }


    @Override
    public int getItemCount() {
        return videoItems.size();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            final int position = holder.getPosition();
            final File selectedFile = new File(videoItems.get(position).getThumbnail());
            String mime = Utils.getMimeType(videoItems.get(position).getThumbnail());
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(selectedFile), mime);
            try {
                mContext.startActivity(intent);
            } catch (Exception e) {
                try {
                    intent.setDataAndType(Uri.fromFile(selectedFile), "video/*");
                    mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.play)));
                } catch (Exception ee) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Sends the file as EXTRA_STREAM, typed with its MIME type, plus a text line built from
     * Glob.app_name and Glob.app_link, always through a chooser; an exception from startActivity
     * is not caught here.
     */
    View.OnClickListener shareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            final int position = holder.getPosition();
            final File selectedFile = new File(videoItems.get(position).getThumbnail());
            String mime = Utils.getMimeType(videoItems.get(position).getThumbnail());

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            Uri videoUri = Uri.fromFile(selectedFile);

            sharingIntent.setType(mime);
            sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, videoUri);
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Glob.app_name+" Created By : "+Glob.app_link);
            mContext.startActivity(Intent.createChooser(sharingIntent, mContext.getString(R.string.shareVideo)));
        }
    };

    /**
     * Asks for confirmation in a dialog that cannot be cancelled by back or outside taps; only the
     * yes button changes anything, using the position read at tap time.
     */
    View.OnClickListener deleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            final int position = holder.getPosition();

            final File selectedFile = new File(videoItems.get(position).getThumbnail());
            final String mime = Utils.getMimeType(videoItems.get(position).getThumbnail());

            new AlertDialog.Builder(mContext).setMessage(mContext.getText(R.string.confirmDelete)).setCancelable(false).setPositiveButton(
                    mContext.getText(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Ask the media scanner to rescan the file's location.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri contentUri = Uri.fromFile(selectedFile);
                                mediaScanIntent.setData(contentUri);
                                mContext.sendBroadcast(mediaScanIntent);
                            } else {
                                // Before KitKat, an ACTION_MEDIA_MOUNTED broadcast for the whole
                                // external storage root is sent instead of scanning one file.
                                mContext.sendBroadcast(new Intent(
                                        Intent.ACTION_MEDIA_MOUNTED,
                                        Uri.parse("file://"
                                                +  Environment.getExternalStorageDirectory())));
                            }

                            // The scan broadcast goes out before the file is deleted, and the list
                            // entry is removed whatever delete returns.
                            selectedFile.delete();
                            videoItems.remove(position);
                            notifyItemRemoved(position);
                            // Rebinds rows from the removed index onward so their holders and tags
                            // match the shifted list; for example, removing index 2 of 5 items
                            // calls notifyItemRangeChanged(2, 4).
                            notifyItemRangeChanged(position, videoItems.size());
                        }
                    }).setNegativeButton(
                    mContext.getText(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).show();
        }
    };

    /**
     * Builds an untitled dialog showing the video's thumbnail, name, size and duration with play,
     * delete and share buttons; position is fixed when called and is used both to load the
     * thumbnail and to remove the entry on delete.
     */
    private void selectedDialog(final Video video, final int position){

        final File selectedFile = new File(video.getThumbnail());
        final String mime = Utils.getMimeType(video.getThumbnail());

        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_video);

        final ImageView thumb = (ImageView) dialog.findViewById(R.id.imageDialog);
        final TextView name = (TextView) dialog.findViewById(R.id.textName);
        final TextView size = (TextView) dialog.findViewById(R.id.textSize);
        final TextView duration = (TextView) dialog.findViewById(R.id.textDuration);

        // Same fallback as clickListener, after which the dialog is cancelled whether or not
        // playback started.
        FloatingActionButton play = (FloatingActionButton) dialog.findViewById(R.id.fab_play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(selectedFile), mime);
                try {
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    try {
                        intent.setDataAndType(Uri.fromFile(selectedFile), "video/*");
                        mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.play)));
                    } catch (Exception ee) {
                        e.printStackTrace();
                        dialog.cancel();
                    }
                }
                dialog.cancel();
            }
        });

        FloatingActionButton delete = (FloatingActionButton) dialog.findViewById(R.id.fab_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new AlertDialog.Builder(mContext).setMessage(mContext.getText(R.string.confirmDelete)).setCancelable(false).setPositiveButton(
                        mContext.getText(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Ask the media scanner to rescan the file's location.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    Uri contentUri = Uri.fromFile(selectedFile);
                                    mediaScanIntent.setData(contentUri);
                                    mContext.sendBroadcast(mediaScanIntent);
                                } else {
                                    mContext.sendBroadcast(new Intent(
                                            Intent.ACTION_MEDIA_MOUNTED,
                                            Uri.parse("file://"
                                                    +  Environment.getExternalStorageDirectory())));
                                }

                                selectedFile.delete();
                                videoItems.remove(position);
                                notifyItemRemoved(position);
                                notifyItemRangeChanged(position, videoItems.size());
                            }
                        }).setNegativeButton(
                        mContext.getText(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
                // The detail dialog closes right after the confirmation is shown, so the yes or no
                // answer arrives after the dialog is gone.
                dialog.dismiss();
            }
        });

        // The thumbnail loads only when the MIME type contains "video" and is hidden otherwise; a
        // null mime makes contains throw NullPointerException, which is caught and also hides the
        // thumbnail.
        try {
            if (mime.contains("video"))
                Glide.with(mContext)
                        .load(videoItems.get(position).getThumbnail())
                        .asBitmap()
                        .placeholder(R.drawable.ic_insert_drive)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(thumb);
            else
                thumb.setVisibility(View.INVISIBLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
            thumb.setVisibility(View.INVISIBLE);
        }
        size.setText(video.getSize());
        name.setText(video.getPath());
        duration.setText(video.getDuration());

        // Back cancels the dialog and returns true to consume the key; every other key returns
        // false and gets default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });

        // Same share intent as shareClick, after which the dialog closes.
        FloatingActionButton share = (FloatingActionButton) dialog.findViewById(R.id.fab_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                Uri videoUri = Uri.fromFile(selectedFile);

                sharingIntent.setType(mime);
                sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, videoUri);
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Glob.app_name+" Created By : "+Glob.app_link);
                mContext.startActivity(Intent.createChooser(sharingIntent, mContext.getString(R.string.shareVideo)));
                dialog.cancel();
            }
        });

        dialog.show();
    }
}
