/*
 * Robolectric tests of where the main screen's prompts lead: opening Instagram or its store page,
 * the love button and the rate dialog, the remove-ads purchase, and the storage permission
 * notices. next() pops the started-activity queue, so each assertion uses up the intent it checks.
 * Dialogs appear later than the click, so shown(viewId) polls until a dialog holding the view is
 * on screen. Values written through PrefsStore before launch decide which prompts appear.
 */
package pelrafen.tool.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pelrafen.tool.instasave.analytics.PrefsStore;
import pelrafen.tool.instasave.download.BillingManager;
import pelrafen.tool.instasave.download.Constants;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

public class PromptsTest extends AppTestBase {
    /**
     * Web store page prefix used for the Instagram fallback; the love and rate prompts use the
     * market: scheme instead.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=";

    /**
     * Removes and returns the oldest started intent not yet read, or null when none is left.
     */
    Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The dialog showing the view, once it shows. */
    Dialog shown(int viewId) throws InterruptedException {
        // Dismissed dialogs stay in the shown list, so isShowing is checked as well; the first
        // dialog that matches is returned.
        runUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(viewId) != null));
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(viewId) != null).findFirst().get();
    }

    /** Each of the three buttons opens Instagram; where it is missing, its store page and a notice. */
    @Test
    public void theOpenInstagramButtonsOpenInstagramOrItsStorePage() throws Exception {
        // With checkActivities on, startActivity throws ActivityNotFoundException for an intent no
        // installed app resolves, so the result depends on what installApp has registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only a browser is installed at first, so the Instagram intent cannot resolve and the
        // button falls back to the store page and shows a snackbar.
        installApp("org.browser");
        launch(null);
        activity.openIGBtn.performClick();
        assertEquals(STORE + Constants.instagramPackage, next().getDataString());
        assertEquals(activity.getString(R.string.txt_can_not_open_ig), snackbar());
        // Once Instagram is installed, every one of the three buttons sends an ACTION_VIEW intent
        // aimed at its package.
        installApp(Constants.instagramPackage);
        for (View button : new View[]{activity.openIGBtn, activity.openIGIconBtn, activity.openInstaToolbarBtn}) {
            button.performClick();
            Intent open = next();
            assertEquals(Constants.instagramPackage, open.getPackage());
            assertEquals(Intent.ACTION_VIEW, open.getAction());
        }
    }

    /** With six saved media and the config's flags, the love button and the rate prompt show. */
    @Test
    public void theRatePromptAndTheLoveButtonOpenTheStorePage() throws Exception {
        // Six saved media together with should_show_rate_app are enough for the rate prompt in
        // this test.
        PrefsStore.putInt(context, Constants.mediaCountKey, 6);
        config("show_love_app_toolbar=true", "should_show_rate_app=true");
        launch(null);
        runUntil(() -> MainActivity.appVersion != null);
        assertEquals(View.VISIBLE, activity.loveToolbarBtn.getVisibility());
        activity.loveToolbarBtn.performClick();
        assertEquals("market://details?id=" + context.getPackageName(), next().getDataString());
        // Declining brings up an alert with the negative message.
        shown(R.id.rate_app_negative).findViewById(R.id.rate_app_negative).performClick();
        assertEquals(activity.getString(R.string.txt_main_rateapp_dialog_negative_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        controller.pause().stop().destroy();
        // Setting the last prompt time to 25 hours back (90,000,000 ms, in long arithmetic) lets
        // the prompt show again on the next launch.
        PrefsStore.putLong(context, Constants.lastRateAppShowKey, System.currentTimeMillis() - 25 * 3600 * 1000L);
        launch(null);
        shown(R.id.rate_app_btn).findViewById(R.id.rate_app_btn).performClick();
        assertEquals("market://details?id=" + context.getPackageName(), next().getDataString());
        assertEquals(activity.getString(R.string.txt_thank_you), ShadowToast.getTextOfLatestToast());
        // Rating opens the store page, shows a thank-you toast and sets disableRateAppKey.
        assertTrue(PrefsStore.getBoolean(context, Constants.disableRateAppKey));
    }

    /** No Play billing service answers here, so an unlock fails; a purchase the library reports turns ads off. */
    @Test
    public void removingAdsFailsUnpaidAndAPurchaseTurnsAdsOff() throws Exception {
        launch(null);
        // showRemoveAdsDialog is private, so it is reached by reflection.
        Method removeAdsDialog = MainActivity.class.getDeclaredMethod("showRemoveAdsDialog");
        removeAdsDialog.setAccessible(true);
        removeAdsDialog.invoke(activity);
        shown(R.id.unlock_premium_btn).findViewById(R.id.unlock_premium_btn).performClick();
        // No billing service answers, so the unlock reports failure and ads stay enabled.
        assertEquals(activity.getString(R.string.txt_setting_remove_ads_failed), snackbar());
        assertTrue(Constants.adsEnabled);

        // purchaseUpdateListener is a private field of the BillingManager singleton; calling it
        // directly plays the part of the billing library reporting a purchase.
        Field listener = BillingManager.class.getDeclaredField("purchaseUpdateListener");
        listener.setAccessible(true);
        // The JSON describes a purchase of instasave_remove_ads, with purchaseState 0 and
        // acknowledged set to true; response code 0 is the billing library's OK.
        Purchase purchase = new Purchase("{\"productId\":\"instasave_remove_ads\",\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
        ((PurchasesUpdatedListener) listener.get(BillingManager.getInstance(activity)))
                .onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(purchase));
        // The purchase turns ads off at once and also turns auto-save on; after a relaunch the
        // banner stays hidden.
        assertFalse(Constants.adsEnabled);
        assertTrue(PrefsStore.getBoolean(context, Constants.autoSaveKey));
        controller.pause().stop().destroy();
        launch(null);
        assertEquals(View.GONE, activity.mAdView.getVisibility());
    }

    /** From Android 11 on storage needs no asking; the answer to an earlier request shows as a notice. */
    @Test
    public void theStoragePermissionAnswerShows() throws Exception {
        launch(null);
        // hasPermission is true even though no request has been made.
        assertTrue(activity.hasPermission());
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The result callback is called directly, first with a grant and then with a denial, and
        // each answer shows its own snackbar.
        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.txt_request_permission_granted), snackbar());
        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.txt_request_permission_declined), snackbar());
    }
}
