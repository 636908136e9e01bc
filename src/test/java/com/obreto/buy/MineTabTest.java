/*
 * Exercises the fourth tab of MainActivity across signing in, signing out and changes to the
 * user's liked products and spaces. Setup clicks the fourth bottom-bar child and keeps the
 * MainTab4 found in the container. Helpers open the login screen from the header list and sign in
 * through one login button. Login, settings and about screens are built by hand from the intent
 * the previous activity started, because Robolectric records a started activity without launching
 * it. Sign-in state lives in UserService and ShareSDKUtil, so tests sign out and in again to make
 * the lists reload.
 */
package com.obreto.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obreto.buy.adapter.MyProductRecyclerViewAdapter;
import com.obreto.buy.model.Item;
import com.obreto.buy.service.UserService;
import com.obreto.buy.util.ShareSDKUtil;
import com.obreto.buy.view.MainTab4;
import com.obreto.buy.view.MainTab4View1;
import com.obreto.buy.view.MainTab4View2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MineTabTest {
    private MainActivity activity;
    private MainTab4 tab;

    @Before
    public void openTheMineTab() {
        activity = App.start().get();
        ((ViewGroup) activity.findViewById(R.id.tabmain_indicator_botton)).getChildAt(3).performClick();
        // The tab is looked up only after settling, so the field holds the instance that is now in
        // the container.
        App.settle(10);
        tab = App.find(activity.findViewById(R.id.container), MainTab4.class);
    }

    private String headerName() {
        return ((TextView) tab.findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * Clicks the header list, then builds the LoginActivity from the intent that click recorded
     * and returns it so tests can press its buttons.
     */
    private LoginActivity openLogin() {
        tab.findViewById(R.id.recyclerview).performClick();
        return Robolectric.buildActivity(LoginActivity.class, App.started(activity, LoginActivity.class)).setup().get();
    }

    @Test
    public void signedOutTheHeaderAndBothLikedListsAreEmptyAndTheHeaderOpensLogin() {
        assertEquals("未登录", headerName());
        assertNotNull(((ImageView) tab.findViewById(R.id.avatar)).getDrawable());
        assertEquals(Arrays.asList("暂无内容"), App.texts(App.find(tab, MainTab4View1.class)));
        RecyclerView spaces = App.find(tab, MainTab4View2.class);
        // While signed out the spaces list still has one row, and that row is the empty-state
        // text, not an item.
        assertEquals(1, spaces.getAdapter().getItemCount());
        assertEquals("暂无内容", ((TextView) spaces.getChildAt(0).findViewById(R.id.textView)).getText().toString());

        LoginActivity login = openLogin();
        assertEquals(Arrays.asList("登录", "微博登录", "QQ登录", "微信登录"), App.texts(login.findViewById(R.id.login_root)));
    }

    @Test
    public void signingInClosesLoginAndTheHeaderShowsTheUser() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.login_qq).performClick();
        App.settle(10);
        assertTrue(login.isFinishing());
        assertEquals("QQ用户", headerName());

        // Keeps the tab that showed the sign-in. After switching to tab 0 and signing out, this
        // detached tab still shows the user's name, so the later sign-out does not reach it.
        MainTab4 left = tab;
        ((ViewGroup) activity.findViewById(R.id.tabmain_indicator_botton)).getChildAt(0).performClick();
        App.settle(5);
        ShareSDKUtil.logout();
        App.settle(2);
        assertEquals("QQ用户", ((TextView) left.findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void theProductListSurvivesTwoNonEmptyChangesThenAnEmptyOneAndADrag() {
        // Both users collect the same product. The user then changes from a to b (two non-empty
        // changes) and finally to null. The product list must come through each change and a
        // scroll afterwards.
        Map<String, String> a = App.user("mine-a");
        Map<String, String> b = App.user("mine-b");
        for (Map<String, String> u : Arrays.asList(a, b)) {
            UserService.updtUserInfo(u);
            App.settle(5);
            UserService.setCurentProduct(new Item(0, "pd.106"));
            UserService.collectProduct();
            App.settle(3);
        }
        UserService.updtUserInfo(a);
        App.settle(5);
        UserService.updtUserInfo(b);
        App.settle(5);
        RecyclerView products = App.find(tab, MainTab4View1.class);
        assertTrue(products.getLayoutManager() instanceof StaggeredGridLayoutManager);
        // A null user empties the list. The small scroll forces another layout pass, and the
        // single empty-state row must still be there after it.
        UserService.updtUserInfo(null);
        App.settle(2);
        products.smoothScrollBy(0, 10);
        App.settle(2);
        assertEquals(Arrays.asList("暂无内容"), App.texts(products));
    }

    @Test
    public void aFailedSignInShowsAToastAndStays() throws Exception {
        LoginActivity login = openLogin();
        // Points the AuthorizeAdapter meta-data at a class name the test does not provide, so the
        // sign-in fails. The finally block puts the working adapter name back.
        ApplicationInfo app = shadowOf(login.getPackageManager()).getInternalMutablePackageInfo(login.getPackageName()).applicationInfo;
        app.metaData.putString("AuthorizeAdapter", "com.obreto.buy.NoSuchAdapter");
        try {
            login.findViewById(R.id.login_weibo).performClick();
            App.settle(2);
            assertEquals("第三方平台SinaWeibo认证异常", ShadowToast.getTextOfLatestToast());
            // A failed sign-in shows the error toast and leaves the login screen open.
            assertFalse(login.isFinishing());
        } finally {
            app.metaData.putString("AuthorizeAdapter", "com.obreto.buy.util.ShareSDKAdapter");
        }
    }

    private void signIn() {
        openLogin().findViewById(R.id.login_qq).performClick();
        App.settle(10);
    }

    /**
     * Maps items to their titles so lists can be compared by text.
     */
    private static List<String> titles(List<Item> items) {
        List<String> out = new ArrayList<>();
        for (Item it : items) {
            out.add(it.getTitle());
        }
        return out;
    }

    @Test
    public void signedInTheLikedListsShowTheServersItemsAndDeleteUncollects() {
        // Collects one product and one space, then signs out and in again, so the lists under test
        // are the ones loaded on sign-in rather than left over from the first session.
        signIn();
        UserService.setCurentProduct(new Item(0, "pd.106"));
        UserService.collectProduct();
        UserService.setCurentSpace(new Item(1, "sp.205"));
        UserService.collectSpace();
        App.settle(5);
        ShareSDKUtil.logout();
        signIn();

        RecyclerView products = App.find(tab, MainTab4View1.class);
        MyProductRecyclerViewAdapter adapter = (MyProductRecyclerViewAdapter) products.getAdapter();
        assertTrue(titles(adapter.getItems()).contains("日式折叠沙发床"));
        assertTrue(products.getLayoutManager() instanceof StaggeredGridLayoutManager);
        RecyclerView spaces = App.find(tab, MainTab4View2.class);
        assertTrue(titles(UserService.getSpaceList()).contains("田园风阳台"));
        assertEquals(UserService.getSpaceList().size(), spaces.getAdapter().getItemCount());

        // The row is scrolled into view first, because findViewHolderForAdapterPosition returns a
        // holder only for a row that is laid out.
        int row = titles(adapter.getItems()).indexOf("日式折叠沙发床");
        products.scrollToPosition(row);
        App.settle(2);
        products.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // The long click opens a dialog whose first entry deletes the item. Clicking that entry
        // uncollects the product and removes it from the adapter.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("删除", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        App.settle(5);
        assertFalse(titles(adapter.getItems()).contains("日式折叠沙发床"));

        // Signing out and in again reloads both lists. The deleted product stays gone and the
        // space is untouched, so the delete reached the server.
        ShareSDKUtil.logout();
        signIn();
        assertFalse(titles(UserService.getProductList()).contains("日式折叠沙发床"));
        assertTrue(titles(UserService.getSpaceList()).contains("田园风阳台"));
    }

    @Test
    public void signedInTheHeaderOpensSettingsWhoseAboutAndLogoutWork() {
        signIn();
        tab.findViewById(R.id.recyclerview).performClick();
        // Once signed in, the same header click starts SettingActivity instead of login.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                App.started(activity, SettingActivity.class)).setup().get();
        App.settle(5);
        assertEquals("QQ用户", ((TextView) settings.findViewById(android.R.id.text1)).getText().toString());
        assertNotNull(((ImageView) settings.findViewById(R.id.avatar)).getDrawable());

        settings.findViewById(R.id.setting_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                App.started(settings, AboutActivity.class)).setup().get();
        assertEquals("关于我们", about.getSupportActionBar().getTitle());
        // The home menu item finishes the about screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());

        // Logout finishes settings, clears the sign-in flag and both lists, and resets this tab's
        // header to the signed-out label.
        settings.findViewById(R.id.logout).performClick();
        App.settle(5);
        assertTrue(settings.isFinishing());
        assertFalse(ShareSDKUtil.isLogined());
        assertTrue(UserService.getProductList().isEmpty() && UserService.getSpaceList().isEmpty());
        assertEquals("未登录", headerName());
    }

    @Test
    public void ensureLoginedOpensLoginAndRunsTheJobOnceSignedIn() {
        // A one-element array lets the anonymous Runnable count its runs, because it can only
        // capture effectively final locals.
        final int[] runs = {0};
        UserService.doEnsureLogined(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                App.started(activity, LoginActivity.class)).setup().get();
        // The job does not run while login is still open, and runs exactly once after the sign-in
        // completes.
        assertEquals(0, runs[0]);
        login.findViewById(R.id.login_wechat).performClick();
        App.settle(10);
        assertEquals(1, runs[0]);
    }
}
