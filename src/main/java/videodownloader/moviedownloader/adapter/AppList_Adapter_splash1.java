/*
 * Shows a scrolling list of apps, each row with a name and a Glide-loaded icon, and opens the
 * row's link with an ACTION_VIEW intent when tapped. The three lists given to the constructor are
 * read by the same index, and dLink alone sets the item count, so dName and dIcon must hold at
 * least as many entries as dLink.
 */
package videodownloader.moviedownloader.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import videodownloader.moviedownloader.R;

public class AppList_Adapter_splash1 extends RecyclerView.Adapter<AppList_Adapter_splash1.MyViewHolder> {
    ArrayList<String> dLink=new ArrayList<>();
    ArrayList<String> dName=new ArrayList<>();
    ArrayList<String> dIcon=new ArrayList<>();
    int width;
    SparseBooleanArray mSparseBooleanArray;
    private static LayoutInflater inflater = null;
    private Activity activity;
    /**
     * The three lists are assigned by reference, replacing the empty lists from the field
     * initialisers, so changes the caller later makes to them show up here.
     */
    public AppList_Adapter_splash1(Activity dAct, ArrayList<String> dLinkUrl,ArrayList<String> dIcon,ArrayList<String> dName)
    {
        activity=dAct;
        this.dLink=dLinkUrl;
        this.dName=dName;
        this.dIcon=dIcon;
        mSparseBooleanArray = new SparseBooleanArray(dLink.size());

    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_appstore_splash, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.txtname.setText(dName.get(position));
        // A TextView must be selected before a marquee ellipsize can scroll a long name.
        holder.txtname.setSelected(true);

        // The launcher icon is shown while the icon URL is still loading.
        Glide.with(activity).load(dIcon.get(position))
                .placeholder(R.mipmap.ic_launcher).crossFade().into(holder.imgIcon);
        // The listener is set again on every bind, so a recycled row opens the link for the
        // position it was bound to last, not the one it was first built for.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(dLink.get(position));
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // If no installed app can handle the URI, startActivity throws
                // ActivityNotFoundException, and the user sees a toast instead of a crash.
                try {
                    activity.startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        });



        System.gc();
    }
    @Override
    public int getItemCount() {
        return dLink.size();
    }
    /**
     * Finds the name and icon views once for each inflated row, so binding does not search the
     * view tree again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtname;
        public ImageView imgIcon;
        public int position=getAdapterPosition();
        public MyViewHolder(View view) {
            super(view);
            imgIcon = (ImageView) view.findViewById(R.id.imglogo);
            txtname=(TextView)view.findViewById(R.id.txtname);
        }
    }
}
