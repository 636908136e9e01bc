/*
 * Runs the detail, statistics and comment services over HTTP after App.fetchManifest has set up
 * Config. Each test starts an asynchronous call, stores the callback's value in an array, and
 * blocks in App.await until that value appears. The shared result slot is reset to null before
 * each call so that await cannot pick up an older answer. The comment test also signs a user in
 * through UserService and adds an interceptor to the shared client, which it removes in a finally
 * block.
 */
package com.obreto.buy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obreto.buy.App;
import com.obreto.buy.config.Config;
import com.obreto.buy.model.Comment;
import com.obreto.buy.model.Detail;
import com.obreto.buy.model.EDetailType;
import com.obreto.buy.model.Item;
import com.squareup.okhttp.Interceptor;
import com.ya.utils.HttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActionServiceTest {
    /**
     * Holds the Boolean passed to an asynchronous callback; null means no answer has arrived yet.
     */
    private final Boolean[] result = {null};

    @Before
    public void pointAtTheStandIn() {
        // Runs before each test so that Config holds the manifest's URLs before any service builds
        // a request.
        App.fetchManifest();
    }

    @Test
    public void aDetailReadsContentsRollImagesAndRelatedItemsFromTheirPositions() {
        final Detail[] loaded = {null};
        DetailService.loadDetail(Config.getProductDetailUrl("pd.101"), new DetailService.DetailCallback() {
            @Override
            public void onOk(Detail detail) {
                loaded[0] = detail;
            }

            @Override
            public void onErr(String msg, Exception e) {
                throw new AssertionError(msg, e);
            }
        });
        // loadDetail answers asynchronously: onOk stores the detail, and onErr fails the test
        // instead of leaving await to spin.
        App.await(() -> loaded[0] != null);
        Detail detail = loaded[0];
        assertEquals(5, detail.getContents().size());
        assertEquals(EDetailType.TITLE1, detail.getContents().get(0).getType());
        // Roll image paths are expected as full URLs, resolved the same way Config.getImageUrl
        // resolves them.
        assertEquals(Arrays.asList(Config.getImageUrl("img/p101_1.png"), Config.getImageUrl("img/p101_2.png"),
                Config.getImageUrl("img/p101_3.png")), detail.getRollImages());
        assertEquals("pd.107", detail.getProducts().get(0).getDetailKey());
        // Related products carry no contents of their own, and the loaded detail itself has no
        // key.
        assertNull(detail.getProducts().get(0).getContents());
        assertNull(detail.getDetailKey());
        // A missing link text is expected as an empty string, not null.
        assertEquals("", detail.getLinkText());
        assertTrue(detail.getLink3DUrl().endsWith("/3d/101"));
        assertFalse(detail.isBaoMing());
        assertEquals("三人位 · 可拆洗棉麻", detail.getSubTitle());
    }

    /**
     * Runs ActionService.statistics on the items and waits for its Boolean. Because it asserts
     * true, a failed call fails the test that called it.
     */
    private void statistics(Item... items) {
        result[0] = null;
        ActionService.statistics(Arrays.asList(items), ok -> result[0] = ok);
        App.await(() -> result[0] != null);
        assertTrue(result[0]);
    }

    @Test
    public void statisticsGoByTheIdAfterTheFirstDotAndSkipSpecials() {
        // The share is recorded asynchronously, so the await below keeps re-reading statistics
        // until a share for id 104 shows up.
        ActionService.shareProduct("pd.104");
        final Item product = new Item(0, "pd.104");
        App.await(() -> {
            statistics(product);
            return product.getShare() > 0;
        });
        // Counts are matched on the part after the first dot, so the dotless key "104" gets the
        // product's counts. A space item (type 1) with the same key stays at zero, and a special
        // item (type 2) is skipped, so its share stays 5.
        Item bareKey = new Item(0, "104");
        Item space = new Item(1, "pd.104");
        Item special = new Item(2, "ss.301");
        special.setShare(5);
        statistics(bareKey, space, special);
        assertEquals(product.getStatistics(), bareKey.getStatistics());
        assertEquals("0,0,0,0", space.getStatistics());
        assertEquals(5, special.getShare());

        Item first = new Item(0, "pd.104");
        Item second = new Item(0, "xy.104");
        // When two product items in one call share the id 104, only the second one receives the
        // counts and the first stays at zero.
        statistics(first, second);
        assertEquals("0,0,0,0", first.getStatistics());
        assertEquals(product.getStatistics(), second.getStatistics());

        result[0] = null;
        // This single-item overload is expected to call back with false before returning. That is
        // why the result is read straight away, without an await.
        ActionService.statistics(special, ok -> result[0] = ok);
        assertFalse(result[0]);
    }

    @Test
    public void commentsAreReadFromTheirPositionsAndAppended() {
        Map<String, String> user = new HashMap<>();
        // Signs a user in. The once-only listener shows that sign-in has finished before the
        // comment is posted.
        user.put("type", "T3");
        user.put("userId", "comments-1");
        user.put("userName", "评论者");
        user.put("userIcon", "");
        final int[] changes = {0};
        UserService.OnUserChange listener = (name, icon) -> changes[0]++;
        UserService.addOnUserChange(listener, true);
        UserService.updtUserInfo(user);
        App.await(() -> changes[0] == 1);
        final long before = System.currentTimeMillis();
        // The time before is taken before posting, and the check below allows a second of clock
        // difference.
        UserService.commentProduct("pd.103", "挺好", json -> result[0] = json != null);
        App.await(() -> result[0] != null);

        List<Comment> comments = new ArrayList<>();
        result[0] = null;
        ActionService.getCommentProduct("pd.103", comments, ok -> result[0] = ok);
        App.await(() -> result[0] != null);
        // The newest comment is expected first in the list.
        Comment newest = comments.get(0);
        assertEquals("评论者", newest.getName());
        assertEquals("挺好", newest.getText());
        assertTrue(newest.getTime().getTime() >= before - 1000);
        int count = comments.size();

        result[0] = null;
        // A second fetch appends to the list instead of replacing it, so its size doubles.
        ActionService.getCommentProduct("pd.103", comments, ok -> result[0] = ok);
        App.await(() -> result[0] != null);
        assertEquals(2 * count, comments.size());
        // Signs out so that later tests do not start signed in.
        UserService.updtUserInfo(null);

        // A truncated JSON body for getCommentProduct must make the callback report false. The
        // interceptor is removed in finally so it cannot answer requests in later tests.
        Interceptor answer = App.answer("", "getCommentProduct", "{\"data\":[");
        try {
            result[0] = null;
            ActionService.getCommentProduct("pd.103", comments, ok -> result[0] = ok);
            App.await(() -> result[0] != null);
            assertFalse(result[0]);
        } finally {
            HttpUtils.httpClient().interceptors().remove(answer);
        }
    }
}
