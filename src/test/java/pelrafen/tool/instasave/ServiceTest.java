/*
 * Robolectric tests of the clipboard-watching service. Started directly, it posts a notification
 * under Constants.versionId, saves Instagram links that appear on the clipboard and removes the
 * notification when destroyed, and the main screen's switch starts and stops it. Saved links are
 * checked through stored() and, after a launch, through MainActivity.photoList.
 */
package pelrafen.tool.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import pelrafen.tool.instasave.download.Constants;
import pelrafen.tool.instasave.service.InstasaveClipboardService;

import java.util.Collections;

public class ServiceTest extends AppTestBase {
    /**
     * Both tests look up the service's notification by Constants.versionId here.
     */
    NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void aLinkCopiedWhileTheServiceRunsIsSavedToTheHistory() throws Exception {
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1.
        ServiceController<InstasaveClipboardService> service = Robolectric.buildService(InstasaveClipboardService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(notifications).getNotification(Constants.versionId));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "no link here"));
        // Text with no link saves nothing: after a second of run time the store is still empty.
        run(1000);
        assertEquals("", stored());
        clipboard.setPrimaryClip(ClipData.newPlainText("", link("P1")));
        runUntil(() -> stored().contains("\"photoId\":\"P1\""));
        // A link inside other text is still picked up, here ig.me/V1.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "see http://ig.me/V1 now"));
        runUntil(() -> stored().contains("\"photoId\":\"V1\""));
        service.destroy();
        assertNull(shadowOf(notifications).getNotification(Constants.versionId));
        launch(null);
        // The newest entry, V1, comes first, with bob as its author.
        assertEquals("bob", MainActivity.photoList.get(0).getAuthorName());
    }

    @Test
    public void theSwitchStartsAndStopsTheService() throws Exception {
        launch(null);
        activity.switchService.performClick();
        // The shadow only records the start request, so the service does not run from this click.
        assertEquals(InstasaveClipboardService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.switchService.isChecked());
        // The service is built by hand so that it actually runs and posts its notification.
        Robolectric.buildService(InstasaveClipboardService.class).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, InstasaveClipboardService.class);
        // Listing the service as running lets the second click see it running and stop it.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        activity.switchService.performClick();
        assertEquals(InstasaveClipboardService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertFalse(activity.switchService.isChecked());
        // After stopping, the notification is gone.
        assertNull(shadowOf(notifications).getNotification(Constants.versionId));
    }
}
