/*
 * Offers sign-in through Sina Weibo, QQ and WeChat, one button each, and every button runs a
 * listener built by login for its platform's name. ShareSDKUtil.authorize does the sign-in. A
 * failure shows the error's message in a toast. Success passes the returned user map to
 * UserService and then closes the screen.
 */
package com.obreto.buy;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.obreto.buy.service.UserService;
import com.obreto.buy.util.ShareSDKUtil;
import com.obreto.buy.util.Utils;

import java.util.Map;

/**
 * Signs in through one of the third-party platforms, then hands the user to UserService.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("登录");
        Utils.applyFont(this, findViewById(R.id.login_root));
        findViewById(R.id.login_weibo).setOnClickListener(login(SinaWeibo.NAME));
        findViewById(R.id.login_qq).setOnClickListener(login(QQ.NAME));
        findViewById(R.id.login_wechat).setOnClickListener(login(Wechat.NAME));
    }

    /**
     * Builds a listener bound to one platform name, so the three buttons share one code path.
     */
    private View.OnClickListener login(final String platform) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareSDKUtil.authorize(platform, new ShareSDKUtil.AuthorizeListener() {
                    @Override
                    public void onFailure(boolean isLogin, final Exception error) {
                        // The toast is posted to the UI thread rather than shown from the callback
                        // directly.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Map<String, String> userInfo) {
                        // The user map is handed to UserService before the screen closes.
                        UserService.updtUserInfo(userInfo);
                        finish();
                    }
                });
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without signing in.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
