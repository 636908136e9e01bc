/*
 * Shows a static about screen with the toolbar set as the action bar, the app font applied to the
 * whole layout and a fixed title. The toolbar's up arrow closes the activity.
 */
package com.obreto.buy;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.obreto.buy.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutActivity extends AppCompatActivity {
    private static final Logger log = LoggerFactory.getLogger(AboutActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // Applying the font to the root view covers every view inside the about layout.
        Utils.applyFont(this, findViewById(R.id.about_root));

        // The toolbar's title view can be absent, so the font padding is only adjusted when one is
        // found.
        TextView ttv = Utils.getTitleView4Toolbar(toolbar);
        if(ttv != null)
            ttv.setIncludeFontPadding(false);

        // 显示返回箭头
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle("关于我们");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        // The up arrow comes through as android.R.id.home, and finishing returns to the screen
        // that opened this one.
        if (id == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
