package pelrafen.tool.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void firstLaunchShowsTheGuidelineAndFetchesTheConfig() throws Exception {
        launch(null);
        assertEquals(View.VISIBLE, activity.saveItLayout.getVisibility());
        assertEquals(0, MainActivity.photoList.size());
        assertEquals(View.VISIBLE, activity.mAdView.getVisibility());
        runUntil(() -> MainActivity.appVersion != null);
        assertEquals(1, MainActivity.appVersion.getVersion());
    }

    @Test
    public void launchShowsTheSavedHistory() throws Exception {
        launch(link("P1"));
        awaitRows(1);
        controller.pause().stop().destroy();
        launch(null);
        assertEquals(1, MainActivity.photoList.size());
        assertEquals(View.GONE, activity.saveItLayout.getVisibility());
        assertEquals("ann", ((android.widget.TextView) row(0).itemView.findViewById(R.id.user_name)).getText().toString());
    }
}
