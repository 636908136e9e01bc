/*
 * Covers the home lists: the three pages of tab 1's pager, tab 2's category groups, tab 3's spaces
 * and the product grid of a category. These lists are checked for first-page contents, for paging
 * when scrolled to the end, and for the intent and current item set by a tapped row. Two tests
 * also cover reloading: one where a stale page request fails after a reload, and one where a new
 * server data version forces a reload. Private state, namely UserService's current items and the
 * presenter's reload flag, is read or set through reflection. Counts come from the shared
 * ShopServer's catalog, which one test changes temporarily.
 */
package com.obreto.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.obreto.buy.adapter.CategoryRecyclerViewAdapter;
import com.obreto.buy.adapter.ItemRecyclerViewAdapter;
import com.obreto.buy.adapter.ProductRecyclerViewAdapter;
import com.obreto.buy.config.Config;
import com.obreto.buy.ctrl.MainTab1View1Ctrl;
import com.obreto.buy.model.Category;
import com.obreto.buy.model.Item;
import com.obreto.buy.service.UserService;
import com.obreto.buy.view.LineHintView;
import com.obreto.buy.view.MainTab1View1;
import com.obreto.buy.view.MainTab1View2;
import com.obreto.buy.view.MainTab1View3;
import com.obreto.buy.view.MainTab2;
import com.obreto.buy.view.MainTab3;
import com.jude.rollviewpager.RollPagerView;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Interceptor;
import com.ya.utils.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class HomeListsTest {

    private static String title(RecyclerView list, int position) {
        // Reads the model behind a position, so it works whether or not that row is on screen.
        return ((ItemRecyclerViewAdapter) list.getAdapter()).getValueAt(position).getTitle();
    }

    /**
     * Reads a private static field by name; get(null) only works because the field is static.
     */
    private static Object curent(String field) throws Exception {
        Field f = UserService.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void tab1ShowsTheCatalogsFirstPageWithTheRollPagerFirst() {
        MainActivity activity = App.start().get();
        RecyclerView list = App.find(activity.findViewById(R.id.viewpager), MainTab1View1.class);
        // Position 0 is the roll pager, so the first catalog product is at position 1.
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(list.getChildAt(0) instanceof RollPagerView);
        assertEquals("实木圆形茶几", title(list, 1));
    }

    @Test
    public void jingxuanRollsTheFirstItemsRollImagesAndPagesOnScrolling() throws InterruptedException {
        MainActivity activity = App.start().get();
        RecyclerView list = App.find(activity.findViewById(R.id.viewpager), MainTab1View1.class);
        RollPagerView roll = (RollPagerView) list.getChildAt(0);
        assertEquals(3, App.find(roll, ViewPager.class).getAdapter().getCount());
        LineHintView hint = App.find(roll, LineHintView.class);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(3, hint.getChildCount());
        assertTrue(App.texts(roll).contains("新品 · 北欧布艺沙发"));

        // Scrolling near the end starts the next page; idling and the sleep give the background
        // request time to finish.
        list.smoothScrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(800);
        // The fetched page has not been applied yet; the adapter grows only when the main looper
        // runs in the settle that follows.
        assertEquals(4, ((ItemRecyclerViewAdapter) list.getAdapter()).getItesm().size());
        App.settle(5);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("简约护眼台灯", title(list, 5));
        // A further scroll to the end adds nothing, so the catalog has two pages here.
        App.scrollToEnd(list);
        assertEquals(6, list.getAdapter().getItemCount());
    }

    @Test
    public void aPageFailingAfterAReloadLeavesTheNewListPagingOn() throws Exception {
        MainActivity activity = App.start().get();
        CountDownLatch held = new CountDownLatch(1);
        AtomicBoolean first = new AtomicBoolean(true);
        // Holds the first request for jingxuan page 1 until released or five seconds pass, then
        // fails it; the flag makes later requests for that page pass through.
        Interceptor hold = chain -> {
            if (chain.request().urlString().endsWith("/jingxuan/1.json") && first.getAndSet(false)) {
                try {
                    held.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                throw new IOException("offline");
            }
            return chain.proceed(chain.request());
        };
        HttpUtils.httpClient().interceptors().add(hold);
        try {
            // Scrolling to the end issues the page-1 request, which blocks in the interceptor.
            App.scrollToEnd(App.find(activity.findViewById(R.id.viewpager), MainTab1View1.class));
            // Setting the presenter's private reload flag makes the tab switch below reload from
            // page zero while the old page request is still held.
            Field reload = MainTab1View1Ctrl.Presenter.class.getDeclaredField("reload");
            reload.setAccessible(true);
            reload.set(MainTab1View1Ctrl.getPresenter(), true);
            ViewGroup bar = activity.findViewById(R.id.tabmain_indicator_botton);
            bar.getChildAt(1).performClick();
            bar.getChildAt(0).performClick();
            App.settle(10);
        } finally {
            // Releasing here makes the stale request fail after the reload; the finally also makes
            // sure the interceptor is removed if the block throws.
            held.countDown();
            HttpUtils.httpClient().interceptors().remove(hold);
        }
        App.settle(10);
        RecyclerView list = App.find(activity.findViewById(R.id.viewpager), MainTab1View1.class);
        // The stale failure neither shrinks the reloaded list nor stops it paging on to 6.
        assertEquals(4, list.getAdapter().getItemCount());
        App.scrollToEnd(list);
        assertEquals(6, list.getAdapter().getItemCount());
    }

    @Test
    public void zhuanchangAndYuanchuangListAndPageTheSameWay() {
        MainActivity activity = App.start().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        App.settle(10);
        RecyclerView huodong = App.find(pager, MainTab1View2.class);
        // 专场 lists 4 rows first and pages to 5; 原创 does the same.
        assertEquals("夏日家居团购节", title(huodong, 0));
        App.scrollToEnd(huodong);
        assertEquals(5, huodong.getAdapter().getItemCount());

        pager.setCurrentItem(2);
        App.settle(10);
        RecyclerView yuanchuang = App.find(pager, MainTab1View3.class);
        assertEquals(4, yuanchuang.getAdapter().getItemCount());
        App.scrollToEnd(yuanchuang);
        assertEquals(5, yuanchuang.getAdapter().getItemCount());
    }

    @Test
    public void tappingARowOpensItsDetailAndMakesItCurrent() throws Exception {
        MainActivity activity = App.start().get();
        RecyclerView list = App.find(activity.findViewById(R.id.viewpager), MainTab1View1.class);
        Item item = ((ItemRecyclerViewAdapter) list.getAdapter()).getValueAt(1);
        list.getChildAt(1).performClick();
        Intent intent = App.started(activity, ProductDetailActivity.class);
        assertEquals("实木圆形茶几", intent.getStringExtra(ProductDetailActivity.EXTRA_NAME));
        assertEquals(item.getImage(), intent.getStringExtra(ProductDetailActivity.EXTRA_IMAGE));
        // A product's type extra is 0, and the tapped item also becomes UserService's current
        // product.
        assertEquals(0, intent.getIntExtra(ProductDetailActivity.EXTRA_TYPE, -1));
        assertEquals("pd.107", intent.getStringExtra(ProductDetailActivity.EXTRA_DETAILKEY));
        assertEquals(item.getStatistics(), intent.getStringExtra(ProductDetailActivity.EXTRA_STATISTICS));
        assertEquals(item, curent("curentProduct"));
    }

    @Test
    public void tab3ListsTheSpacesAndPages() throws Exception {
        MainActivity activity = App.start().get();
        ((ViewGroup) activity.findViewById(R.id.tabmain_indicator_botton)).getChildAt(2).performClick();
        App.settle(10);
        RecyclerView list = App.find(App.find(activity.findViewById(R.id.container), MainTab3.class), RecyclerView.class);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("北欧风客厅", title(list, 0));
        App.scrollToEnd(list);
        assertEquals(5, list.getAdapter().getItemCount());

        // Scrolling back first, since the earlier paging moved position 0 off screen.
        list.scrollToPosition(0);
        App.settle(2);
        list.getChildAt(0).performClick();
        Intent intent = App.started(activity, ProductDetailActivity.class);
        // A space's type extra is 1.
        assertEquals(1, intent.getIntExtra(ProductDetailActivity.EXTRA_TYPE, -1));
        assertEquals("sp.201", intent.getStringExtra(ProductDetailActivity.EXTRA_DETAILKEY));
        assertEquals(((ItemRecyclerViewAdapter) list.getAdapter()).getValueAt(0), curent("curentSpace"));
        // No further ProductDetailActivity intent is expected after the one already read.
        assertNull(App.started(activity, ProductDetailActivity.class));
    }

    private static String categoryTitles(RecyclerView list) {
        // Joins the titles with spaces and trims the trailing one, giving strings such as 客厅 卧室.
        StringBuilder sb = new StringBuilder();
        for (Category c : ((CategoryRecyclerViewAdapter) list.getAdapter()).getItems()) {
            sb.append(c.getTitle()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void tab2OpensOneCategoryGroupAtATimeAndAChildShowsItsProducts() {
        MainActivity activity = App.start().get();
        ((ViewGroup) activity.findViewById(R.id.tabmain_indicator_botton)).getChildAt(1).performClick();
        App.settle(10);
        RecyclerView list = App.find(App.find(activity.findViewById(R.id.container), MainTab2.class), RecyclerView.class);
        assertEquals("客厅 卧室", categoryTitles(list));

        // Tapping a group inserts its children under it; tapping the second group (position 3)
        // closes the first, and tapping that open group again closes it.
        list.getChildAt(0).performClick();
        App.settle(5);
        assertEquals("客厅 沙发 茶几柜架 卧室", categoryTitles(list));
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        App.settle(5);
        assertEquals("客厅 卧室 床与床垫 灯饰", categoryTitles(list));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        App.settle(5);
        assertEquals("客厅 卧室", categoryTitles(list));

        list.getChildAt(0).performClick();
        App.settle(5);
        // With 客厅 open, position 1 is its first child, 沙发, which opens the category screen and
        // becomes the current category, id 11.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = App.started(activity, CategoryActivity.class);
        assertEquals(11, CategoryRecyclerViewAdapter.getCurentCategory().getId());

        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        App.settle(10);
        assertEquals("沙发", category.getSupportActionBar().getTitle());
        RecyclerView grid = category.findViewById(R.id.recyclerview);
        // The category screen shows a two-column staggered grid with 4 products, paging to 6.
        assertEquals(2, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(4, grid.getAdapter().getItemCount());
        App.scrollToEnd(grid);
        assertEquals(6, grid.getAdapter().getItemCount());
        assertEquals("日式折叠沙发床", ((ProductRecyclerViewAdapter) grid.getAdapter()).getValueAt(5).getTitle());

        shadowOf(category).clickMenuItem(android.R.id.home);
        assertTrue(category.isFinishing());
    }

    @Test
    public void aNewDataVersionReloadsTheListsFromPageZeroWithTheNewData() {
        // The controller is kept so the activity can be driven through stop and restart later.
        ActivityController<MainActivity> controller = App.start();
        ViewGroup bar = controller.get().findViewById(R.id.tabmain_indicator_botton);
        // Switching tabs and scrolling to the end loads a second page, so the reload has extra
        // rows to discard.
        bar.getChildAt(1).performClick();
        bar.getChildAt(0).performClick();
        App.settle(10);
        App.scrollToEnd(App.find(controller.get().findViewById(R.id.viewpager), MainTab1View1.class));

        ShopServer server = ShopServer.shared();
        // The catalog is edited in place on the shared server, so the finally puts the title back
        // for the other tests.
        JsonObject product = server.catalog().getAsJsonArray("products").get(6).getAsJsonObject();
        assertEquals("pd.107", product.get("key").getAsString());
        product.addProperty("title", "实木圆形茶几 新款");
        try {
            // Raising the server's data version and then restarting the activity makes the app
            // notice the change; the wait ends once Config has taken the new version and no longer
            // flags a change.
            final int version = server.getDataVersion() + 1;
            server.setDataVersion(version);
            controller.pause().stop().restart().resume();
            App.await(() -> Config.getDataVersion() == version && !Config.isDataChanged());
            // After switching tabs, the list is back at its first page of 4 with the new title.
            bar.getChildAt(1).performClick();
            bar.getChildAt(0).performClick();
            App.settle(10);
            RecyclerView list = App.find(controller.get().findViewById(R.id.viewpager), MainTab1View1.class);
            assertEquals(4, list.getAdapter().getItemCount());
            assertEquals("实木圆形茶几 新款", title(list, 1));
        } finally {
            product.addProperty("title", "实木圆形茶几");
        }
    }
}
