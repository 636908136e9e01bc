/*
 * Drives the sign-up screen of the first 专场 row against the shared ShopServer, covering code
 * requests, code checks, submission, server refusals, a network failure and local input checks.
 * The @Before walks from MainActivity through the detail screen into BaoMingActivity by building
 * each activity from the intent its predecessor started. Only after that does it add an OkHttp
 * interceptor that counts requests to the URL in the buy.baoming.url system property. @After
 * removes that interceptor from the shared client again. Each test reads those counts through
 * posts[0].
 */
package com.obreto.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obreto.buy.view.MainTab1View2;
import com.squareup.okhttp.Interceptor;
import com.ya.utils.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class BaoMingTest {
    /**
     * One fixed number, used both to request codes and to read back the code ShopServer issued for
     * it.
     */
    private static final String PHONE = "13800001234";
    private BaoMingActivity baoMing;
    /**
     * A one-element array lets the interceptor lambda increment it; JUnit builds a new instance
     * per test, so each test starts at zero.
     */
    private final int[] posts = {0};
    /**
     * The property is read on every request and compared as a full URL string, so while a test
     * points the property elsewhere, requests to the old URL stop counting.
     */
    private final Interceptor counter = chain -> {
        if (chain.request().urlString().equals(System.getProperty("buy.baoming.url"))) {
            posts[0]++;
        }
        return chain.proceed(chain.request());
    };

    /** From 专场's first row, the special, to its 报名 button. */
    @Before
    public void openTheSignUpOfTheSpecial() {
        MainActivity main = App.start().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        App.settle(10);
        // The first row of the second pager page is the special whose detail offers 报名.
        App.find(pager, MainTab1View2.class).getChildAt(0).performClick();
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
                App.started(main, ProductDetailActivity.class)).setup().get();
        App.settle(10);
        // For this row the bottom bar is shown, the love button hidden and the link button
        // labelled 报名.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnBar).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.loveBtn).getVisibility());
        assertEquals("报名", ((TextView) detail.findViewById(R.id.golinkBtnTxt)).getText().toString());
        detail.findViewById(R.id.golinkBtn).performClick();
        Intent intent = App.started(detail, BaoMingActivity.class);
        assertEquals("301", intent.getStringExtra(BaoMingActivity.EXTRA_ID));
        baoMing = Robolectric.buildActivity(BaoMingActivity.class, intent).setup().get();
        // Added after setup, so requests made while BaoMingActivity starts are not counted.
        HttpUtils.httpClient().interceptors().add(counter);
    }

    @After
    public void stopCounting() {
        // The client is shared by every test, so a left-over interceptor would keep counting into
        // a later test's array.
        HttpUtils.httpClient().interceptors().remove(counter);
    }

    private EditText edit(int id) {
        return baoMing.findViewById(id);
    }

    private Button getCode() {
        return baoMing.findViewById(R.id.buttonGetCode);
    }

    @Test
    public void theRightCodePassesAndSubmittingShowsTheOkViewThenCloses() {
        assertEquals("报名:夏日家居团购节", ((TextView) baoMing.findViewById(R.id.title)).getText().toString());
        edit(R.id.nameEdit).setText("张三");
        edit(R.id.telEdit).setText(PHONE);
        getCode().performClick();
        App.settle(12);
        // After the settle, the code button shows the countdown and exactly one request reached
        // the sign-up URL.
        assertEquals("59秒", getCode().getText().toString());
        assertEquals(1, posts[0]);
        // Typing the code the server issued is enough to verify it: no button is pressed before
        // the button texts and states change.
        edit(R.id.codeEdit).setText(ShopServer.shared().lastSmsCode(PHONE));
        assertEquals("验证通过", getCode().getText().toString());
        assertFalse(getCode().isEnabled());
        assertTrue(baoMing.findViewById(R.id.button).isSelected());

        edit(R.id.addrEdit).setText("上海");
        baoMing.findViewById(R.id.button).performClick();
        App.settle(5);
        assertEquals(View.VISIBLE, baoMing.findViewById(R.id.baoming_ok).getVisibility());
        baoMing.findViewById(R.id.baoming_root).performClick();
        assertTrue(baoMing.isFinishing());
    }

    @Test
    public void theServerRefusesACodeSentToAnotherPhone() {
        edit(R.id.telEdit).setText(PHONE);
        getCode().performClick();
        App.settle(5);
        // Idling the main looper past the countdown makes the code button available again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        assertEquals("重新获取验证码", getCode().getText().toString());
        edit(R.id.telEdit).setText("13900005678");
        getCode().performClick();
        App.settle(5);
        edit(R.id.codeEdit).setText(ShopServer.shared().lastSmsCode("13900005678"));
        assertEquals("验证通过", getCode().getText().toString());

        // The code verified for another phone, so the local check passes but the server rejects
        // the submission with a toast.
        edit(R.id.telEdit).setText(PHONE);
        baoMing.findViewById(R.id.button).performClick();
        App.settle(5);
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, baoMing.findViewById(R.id.baoming_ok).getVisibility());
    }

    @Test
    public void gettingACodeNeedsAPhoneAndShowsTheServersRefusalOrANetworkError() {
        // An empty phone is refused locally, before any request is made.
        getCode().performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        assertEquals(0, posts[0]);

        // A malformed number does reach the server; its refusal text is shown and the button is
        // reset.
        edit(R.id.telEdit).setText("123");
        getCode().performClick();
        App.settle(5);
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        assertEquals("重新获取验证码", getCode().getText().toString());

        String url = System.getProperty("buy.baoming.url");
        // Port 1 on loopback is expected to refuse the connection; the finally restores the
        // property so the counter and later tests see the real URL.
        System.setProperty("buy.baoming.url", "http://127.0.0.1:1/app/apiSvc/AjaxActionSvc");
        try {
            edit(R.id.telEdit).setText(PHONE);
            getCode().performClick();
            App.await(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("重新获取验证码", getCode().getText().toString());
        } finally {
            System.setProperty("buy.baoming.url", url);
        }
    }

    @Test
    public void submittingWithoutAPhoneOrWithAWrongCodeSendsNothing() {
        // Both refusals are local: even after settling, nothing was posted and the success view
        // stays hidden.
        baoMing.findViewById(R.id.button).performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        edit(R.id.telEdit).setText(PHONE);
        edit(R.id.codeEdit).setText("12");
        baoMing.findViewById(R.id.button).performClick();
        assertEquals("请输入手机正确的短信验证码", ShadowToast.getTextOfLatestToast());
        App.settle(5);
        assertEquals(0, posts[0]);
        assertEquals(View.GONE, baoMing.findViewById(R.id.baoming_ok).getVisibility());
    }
}
