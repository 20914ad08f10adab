/*
 * Runs the start screen under Robolectric and prints an indented outline of its visible views to
 * standard output. If a link property is given, it also opens the download screen as though that
 * link had been shared as plain text, and prints that screen too.
 */
package videodownloader.moviedownloader;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, with Robolectric as the host: mvn -q test -Dtest=Launch [-Dlink=URL] */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Activity main = Robolectric.setupActivity(MainActivity.class);
        System.out.println("== " + main.getTitle());
        print(main.getWindow().getDecorView(), "");

        // Without -Dlink the run ends after the main screen.
        String link = System.getProperty("link");
        if (link != null) {
            Intent share = new Intent(RuntimeEnvironment.getApplication(), VideoDownloaderBrowserActivity.class)
                    .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
            Activity download = Robolectric.buildActivity(VideoDownloaderBrowserActivity.class, share).setup().get();
            System.out.println("== VideoDownloaderBrowserActivity, shared: " + link);
            print(download.getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Text views print their text. Other views print only if they have an id, and the
        // framework content frame is left out, so unnamed wrappers stay out of the outline.
        if (view instanceof TextView)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        else if (view.getId() != View.NO_ID && view.getId() != android.R.id.content)
            System.out.println(indent + view.getClass().getSimpleName());
        // Children are indented two more spaces only under a parent with an id. For example, the
        // content frame is not printed but has an id, so its children still step in.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + (view.getId() != View.NO_ID ? "  " : ""));
    }
}
