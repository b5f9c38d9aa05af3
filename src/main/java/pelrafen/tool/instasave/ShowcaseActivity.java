/*
 * Shows a fixed guideline layout and closes itself when its close button is pressed.
 */
package pelrafen.tool.instasave;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The guideline: how to save a post, closed with its button.
 */
public class ShowcaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showcase);
        findViewById(R.id.showcase_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish ends only this activity, so the screen beneath it in the back stack shows
                // again.
                finish();
            }
        });
    }
}
