/*
 * Shows the settings layout and wires its clear-history button, whose click posts a
 * HistoryClearedEvent on the default EventBus and then records the action with the analytics
 * logger.
 */
package pelrafen.tool.instasave;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import org.greenrobot.eventbus.EventBus;

import pelrafen.tool.instasave.analytics.AnalyticsLogger;
import pelrafen.tool.instasave.analytics.HistoryClearedEvent;

/**
 * The settings screen: clearing the history tells MainActivity through EventBus.
 */
public class SettingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.clear_history_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event carries no data; EventBus delivers it only to subscribers registered
                // on the default bus at the moment of the post, so a screen that is not registered
                // then does not receive it.
                EventBus.getDefault().post(new HistoryClearedEvent());
                // SettingActivity.this is needed here because inside the anonymous listener a
                // plain this is the listener, not a Context.
                AnalyticsLogger.getInstance(SettingActivity.this).logClearHistory();
            }
        });
    }
}
