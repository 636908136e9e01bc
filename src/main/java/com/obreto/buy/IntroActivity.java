/*
 * Pages through the image URLs left in the static images field, one ViewPager page per URL. Glide
 * loads each image centre-cropped when its page is bound, and tapping the last page finishes the
 * activity.
 */
package com.obreto.buy;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.obreto.buy.adapter.ViewPagerAdapter;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Guide pages shown once per splash version; tapping the last page closes them.
 */
public class IntroActivity extends AppCompatActivity {
    /** Set by MainActivity before it starts this screen, since the intent carries no images. */
    public static List<String> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // Read once into a final local for the binder. The list itself is not copied.
        final List<String> pages = images;
        ViewPagerAdapter adapter = new ViewPagerAdapter(new ViewPagerAdapter.OnBind() {
            @Override
            public void onBind(View view, int position) {
                Glide.with(IntroActivity.this).load(pages.get(position)).centerCrop().into((ImageView) view);
                // Only the last page gets a click listener here.
                if (position == pages.size() - 1) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
            }
        });
        // One page per image, all from the same layout. The binder fills each page by its
        // position, so the page count has to match the list size.
        for (int i = 0; i < pages.size(); i++) {
            adapter.addPage(R.layout.intro_page, null);
        }
        ((ViewPager) findViewById(R.id.viewpager)).setAdapter(adapter);
    }
}
