/*
 * Profile tab: a header with avatar and user name sized to the screen width, above a two-page
 * ViewPager of liked items. Inflation caches the child views, sizes the header, wires its click
 * and registers a user-change listener; attach hands the view to the presenter, re-adds the
 * listener, rebuilds the pager and fills the header from ShareSDKUtil's authorization info; detach
 * removes the listener, drops the view and empties the pager. The authorizeInfo field, refreshed
 * on attach and on every user change, decides where a header tap leads.
 */
package com.obreto.buy.view;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obreto.buy.LoginActivity;
import com.obreto.buy.R;
import com.obreto.buy.SettingActivity;
import com.obreto.buy.adapter.ViewCtrlPagerAdapter;
import com.obreto.buy.config.Config;
import com.obreto.buy.ctrl.MainTab4Ctrl;
import com.obreto.buy.ctrl.MainTab4View1Ctrl;
import com.obreto.buy.ctrl.MainTab4View2Ctrl;
import com.obreto.buy.service.UserService;
import com.obreto.buy.util.ShareSDKUtil;
import com.obreto.buy.util.Utils;
import com.bumptech.glide.Glide;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainTab4 extends CoordinatorLayout {

    private static final Logger log = LoggerFactory.getLogger(MainTab4.class);
    /**
     * Fetched only outside edit mode, so attach and detach, which use it, are also skipped there.
     */
    private MainTab4Ctrl.Presenter presenter = null;
    private CircleImageView avatar;
    private TextView textView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private RelativeLayout relativeLayout;
    private ImageView baseimage;
    // 授权信息
    private Map<String, String> authorizeInfo;
    /** Refreshes the header on a user change while the view is attached. */
    private UserService.OnUserChange userChange;
    public MainTab4(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            if (presenter == null) {
                presenter = MainTab4Ctrl.getPresenter();
            }
            // The header container is the view with id recyclerview; its height is set below.
            relativeLayout = (RelativeLayout) findViewById(R.id.recyclerview);
            baseimage = (ImageView)findViewById(R.id.baseimage);
            avatar = (CircleImageView)findViewById(R.id.avatar);
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            textView = (TextView)findViewById(android.R.id.text1);
            viewPager = (ViewPager)findViewById(R.id.viewpager);
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            // 动态调整RelativeLayout的高度，使他高度是宽度的比例永远等于0.3466666 = 260/750
             int   height = screenWidth  * 260  / 750;
             // Integer math truncates: a 1080-pixel-wide screen gives 1080*260/750 = 374.4, so 374
             // pixels.
             ViewGroup.LayoutParams params =  relativeLayout.getLayoutParams();
             params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = height;
            relativeLayout.setLayoutParams(params);
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null map, whether before the first read or when ShareSDKUtil returns none,
                    // sends the tap to LoginActivity; any non-null map opens SettingActivity, even
                    // one without a user name.
                    if(authorizeInfo == null)
                    {
                        Context context = v.getContext();
                        Intent intent;
                        intent = new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                    }
                    else
                    {
                        Intent intent;
                        intent = new Intent(getContext(), SettingActivity.class);
                        getContext().startActivity(intent);
                    }

                }
            });
            Utils.applyFont(getContext(), textView );
             // A failed background load is only logged as a warning, so inflation continues.
             try {
                Glide.with(getContext()).load(R.drawable.my_info_background1).into(baseimage);
            } catch (Exception e) {
                log.warn(e.toString(), e);
            }
            // A new listener is added on every inflation and removed when the view is detached.
            // Its name and icon arguments are ignored, because updtUserInfo rereads the
            // authorization info. It posts to the UI thread because it changes views.
            UserService.addOnUserChange(userChange = new UserService.OnUserChange() {
                @Override
                public void onChange(final String uName, final String uIcon) {
                    Config.getContext().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updtUserInfo();
                        }
                    });
                }
            }, false);

        }


    }
    /**
     * 读取授权信息中的用户名称和头像，并显示
     */
    private void updtUserInfo(){
        // Rereads the map each time, so the click handler sees the same map the header was built
        // from.
        authorizeInfo = ShareSDKUtil.getAuthorizeInfo();
        if(authorizeInfo!=null){
            String userName = authorizeInfo.get("userName");
            if(userName!=null){
                textView.setText(userName);
                String userIcon = authorizeInfo.get("userIcon");
                // An empty or missing icon URL shows the default photo instead of a network load.
                if(userIcon!=null&&userIcon.length()>0){
                    Glide.with(getContext())
                            .load(userIcon)
                            .fallback(R.drawable.ig_profile_photo_default)
                            .into(avatar);
                }
                else{
                    Glide.with(getContext()).load(R.drawable.ig_profile_photo_default).into(avatar);
                }
                // Returning here skips the logged-out defaults below.
                return;
            }
        }
        // Reached when the map is null or has no userName entry: default photo and the placeholder
        // name.
        Glide.with(getContext()).load(R.drawable.ig_profile_photo_default).into(avatar);
        textView.setText("未登录");

    }
           /**
            * Builds a new two-page adapter each call; onAttachedToWindow calls it because detach
            * leaves an empty adapter behind.
            */
           private void setupViewPager(ViewPager view) {
            ViewCtrlPagerAdapter adapter = new ViewCtrlPagerAdapter();
            adapter.addPath(new MainTab4View1Ctrl(), "喜欢的单品");
            adapter.addPath(new MainTab4View2Ctrl(), "喜欢的空间");
            view.setAdapter(adapter);
            view.setCurrentItem(0);
      }


    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            presenter.takeView(this);
            // Re-adds the listener removed in onDetachedFromWindow, so a view detached and
            // attached again keeps receiving user changes.
            UserService.addOnUserChange(userChange, false);
            // The pager must have its adapter before setupWithViewPager so the tabs get the page
            // titles.
            setupViewPager(viewPager);
            //Tabs
            tabLayout.setupWithViewPager(viewPager);
            Utils.applyFont(getContext(), tabLayout);
             //获取用户信息
            authorizeInfo = ShareSDKUtil.getAuthorizeInfo();
            // Fills the header and sets authorizeInfo before any tap on the attached view.
            updtUserInfo();
        }
    }

    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            EventBus.getDefault().unregister(this);
            // Removed here and re-added on attach, so a detached header gets no user-change
            // refreshes.
            UserService.removeOnUserChange(userChange);
            presenter.dropView(this);
            // An empty adapter makes the pager tear down the pages of the adapter built on attach;
            // exceptions are ignored.
            try {
                viewPager.setAdapter(new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return 0;
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        return false;
                    }
                });
            } catch (Exception e) {
            }
        }
    }

}
