/*
 * Caches the page count and item count of a product list filtered by level2, level3 and sort, and
 * fetches pages through ItemService. The blocking getters fetch again when reload is set, a count
 * is negative, or the filter differs from the stored mLevel2, mLevel3 and mSort. xiuShi goes into
 * the urls but is not stored, so changing only xiuShi reuses the cached counts. A data-version
 * listener registered in the static initializer sets reload, and the next call then fetches again.
 */
package com.obreto.buy.service;

import com.obreto.buy.config.Config;
import com.obreto.buy.config.OnDataVersionChange;
import com.obreto.buy.model.Item;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取产品展示列表的数据服务
 */
public class ProductService {
    private static final Logger log = LoggerFactory.getLogger(ProductService.class);

    static boolean reload = true;
    static int pageCount = 0;
    static int itemCount = 0;

    /**
     * The filter the cached counts belong to. All three start at 0.
     */
    static int mLevel2 = 0;
    static int mLevel3 = 0;
    static int mSort = 0;

    static {
        Config.addOnDataVersionChangeListener(new OnDataVersionChange() {
            @Override
            public void onChange() {
                reload = true;
            }
        }, false);
    }

    public static int getPageCount(int level2, int level3, int sort, String xiuShi) {
        if (pageCount < 0 || reload || mLevel2 != level2 || mLevel3 != level3 || sort != mSort) {
            loadInfo(level2, level3, sort, xiuShi);
        }
        return pageCount;
    }

    public static int getItemCount(int level2, int level3, int sort, String xiuShi) {
        if (pageCount < 0 || reload || mLevel2 != level2 || mLevel3 != level3 || sort != mSort) {
            loadInfo(level2, level3, sort, xiuShi);
        }
        return itemCount;
    }

    /**
     * With pageCount 4, pages 0 to 3 are fetched and page 4 gives null. A failed count fetch
     * leaves pageCount at -1, so every page from -1 upwards gives null.
     */
    public static List<Item> getPage(int level2, int level3, int sort, String xiuShi, int page) {
        return page >= getPageCount(level2, level3, sort, xiuShi) ? null :
                ItemService.getPageData(Config.getProductPageUrl(level2, level3, page, sort, xiuShi));
    }

    public static void getPage(final int level2,
                               final int level3,
                               final int sort,
                               final String xiuShi,
                               final int page,
                               final ItemService.ListCallback cb) {
        // This path refetches counts only on reload or a negative count. It does not compare
        // mLevel2, mLevel3 or mSort, but stores the filter with the counts it fetched.
        if (reload || pageCount < 0) {
            reload = false;
            ItemService.loadInfo(Config.getProductInfoUrl(level2, level3, sort, xiuShi), new ItemService.InfoCallback() {
                @Override
                public void onOk(int[] counts) {
                    // Filter and counts are written together under the same lock that loadInfo
                    // uses, so a blocking getter never sees the new filter paired with the old
                    // counts.
                    synchronized (ProductService.class) {
                        mLevel2 = level2;
                        mLevel3 = level3;
                        mSort = sort;
                        pageCount = counts[0];
                        itemCount = counts[1];
                    }
                    ItemService.getPageData(Config.getProductPageUrl(level2, level3, page, sort, xiuShi), cb);
                }

                @Override
                public void onErr(String msg, Exception e) {
                    // The stored filter and counts stay as they were, and reload makes the next
                    // call fetch again.
                    reload = true;
                    log.warn(msg, e);
                    cb.onErr(msg, e);
                }
            });
        } else {
            ItemService.getPageData(Config.getProductPageUrl(level2, level3, page, sort, xiuShi), cb);
        }
    }

    private static void loadInfo(int level2, int level3, int sort, String xiuShi) {
        synchronized (ProductService.class) {
            // 筛选条件变化时也要重新加载
            if (reload || pageCount < 0 || mLevel2 != level2 || mLevel3 != level3 || mSort != sort) {
                // The filter is stored before fetching, so a failed fetch keeps the new filter
                // with -1 counts, and the next call fetches again.
                reload = false;
                mLevel2 = level2;
                mLevel3 = level3;
                mSort = sort;
                int[] cnts = new int[] {-1, -1};
                ItemService.loadInfo(Config.getProductInfoUrl(level2, level3, sort, xiuShi), cnts);
                pageCount = cnts[0];
                itemCount = cnts[1];
            }
        }
    }
}
