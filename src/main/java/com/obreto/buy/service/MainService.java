/*
 * Polls an uncached manifest JSON to update Config's data version, app version, share url, data
 * urls and service urls. When Config reports a data change, it clears the HTTP cache, notifies
 * Config listeners and sets reload on three list sections. YuanChuang, HuoDong and JingXuan each
 * cache a page count and an item count for one section, and they differ only in the Config urls
 * they use. Their blocking getters refresh the counts under a class lock through
 * ItemService.loadInfo(String, int[]), while the callback form of getPage refreshes them
 * asynchronously before fetching the page. The reload flag and the counts are plain static fields
 * that both paths share.
 */
package com.obreto.buy.service;

import com.obreto.buy.config.Config;
import com.obreto.buy.model.Item;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonStreamParser;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.ya.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取主页数据服务
 */
public class MainService {
    private static final Logger log = LoggerFactory.getLogger(MainService.class);

    public static void updateDataVersion() {
        try {
            // maxAge(0) makes the request revalidate with the server instead of taking a cached
            // manifest.
            Request request = new Request.Builder()
                    .cacheControl(new CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                    .url(Config.MANIFEST_URL)
                    .build();
            HttpUtils.httpClient().newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            if (log.isWarnEnabled()) {
                                log.warn(request.method() + " " + request.httpUrl() + " Err: " + e.toString(), e);
                            }
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            if (response.isSuccessful()) {
                                ResponseBody body = response.body();
                                String s = body.string();
                                body.close();
                                log.warn("get {}:\n{}", response.request().httpUrl(), s);
                                try {
                                    JsonStreamParser parser = new JsonStreamParser(s);
                                    if (parser.hasNext()) {
                                        JsonElement element = parser.next();
                                        if (element instanceof JsonObject) {
                                            // The keys data, app, productDetailUrl, dataUrl and
                                            // serviceUrl are all required. A missing key makes get
                                            // return null and the next call throws a
                                            // NullPointerException, which the catch below logs
                                            // with the body, while the Config setters that already
                                            // ran keep their new values.
                                            JsonObject obj = (JsonObject) element;
                                            JsonElement value = obj.get("data");
                                            Config.setDataVersion(value.getAsInt());
                                            Config.setAppVersion(obj.get("app").getAsInt());
                                            Config.setShareProductDetailUrl(obj.get("productDetailUrl").getAsString());
                                            value = obj.get("dataUrl");
                                            // dataUrl may be a list or a single string. A list
                                            // such as ["a","b"] sets the url list, while a plain
                                            // string clears the list and sets the single url.
                                            if (value.isJsonArray()) {
                                                JsonArray array = (JsonArray) value;
                                                int n = array.size();
                                                List<String> ls = new ArrayList<>(n);
                                                for (int i = 0; i < n; i++) {
                                                    ls.add(array.get(i).getAsString());
                                                }
                                                Config.setDataUrls(ls);
                                            } else {
                                                Config.setDataUrls(null);
                                                Config.setDataUrl(value.getAsString());
                                            }
                                            value = obj.get("serviceUrl");
                                            // serviceUrl is handled in the same two forms as
                                            // dataUrl.
                                            if (value.isJsonArray()) {
                                                JsonArray array = (JsonArray) value;
                                                int n = array.size();
                                                List<String> ls = new ArrayList<>(n);
                                                for (int i = 0; i < n; i++) {
                                                    ls.add(array.get(i).getAsString());
                                                }
                                                Config.setServiceUrls(ls);
                                            } else {
                                                Config.setServiceUrls(null);
                                                Config.setServiceUrl(value.getAsString());
                                            }
                                            // Setting reload makes the next count getter or
                                            // callback getPage of each section fetch the counts
                                            // again.
                                            if (Config.isDataChanged()) {
                                                HttpUtils.clearCache();
                                                Config.notifyDataChanged();
                                                // 数据更新后要重新加载
                                                YuanChuang.reload = true;
                                                JingXuan.reload = true;
                                                HuoDong.reload = true;
                                            }
                                            // Returning here skips the warning below, so that
                                            // warning is logged only when the first value is
                                            // missing or is not an object.
                                            return;
                                        }
                                    }
                                    if (log.isWarnEnabled()) {
                                        Request request = response.request();
                                        log.warn(request.method() + " " + request.httpUrl() + " : 异常返回值: " + s);
                                    }
                                } catch (Exception e) {
                                    if (log.isWarnEnabled()) {
                                        Request request = response.request();
                                        log.warn(request.method() + " " + request.httpUrl() + " :\n" + s, e);
                                    }
                                }
                            } else {
                                // Closing the body of a failed response releases its connection.
                                response.body().close();
                                if (log.isWarnEnabled()) {
                                    Request request = response.request();
                                    log.warn(request.method() + " " + request.httpUrl() + " : status: " + response.code());
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            // Only failures while building or enqueuing the request land here, since errors in the
            // callback are logged inside it.
            log.warn("Exception!", e);
        }
    }

    /**
     * The counts start at 0 with reload set to true, so the first getter fetches. A negative
     * pageCount, such as the -1 left by a failed fetch, also triggers a fetch on the next call.
     */
    public static class YuanChuang {
        static boolean reload = true;
        static int pageCount = 0;
        static int itemCount = 0;

        /**
         * May block on the network through loadInfo whenever a refresh is due.
         */
        public static int getPageCount() {
            if (reload || pageCount < 0) {
                loadInfo();
            }
            return pageCount;
        }

        public static int getItemCount() {
            if (reload || pageCount < 0) {
                loadInfo();
            }
            return itemCount;
        }

        /**
         * Pages are numbered from zero, so with pageCount 5 pages 0 to 4 are fetched and page 5
         * gives null. After a failed fetch pageCount is -1, and every page from -1 upwards gives
         * null.
         */
        public static List<Item> getPage(int page) {
            return page >= getPageCount() ? null : ItemService.getPageData(Config.getYuanchuangPageUrl(page));
        }

        /**
         * reload is cleared before the async fetch starts, so calls made meanwhile skip a second
         * count request and fetch the page with the old counts. onErr sets reload back to true so
         * the next call tries again. onOk stores the counts as received, even when they are -1.
         */
        public static void getPage(final int page, final ItemService.ListCallback cb) {
            if (reload || pageCount < 0) {
                reload = false;
                ItemService.loadInfo(Config.getYuanchuangInfoUrl(), new ItemService.InfoCallback() {
                    @Override
                    public void onOk(int[] counts) {
                        pageCount = counts[0];
                        itemCount = counts[1];
                        ItemService.getPageData(Config.getYuanchuangPageUrl(page), cb);
                    }

                    @Override
                    public void onErr(String msg, Exception e) {
                        reload = true;
                        log.warn(msg, e);
                        cb.onErr(msg, e);
                    }
                });
            } else {
                ItemService.getPageData(Config.getYuanchuangPageUrl(page), cb);
            }
        }

        /**
         * reload and the counts are checked again inside the lock, so only one of several waiting
         * threads fetches. If the fetch fails, -1 is copied into the counts and the next call
         * fetches again.
         */
        private static void loadInfo() {
            synchronized (YuanChuang.class) {
                if (reload || pageCount < 0) {
                    reload = false;
                    int[] cnts = new int[] {-1, -1};
                    ItemService.loadInfo(Config.getYuanchuangInfoUrl(), cnts);
                    pageCount = cnts[0];
                    itemCount = cnts[1];
                }
            }
        }
    }

    /**
     * Same count cache and page logic as YuanChuang, using the Huodong urls and its own lock and
     * fields.
     */
    public static class HuoDong {
        static boolean reload = true;
        static int pageCount = 0;
        static int itemCount = 0;

        public static int getPageCount() {
            if (reload || pageCount < 0) {
                loadInfo();
            }
            return pageCount;
        }

        public static int getItemCount() {
            if (reload || pageCount < 0) {
                loadInfo();
            }
            return itemCount;
        }

        /**
         * Gives null for a page at or beyond the cached page count, and for every page after a
         * failed count fetch.
         */
        public static List<Item> getPage(int page) {
            return page >= getPageCount() ? null : ItemService.getPageData(Config.getHuodongPageUrl(page));
        }

        /**
         * Clears reload before the async count fetch, and onErr sets it again so the next call
         * retries.
         */
        public static void getPage(final int page, final ItemService.ListCallback cb) {
            if (reload || pageCount < 0) {
                reload = false;
                ItemService.loadInfo(Config.getHuodongInfoUrl(), new ItemService.InfoCallback() {
                    @Override
                    public void onOk(int[] counts) {
                        pageCount = counts[0];
                        itemCount = counts[1];
                        ItemService.getPageData(Config.getHuodongPageUrl(page), cb);
                    }

                    @Override
                    public void onErr(String msg, Exception e) {
                        reload = true;
                        log.warn(msg, e);
                        cb.onErr(msg, e);
                    }
                });
            } else {
                ItemService.getPageData(Config.getHuodongPageUrl(page), cb);
            }
        }

        private static void loadInfo() {
            synchronized (HuoDong.class) {
                if (reload || pageCount < 0) {
                    reload = false;
                    int[] cnts = new int[] {-1, -1};
                    ItemService.loadInfo(Config.getHuodongInfoUrl(), cnts);
                    pageCount = cnts[0];
                    itemCount = cnts[1];
                }
            }
        }
    }

    /**
     * Same count cache and page logic as YuanChuang, using the Jingxuan urls and its own lock and
     * fields.
     */
    public static class JingXuan {
        static boolean reload = true;
        static int pageCount = 0;
        static int itemCount = 0;

        public static int getPageCount() {
            if (reload || pageCount < 0) {
                loadInfo();
            }
            return pageCount;
        }

        public static int getItemCount() {
            if (reload || pageCount < 0) {
                loadInfo();
            }
            return itemCount;
        }

        /**
         * Gives null for a page at or beyond the cached page count, and for every page after a
         * failed count fetch.
         */
        public static List<Item> getPage(int page) {
            return page >= getPageCount() ? null : ItemService.getPageData(Config.getJingxuanPageUrl(page));
        }

        /**
         * Clears reload before the async count fetch, and onErr sets it again so the next call
         * retries.
         */
        public static void getPage(final int page, final ItemService.ListCallback cb) {
            if (reload || pageCount < 0) {
                reload = false;
                ItemService.loadInfo(Config.getJingxuanInfoUrl(), new ItemService.InfoCallback() {
                    @Override
                    public void onOk(int[] counts) {
                        pageCount = counts[0];
                        itemCount = counts[1];
                        ItemService.getPageData(Config.getJingxuanPageUrl(page), cb);
                    }

                    @Override
                    public void onErr(String msg, Exception e) {
                        reload = true;
                        log.warn(msg, e);
                        cb.onErr(msg, e);
                    }
                });
            } else {
                ItemService.getPageData(Config.getJingxuanPageUrl(page), cb);
            }
        }

        private static void loadInfo() {
            synchronized (JingXuan.class) {
                if (reload || pageCount < 0) {
                    reload = false;
                    int[] cnts = new int[] {-1, -1};
                    ItemService.loadInfo(Config.getJingxuanInfoUrl(), cnts);
                    pageCount = cnts[0];
                    itemCount = cnts[1];
                }
            }
        }
    }
}
