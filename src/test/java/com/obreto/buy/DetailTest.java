/*
 * Exercises the detail screen for a product (pd.101, first slide of 精选's roll) and a space
 * (sp.201, first item of tab 3) against the shared ShopServer. Each test reaches the detail
 * through the intent its opener started, then drives the price row, content rows, related
 * products, the comment list, collecting, the buy and 3D links, the web screen and sharing.
 * Actions that need a user are completed by signing in through LoginActivity's QQ button.
 * Server-side effects are checked by fetching an item's statistics through ActionService and
 * comparing them with what the screen shows.
 */
package com.obreto.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obreto.buy.adapter.DetailInfoAdapter;
import com.obreto.buy.model.Item;
import com.obreto.buy.service.ActionService;
import com.obreto.buy.service.UserService;
import com.obreto.buy.view.MainTab1View1;
import com.obreto.buy.view.MainTab3;
import com.obreto.buy.view.MainTab4View1;
import com.obreto.buy.view.PullToZoomRecyclerView;
import com.jude.rollviewpager.RollPagerView;
import com.squareup.okhttp.Interceptor;
import com.ya.utils.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    /**
     * Kept so sign-in and tab switches can be driven from the main screen after a detail is open.
     */
    private MainActivity main;
    /**
     * Replaced on every open, so after a related product is tapped it refers to the new detail.
     */
    private ProductDetailActivity detail;

    /** Opens the first slide of 精选's roll row: the product pd.101. */
    private void openFirstSlide() {
        main = App.start().get();
        // The roll pager is child 0 of the 精选 list; its inner ViewPager's first page is the slide
        // that gets tapped.
        RollPagerView roll = (RollPagerView) App.find(main.findViewById(R.id.viewpager), MainTab1View1.class).getChildAt(0);
        App.find(roll, ViewPager.class).getChildAt(0).performClick();
        open(App.started(main, ProductDetailActivity.class));
    }

    /** Opens the first space of tab 3: sp.201. */
    private void openFirstSpace() {
        main = App.start().get();
        ((ViewGroup) main.findViewById(R.id.tabmain_indicator_botton)).getChildAt(2).performClick();
        App.settle(10);
        // The first row of tab 3's list is the space sp.201.
        App.find(App.find(main.findViewById(R.id.container), MainTab3.class), RecyclerView.class).getChildAt(0).performClick();
        open(App.started(main, ProductDetailActivity.class));
    }

    private void open(Intent intent) {
        // A fresh activity is built from each intent, and the settle lets its content load before
        // assertions.
        detail = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        App.settle(10);
    }

    private PullToZoomRecyclerView zoom() {
        return detail.findViewById(R.id.recyclerview);
    }

    private RecyclerView list() {
        // Rows live in the inner RecyclerView that the pull-to-zoom view wraps, not in the outer
        // view.
        return zoom().getPullRootView();
    }

    /** The holder of an adapter position, scrolled into view (again while loading images move the rows). */
    private DetailInfoAdapter.ViewHolder row(int position) {
        // Scrolling and settling are repeated until the holder exists, so the holder fetched
        // afterwards is bound.
        App.await(() -> {
            list().scrollToPosition(position);
            App.settle(1);
            return list().findViewHolderForAdapterPosition(position) != null;
        });
        return (DetailInfoAdapter.ViewHolder) list().findViewHolderForAdapterPosition(position);
    }

    private List<Integer> viewTypes() {
        List<Integer> types = new ArrayList<>();
        // Position 0 is skipped, so index 0 of the result describes adapter position 1; the values
        // compared against are layout resource ids.
        for (int i = 1; i < list().getAdapter().getItemCount(); i++) {
            types.add(list().getAdapter().getItemViewType(i));
        }
        return types;
    }

    private static Item stats(int type, String key) {
        // The flag is set whatever ok is, so this waits for the reply rather than for success; the
        // returned Item carries the server's counts.
        final Item item = new Item(type, key);
        final boolean[] done = {false};
        ActionService.statistics(item, ok -> done[0] = true);
        App.await(() -> done[0]);
        return item;
    }

    private static int drawableRes(ImageView view) {
        // Icons are compared by the resource they were inflated from, because drawables have no
        // useful equality.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void signInOnRequest() {
        // The login screen is built from the intent App.started finds for main; the QQ button
        // signs in, and settling lets the held action continue.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, App.started(main, LoginActivity.class)).setup().get();
        login.findViewById(R.id.login_qq).performClick();
        App.settle(10);
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void aProductShowsItsRollImagesPriceRowContentsAndRelatedProducts() {
        openFirstSlide();
        assertEquals("北欧布艺沙发", text(R.id.title));
        // This product's header is the roll of three images, with no zoom view and zooming turned
        // off.
        assertTrue(zoom().getHeaderView() instanceof RollPagerView);
        assertNull(zoom().getZoomView());
        assertFalse(zoom().isPullToZoomEnabled());
        assertEquals(3, App.find(zoom().getHeaderView(), ViewPager.class).getAdapter().getCount());

        DetailInfoAdapter.ViewHolder price = row(1);
        assertEquals("¥3299.00", price.mTextPrice.getText().toString());
        assertEquals("北欧布艺沙发", price.mTextView.getText().toString());
        assertEquals("三人位 · 可拆洗棉麻", price.mTextView2.getText().toString());
        // The shown count is the server's collection count, not a fixed value.
        assertEquals(String.valueOf(stats(0, "pd.101").getCollection()), price.mTextView3.getText().toString());
        assertEquals(R.drawable.love_, drawableRes(price.mImageView2));

        // Index i is position i+1, so position 3 is the first text row, position 6 the second text
        // row and positions 7 to 9 the three related products.
        assertEquals(Arrays.asList(R.layout.detail_price_item, R.layout.detail_content_title1, R.layout.detail_content_text,
                R.layout.detail_content_image, R.layout.detail_content_title2, R.layout.detail_content_text,
                R.layout.category_list_item, R.layout.category_list_item, R.layout.category_list_item,
                R.layout.detail_comment_title), viewTypes());
        assertEquals("进口棉麻面料，亲肤透气。\n实木框架，坐感稳固。", row(3).mTextView.getText().toString());
        assertEquals("实木圆形茶几", row(7).mTextView.getText().toString());
        GridLayoutManager grid = (GridLayoutManager) list().getLayoutManager();
        // Related products take one span each, two to a line, while a text row spans the full
        // width.
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(7));
        assertEquals(2, grid.getSpanSizeLookup().getSpanSize(6));

        // A related product opens a second detail whose header is a zoomable image and whose link
        // reads 去天猫购买.
        row(7).itemView.performClick();
        open(App.started(detail, ProductDetailActivity.class));
        assertEquals("实木圆形茶几", text(R.id.title));
        assertTrue(zoom().getZoomView() instanceof ImageView);
        assertTrue(zoom().isPullToZoomEnabled());
        assertEquals("去天猫购买", text(R.id.golinkBtnTxt));
    }

    @Test
    public void theCommentRowOpensTheCommentsAndSendingPostsAndReloads() {
        openFirstSlide();
        // The comment title is always the last row until comments are loaded below it.
        int title = list().getAdapter().getItemCount() - 1;
        row(title).itemView.performClick();
        App.settle(5);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.commentsBar).getVisibility());
        // Opening the comments shows the input bar and turns the title's arrow down.
        assertEquals(R.drawable.ic_arrow_down2, drawableRes(row(title).mImageView));

        EditText box = detail.findViewById(R.id.edit_comment_content);
        box.setText("坐着很舒服");
        detail.findViewById(R.id.send_comment).performClick();
        // Sending while signed out asks for login; after signing in, the comment is posted and the
        // list reloads.
        signInOnRequest();
        App.await(() -> list().getAdapter().getItemCount() > title + 1);
        // Every row after the title is a comment, and the title shows that count as 评论(n).
        int comments = list().getAdapter().getItemCount() - title - 1;
        assertEquals("评论(" + comments + ")", row(title).mTextView.getText().toString());
        DetailInfoAdapter.ViewHolder newest = row(title + 1);
        assertEquals("坐着很舒服", newest.mTextView2.getText().toString());
        assertEquals("QQ用户", newest.mTextView.getText().toString());
        assertEquals("", box.getText().toString());

        newest.itemView.performClick();
        // Tapping a comment prefills the box with a reply prefix naming its author.
        assertEquals("回复QQ用户: ", box.getText().toString());
        // Sending only the prefix, or only spaces, must add nothing; the unchanged count is
        // checked after the settle.
        detail.findViewById(R.id.send_comment).performClick();
        box.setText("   ");
        detail.findViewById(R.id.send_comment).performClick();
        App.settle(10);
        assertEquals(comments, list().getAdapter().getItemCount() - title - 1);
        // A prefixed reply and then a plain comment each add one row, and the newest comment
        // appears first, right under the title.
        box.setText("回复QQ用户: 同感");
        detail.findViewById(R.id.send_comment).performClick();
        App.await(() -> list().getAdapter().getItemCount() == title + comments + 2);
        box.setText("好");
        detail.findViewById(R.id.send_comment).performClick();
        App.await(() -> list().getAdapter().getItemCount() == title + comments + 3);
        assertEquals("好", row(title + 1).mTextView2.getText().toString());

        // Tapping the title again collapses the list to title+1 rows, hides the bar and turns the
        // arrow back to the right.
        row(title).itemView.performClick();
        App.settle(2);
        assertEquals(title + 1, list().getAdapter().getItemCount());
        assertEquals(View.GONE, detail.findViewById(R.id.commentsBar).getVisibility());
        assertEquals(R.drawable.ic_arrow_right, drawableRes(row(title).mImageView));
    }

    @Test
    public void aFailedCommentLoadLeavesTheTitleRowTakingTaps() {
        openFirstSlide();
        int title = list().getAdapter().getItemCount() - 1;
        // The returned interceptor is removed in the finally so later taps reach the server again.
        Interceptor offline = App.offline();
        try {
            row(title).itemView.performClick();
            App.settle(5);
        } finally {
            HttpUtils.httpClient().interceptors().remove(offline);
        }
        // After the failed load, the next tap leaves the bar hidden and the tap after it loads the
        // comments.
        row(title).itemView.performClick();
        App.settle(2);
        assertEquals(View.GONE, detail.findViewById(R.id.commentsBar).getVisibility());
        row(title).itemView.performClick();
        App.await(() -> list().getAdapter().getItemCount() > title + 1);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.commentsBar).getVisibility());
    }

    @Test
    public void aSpacesCommentShowsAfterSendingAndCountsInItsStatistics() {
        openFirstSpace();
        int title = list().getAdapter().getItemCount() - 1;
        row(title).itemView.performClick();
        App.settle(5);
        ((EditText) detail.findViewById(R.id.edit_comment_content)).setText("客厅很明亮");
        detail.findViewById(R.id.send_comment).performClick();
        signInOnRequest();
        App.await(() -> list().getAdapter().getItemCount() > title + 1);
        int comments = list().getAdapter().getItemCount() - title - 1;
        assertEquals("评论(" + comments + ")", row(title).mTextView.getText().toString());
        assertEquals("客厅很明亮", row(title + 1).mTextView2.getText().toString());
        assertEquals("QQ用户", row(title + 1).mTextView.getText().toString());
        // The server's comment count for the space equals the number of comment rows on screen.
        assertEquals(comments, stats(1, "sp.201").getComment());
    }

    @Test
    public void theHeartCollectsAfterSigningInAndTheServerKeepsIt() {
        openFirstSlide();
        // Baseline read from the screen, since earlier collects on the shared server may have
        // changed it.
        int before = Integer.parseInt(row(1).mTextView3.getText().toString());
        // The heart needs a signed-in user; after the QQ sign-in it counts one more and shows the
        // filled icon.
        row(1).itemView.findViewById(R.id.loveIcon).performClick();
        signInOnRequest();
        App.settle(5);
        assertEquals(String.valueOf(before + 1), row(1).mTextView3.getText().toString());
        assertEquals(R.drawable.love_2, drawableRes(row(1).mImageView2));

        ((ViewGroup) main.findViewById(R.id.tabmain_indicator_botton)).getChildAt(3).performClick();
        App.settle(5);
        // The collected product is listed on tab 4's first view.
        assertTrue(App.texts(App.find(main.findViewById(R.id.container), MainTab4View1.class)).contains("北欧布艺沙发"));

        // Reopening with the same intent shows the count the server kept, not local state.
        open(detail.getIntent());
        assertEquals(String.valueOf(before + 1), row(1).mTextView3.getText().toString());
        // A second tap uncollects: the screen and the server both return to the baseline.
        row(1).itemView.findViewById(R.id.loveIcon).performClick();
        App.settle(5);
        assertEquals(String.valueOf(before), row(1).mTextView3.getText().toString());
        assertEquals(R.drawable.love_, drawableRes(row(1).mImageView2));
        assertEquals(before, stats(0, "pd.101").getCollection());
    }

    @Test
    public void aSpacesLoveButtonCollectsAndShowsTheCount() {
        openFirstSpace();
        // Unlike a product, a space shows the love button with its collection count.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.loveBtn).getVisibility());
        int before = Integer.parseInt(text(R.id.loveBtnTxt));

        detail.findViewById(R.id.loveBtn).performClick();
        signInOnRequest();
        App.settle(5);
        assertEquals(String.valueOf(before + 1), text(R.id.loveBtnTxt));
        assertEquals(R.drawable.love2, drawableRes((ImageView) detail.findViewById(R.id.loveBtnImg)));
        // The collect is recorded both on the server and in UserService.
        assertEquals(before + 1, stats(1, "sp.201").getCollection());
        assertTrue(UserService.isSpaceCollected("sp.201"));

        detail.findViewById(R.id.loveBtn).performClick();
        App.settle(5);
        assertEquals(String.valueOf(before), text(R.id.loveBtnTxt));
    }

    @Test
    public void buyAnd3DOpenTheWebScreenAndTheClickIsCounted() {
        openFirstSlide();
        // Baseline taken first, because the click is reported asynchronously after the tap.
        int clicks = stats(0, "pd.101").getLinkClick();
        assertEquals("立即购买", text(R.id.golinkBtnTxt));
        detail.findViewById(R.id.golinkBtn).performClick();
        Intent buy = App.started(detail, WebActivity.class);
        String host = ShopServer.shared().base().substring("http://".length());
        assertEquals("taobao://" + host + "/item/101", buy.getStringExtra(WebActivity.EXTRA_URL));
        // The click is reported asynchronously, so the statistics are re-fetched until the count
        // goes up by one.
        App.await(() -> stats(0, "pd.101").getLinkClick() == clicks + 1);

        // For a product, the love button is a 3D button with its image hidden, and it opens a
        // plain http 3D page.
        assertEquals("3D展示", text(R.id.loveBtnTxt));
        assertEquals(View.GONE, detail.findViewById(R.id.loveBtnImg).getVisibility());
        detail.findViewById(R.id.loveBtn).performClick();
        Intent threeD = App.started(detail, WebActivity.class);
        assertEquals("http://" + host + "/3d/101", threeD.getStringExtra(WebActivity.EXTRA_URL));

        WebActivity web = Robolectric.buildActivity(WebActivity.class, buy).setup().get();
        assertEquals("北欧布艺沙发", web.getSupportActionBar().getTitle());
        WebView view = web.findViewById(R.id.webView);
        // The buy link is loaded as given, with its taobao scheme.
        assertEquals("taobao://" + host + "/item/101", shadowOf(view).getLastLoadedUrl());
        // When a taobao link is intercepted, the same path is loaded over http in the same view.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "taobao://" + host + "/item/102");
        assertEquals("http://" + host + "/item/102", shadowOf(view).getLastLoadedUrl());
        // onCreateWindow hands a new WebView back through the transport, and a link opened in that
        // window is loaded in the main view.
        Message open = Message.obtain(new Handler(Looper.getMainLooper()));
        open.obj = view.new WebViewTransport();
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, open));
        WebView window = ((WebView.WebViewTransport) open.obj).getWebView();
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "http://" + host + "/item/103");
        assertEquals("http://" + host + "/item/103", shadowOf(view).getLastLoadedUrl());
        shadowOf(web).clickMenuItem(android.R.id.home);
        assertTrue(web.isFinishing());
    }

    @Test
    public void sharingReportsTheShareAndDropsTheCachedImage() {
        openFirstSlide();
        int shares = stats(0, "pd.101").getShare();
        // Sharing toasts success, the product's cached image is gone afterwards and the server
        // counts one more share.
        detail.findViewById(R.id.my_share).performClick();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(main.getCacheDir(), "p101.png").exists());
        App.await(() -> stats(0, "pd.101").getShare() == shares + 1);
    }
}
