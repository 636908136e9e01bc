/*
 * Builds a settings screen with a toolbar and, when ShareSDKUtil reports a userName, the user's
 * name and avatar. It also has an entry that opens AboutActivity and a logout entry that signs out
 * and closes the screen. The up arrow in the toolbar closes it as well.
 */
package com.obreto.buy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obreto.buy.util.ShareSDKUtil;
import com.obreto.buy.util.Utils;
import com.bumptech.glide.Glide;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingActivity extends AppCompatActivity {
    private static final Logger log = LoggerFactory.getLogger(SettingActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        Utils.applyFont(this, toolbar);
        // The toolbar's title view may be absent, so its font padding is only changed when it is
        // found.
        TextView ttv = Utils.getTitleView4Toolbar(toolbar);
        if (ttv != null){
            ttv.setIncludeFontPadding(false);
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("更多");

        Map<String, String> map = ShareSDKUtil.getAuthorizeInfo();
        // Name and avatar are shown only when authorize info exists and has a userName. Otherwise
        // the layout's defaults stay.
        if (map != null) {
            String s = map.get("userName");
            if (s != null) {
                View view = findViewById(android.R.id.text1);
                Utils.applyFont(this, view);
                ((TextView) view).setText(s);

                String url = map.get("userIcon");
                // A missing or empty icon URL shows the default photo. Otherwise Glide loads the
                // URL, with the default photo as fallback.
                if (url == null || url.length() == 0) {
                    Glide.with(this).load(R.drawable.ig_profile_photo_default).into((ImageView) findViewById(R.id.avatar));
                } else {
                    Glide.with(this).load(url).fallback(R.drawable.ig_profile_photo_default).into((ImageView) findViewById(R.id.avatar));
                }
            }
        }

        View view = findViewById(R.id.setting_about);
        Utils.applyFont(this, view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        view = findViewById(R.id.logout);
        Utils.applyFont(this, view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
                finish();
            }
        });
    }

    private void logout(){
        // A failing logout is logged and swallowed, so the click handler still closes the screen.
        try {
            ShareSDKUtil.logout();
        } catch (Exception ex) {
            log.warn("Exception!" + ex, ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // The home item is the up arrow enabled in onCreate, and it closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        }else{
            ret =super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
