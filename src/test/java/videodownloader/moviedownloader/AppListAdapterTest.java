/*
 * Checks AppList_Adapter_splash1 in a bare activity. Three parallel lists of store links, icon
 * paths and names are bound by position. Each row must show its name and an icon, and a click must
 * open the matching store link. When no activity can take that link, the click shows a toast
 * instead.
 */
package videodownloader.moviedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import videodownloader.moviedownloader.adapter.AppList_Adapter_splash1;

@RunWith(RobolectricTestRunner.class)
public class AppListAdapterTest {

    @Test
    public void appsShowNameAndIconAndOpenTheirStoreLink() {
        // A plain Activity hosts the list, so none of the app's own screens are involved.
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The lists are parallel: index 1 of each gives the link, icon file and name of the second
        // row. Nothing is written to those cache paths, so the test only checks that some drawable
        // is set.
        list.setAdapter(new AppList_Adapter_splash1(activity,
                new ArrayList<>(Arrays.asList("market://details?id=app.one", "market://details?id=app.two")),
                new ArrayList<>(Arrays.asList(activity.getCacheDir() + "/one.png", activity.getCacheDir() + "/two.png")),
                new ArrayList<>(Arrays.asList("App One", "App Two"))));
        // Attaching the list and draining the main looper lets the RecyclerView measure and lay
        // out, so getChildAt returns real rows.
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        View second = list.getChildAt(1);
        assertEquals("App Two", ((TextView) second.findViewById(R.id.txtname)).getText().toString());
        assertNotNull(((ImageView) second.findViewById(R.id.imglogo)).getDrawable());
        // Under Robolectric the click only records the started intent, and getNextStartedActivity
        // reads it back.
        second.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=app.two"), store.getData());

        // From here an activity starts only when one resolves the intent. None is registered for
        // market links, so the second click must fall back to the toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        second.performClick();
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
    }
}
