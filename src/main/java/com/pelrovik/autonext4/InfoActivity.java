package com.pelrovik.autonext4;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.pelrovik.autoscrollshorts.R;

/**
 * The About screen that the main screen's pref_about opens: what the app is.
 */
public class InfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        about.setPadding(padding, padding, padding, padding);
        about.setText(R.string.about_text);
        setContentView(about);
    }
}
