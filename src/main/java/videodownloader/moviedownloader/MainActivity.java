/*
 * Only inflates activity_main; the tests then find its fragments by id in the support fragment
 * manager.
 */
package videodownloader.moviedownloader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity { //launcher: downloads in progress and downloaded videos
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
