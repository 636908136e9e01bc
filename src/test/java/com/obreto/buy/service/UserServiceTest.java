/*
 * Checks UserService collections, user-change listeners, sign-in and sign-out, and ShareSDKUtil
 * authorization. Each test starts signed out, with ShareSDK initialized and the manifest fetched.
 * UserService listeners are static, so a test that adds a permanent listener removes it at the
 * end.
 */
package com.obreto.buy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.obreto.buy.App;
import com.obreto.buy.model.Item;
import com.obreto.buy.util.ShareSDKUtil;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {
    /**
     * Counts calls to counter during a single test.
     */
    private final int[] changes = {0};
    private final UserService.OnUserChange counter = (name, icon) -> changes[0]++;

    @Before
    public void signedOutAgainstTheStandIn() {
        ShareSDKUtil.init(RuntimeEnvironment.getApplication());
        // Signing out first clears the collections and user state left by other tests.
        UserService.updtUserInfo(null);
        App.fetchManifest();
    }

    @Test
    public void collectionsMatchKeysOnThePartAfterTheFirstDot() {
        // collectProduct stores the product set just before it.
        UserService.setCurentProduct(new Item(0, "pd.101"));
        UserService.collectProduct();
        assertTrue(UserService.isProductCollected("pd.101"));
        // Keys match on the whole part after the first dot: "xx.101" matches, "pd.1011" does not.
        // Spaces are kept in a separate list.
        assertTrue(UserService.isProductCollected("xx.101"));
        assertFalse(UserService.isProductCollected("pd.1011"));
        assertFalse(UserService.isSpaceCollected("sp.101"));
        // Uncollecting matches the same way, so "yy.101" removes the collected "pd.101".
        UserService.uncollectProduct("yy.101");
        assertFalse(UserService.isProductCollected("pd.101"));

        // A null key can also be collected and removed, which leaves the space list empty.
        UserService.setCurentSpace(new Item(1, null));
        UserService.collectSpace();
        assertTrue(UserService.isSpaceCollected(null));
        UserService.uncollectSpace(null);
        assertFalse(UserService.isSpaceCollected(null));
        assertTrue(UserService.getSpaceList().isEmpty());
    }

    @Test
    public void onceOnlyListenersHearOneChange() {
        // The once-only listener is dropped after its first change, so the second sign-out does
        // not count.
        UserService.addOnUserChange(counter, true);
        UserService.updtUserInfo(null);
        UserService.updtUserInfo(null);
        assertEquals(1, changes[0]);
    }

    @Test
    public void theSameUserWithASessionIsNotSignedInAgainAndLogoutClearsAll() {
        UserService.addOnUserChange(counter, false);
        final Thread[] heardOn = {null};
        // Records the thread the once-only listener runs on.
        UserService.addOnUserChange((name, icon) -> heardOn[0] = Thread.currentThread(), true);
        UserService.updtUserInfo(App.user("rules-1"));
        App.await(() -> changes[0] == 1);
        // Listeners are expected to run on the main looper's thread.
        assertEquals(Looper.getMainLooper().getThread(), heardOn[0]);
        UserService.setCurentSpace(new Item(1, "sp.202"));
        UserService.collectSpace();
        App.settle(2);
        // After the collect request settles, no log line may contain the user id or a session id.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("rules-1") || log.msg.contains("\"sid\":\"")));

        // The same user again, already holding a session, must not be signed in again. No listener
        // fires, and the collection stays.
        UserService.updtUserInfo(App.user("rules-1"));
        App.settle(5);
        assertEquals(1, changes[0]);
        assertTrue(UserService.isSpaceCollected("sp.202"));

        // A different user signs in, and the previous user's collections are gone.
        UserService.updtUserInfo(App.user("rules-2"));
        App.await(() -> changes[0] == 2);
        assertFalse(UserService.isSpaceCollected("sp.202"));
        UserService.setCurentSpace(new Item(1, "sp.202"));
        UserService.collectSpace();

        // Signing out calls the listeners before returning (the count is 3 with no await) and
        // clears the space list.
        UserService.updtUserInfo(null);
        assertEquals(3, changes[0]);
        assertTrue(UserService.getSpaceList().isEmpty());
        assertFalse(UserService.isSpaceCollected("sp.202"));
        // Removed so that this test's counter stops counting user changes in later tests.
        UserService.removeOnUserChange(counter);
    }

    @Test
    public void authorizeInfoNamesTheSignedInPlatformsLoginType() {
        // Nothing is authorized after the sign-out done in @Before.
        assertNull(ShareSDKUtil.getAuthorizeInfo());
        assertFalse(ShareSDKUtil.isLogined());
        final Map<String, String>[] info = new Map[1];
        ShareSDKUtil.AuthorizeListener listener = new ShareSDKUtil.AuthorizeListener() {
            @Override
            public void onFailure(boolean isLogin, Exception error) {
                throw new AssertionError(error);
            }

            @Override
            public void onSuccess(Map<String, String> userInfo) {
                info[0] = userInfo;
            }
        };
        // Authorizing WeChat is expected to call onSuccess before returning, with login type "T3".
        // getAuthorizeInfo then returns the same map.
        ShareSDKUtil.authorize(Wechat.NAME, listener);
        assertEquals("T3", info[0].get("type"));
        assertEquals("Wechat-local", info[0].get("userId"));
        assertEquals(info[0], ShareSDKUtil.getAuthorizeInfo());

        // Logs out before switching platform. Sina Weibo gives type "T1", and the final logout
        // clears the info.
        ShareSDKUtil.logout();
        ShareSDKUtil.authorize(SinaWeibo.NAME, listener);
        assertEquals("T1", ShareSDKUtil.getAuthorizeInfo().get("type"));
        ShareSDKUtil.logout();
        assertNull(ShareSDKUtil.getAuthorizeInfo());
    }
}
