/*
 * Fetches list counts and item pages from URLs, either blocking through ThreadUtils.runInPoolWait
 * and HttpUtils.get, or through an OkHttp call with callbacks. parseInfoJson copies the numeric
 * "page" and "count" fields of a JSON object into a two-slot int array. parsePageJson takes a JSON
 * array of arrays, and toList turns each inner array into an Item, recursing into slot 6 for
 * sub-items. The async page path passes the parsed list through ActionService.statistics before
 * giving it to the ListCallback. MainService and ProductService call these methods to drive their
 * count caches.
 */
package com.obreto.buy.service;

import com.obreto.buy.config.Config;
import com.obreto.buy.model.Item;
import com.obreto.buy.util.ThreadUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonStreamParser;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.ya.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取 Item 相关服务
 */
public class ItemService {
    private static final Logger log = LoggerFactory.getLogger(SpaceService.class);

    /**
     * Fills the caller's array in place, with slot 0 as the page count and slot 1 as the item
     * count. A slot keeps the caller's preset value when the fetch returns null, parsing fails or
     * the field is not a number, so callers preset -1 and read the array as soon as this returns.
     */
    static void loadInfo(final String url, int[] cnts) {
        ThreadUtils.runInPoolWait(new Runnable() {
            @Override
            public void run() {
                String s = HttpUtils.get(url, false);
                if (s != null) {
                    try {
                        parseInfoJson(s, cnts);
                    } catch (Exception e) {
                        log.warn(e.toString(), e);
                    }
                }
            }
        });
    }


    static void loadInfo(final String url, final InfoCallback cb) {
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            HttpUtils.httpClient().newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            cb.onErr("network err" + e.toString(), e);
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            if (response.isSuccessful()) {
                                ResponseBody body = response.body();
                                String s = body.string();
                                body.close();
                                log.warn("get {}:\n{}", response.request().httpUrl(), s);
                                try {
                                    // A fresh {-1, -1} array means any field that is missing a
                                    // number reaches onOk as -1.
                                    int[] cnts = new int[] {-1, -1};
                                    parseInfoJson(s, cnts);
                                    // An exception thrown by onOk is caught here and reported as
                                    // "json err".
                                    cb.onOk(cnts);
                                } catch (Exception e) {
                                    log.warn(e.toString(), e);
                                    cb.onErr("json err", e);
                                }
                            } else {
                                response.body().close();
                                cb.onErr("err status:" + response.code(), null);
                            }
                        }
                    });
        } catch (Exception e) {
            cb.onErr("Exception!", e);
        }

    }

    /**
     * Only the first JSON value is read, and a top-level value that is not an object leaves cnts
     * untouched. A missing key makes obj.get return null, and the next isJsonPrimitive throws a
     * NullPointerException out to the caller's catch. For example, {"page":3,"count":57} gives {3,
     * 57}, and {"page":3,"count":"57"} gives {3, -1} because a string is not a number.
     */
    private static void parseInfoJson(String s, int[] cnts) {
        JsonStreamParser parser = new JsonStreamParser(s);
        if (parser.hasNext()) {
            JsonElement element = parser.next();
            if (element instanceof JsonObject) {
                JsonObject obj = (JsonObject) element;
                JsonElement value = obj.get("page");
                if (value.isJsonPrimitive() && ((JsonPrimitive) value).isNumber()) {
                    cnts[0] = value.getAsInt();
                }
                value = obj.get("count");
                if (value.isJsonPrimitive() && ((JsonPrimitive) value).isNumber()) {
                    cnts[1] = value.getAsInt();
                }
            }
        }
    }

    /**
     * Returns the list the runnable filled. It is never null and is empty when the fetch or the
     * parse fails. Items appended before an exception in toList stay in the list.
     */
    static List<Item> getPageData(final String url) {
        final List<Item> ls = new ArrayList<>();
        ThreadUtils.runInPoolWait(new Runnable() {
            @Override
            public void run() {
                String s = HttpUtils.get(url, false);
                if (s != null) {
                    try {
                        parsePageJson(s, ls);
                    } catch (Exception e) {
                        log.warn(e.toString(), e);
                    }
                }
            }
        });
        return ls;
    }

    /**
     * The list reaches cb.onOk only from inside the statistics callback, and it does so whatever
     * bOk is.
     */
    static void getPageData(final String url, final ListCallback cb) {
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            HttpUtils.httpClient().newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            cb.onErr("network err" + e.toString(), e);
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            if (response.isSuccessful()) {
                                ResponseBody body = response.body();
                                String s = body.string();
                                body.close();
                                log.warn("get {}:\n{}", response.request().httpUrl(), s);
                                try {
                                    final List<Item> ls = new ArrayList<>();
                                    parsePageJson(s, ls);
                                    ActionService.statistics(ls, new ActionService.OnServerRequestOver() {
                                        @Override
                                        public void onOk(boolean bOk) {
                                            cb.onOk(ls);
                                        }
                                    });
                                } catch (Exception e) {
                                    log.warn(e.toString(), e);
                                    cb.onErr("json err", e);
                                }
                            } else {
                                response.body().close();
                                cb.onErr("err status:" + response.code(), null);
                            }
                        }
                    });
        } catch (Exception e) {
            cb.onErr("Exception!", e);
        }
    }

    /**
     * Empty text adds nothing. A first value that is not an array returns quietly, leaving ls as
     * it was.
     */
    private static void parsePageJson(String s, List<Item> ls) {
        JsonStreamParser parser = new JsonStreamParser(s);
        if (parser.hasNext()) {
            JsonArray array;
            try {
                array = parser.next().getAsJsonArray();
            } catch (Exception e) {
                return;
            }
            toList(array, ls);
        }
    }

    /**
     * Gives null for a missing slot, a JSON null or any exception while reading, the same as
     * DetailService.toStr.
     */
    static String toStr(JsonArray arr, int ind) {
        String s = null;
        try {
            JsonElement json = arr.get(ind);
            if (!json.isJsonNull()) {
                s = json.getAsString();
            }
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Gives 0 for a missing, null or unparsable slot, so a real 0 cannot be told apart from a
     * failure.
     */
    static int toInt(JsonArray arr, int ind) {
        int i = 0;
        try {
            JsonElement json = arr.get(ind);
            if (!json.isJsonNull()) {
                i = json.getAsInt();
            }
        } catch (Exception e) {
        }
        return i;
    }

    /**
     * Gives null when the slot is missing or is not an array, including a JSON null.
     */
    static JsonArray toArray(JsonArray arr, int ind) {
        JsonArray array = null;
        try {
            JsonElement json = arr.get(ind);
            array = json.getAsJsonArray();
        } catch (Exception e) {
        }
        return array;
    }

    /**
     * Appends to ls rather than replacing it. There is no catch for each element, so an exception
     * ends the whole parse and keeps the items already added. Slot 6 is read recursively through
     * toList(JsonArray), which returns an empty list, not null, when that slot is missing.
     */
    static void toList(JsonArray ar, List<Item> ls) {
        if (ar == null) {
            return;
        }
        int cnt = ar.size();
        for (int i = 0; i < cnt; i++) {
            JsonElement el = ar.get(i);
            if (el.isJsonArray()) {
                JsonArray array = (JsonArray) el;
                ls.add(new Item(
                        toInt(array, 0),
                        toStr(array, 1),
                        Config.getImageUrl(toStr(array, 2)),
                        toStr(array, 3),
                        toStr(array, 4),
                        toStr(array, 5),
                        toList(toArray(array, 6)),
                        toStr(array, 7),
                        toStr(array, 8)));
            }
        }
    }

    /**
     * Always returns a list, and the list is empty when arr is null.
     */
    static List<Item> toList(JsonArray arr) {
        List<Item> ls = new ArrayList<>();
        toList(arr, ls);
        return ls;
    }

    public interface ListCallback {
        public void onOk(List<Item> items);

        public void onErr(String msg, Exception e);
    }

    /**
     * counts has two slots, page count then item count, and either may be -1 when the server left
     * that field out.
     */
    public interface InfoCallback {
        public void onOk(int[] counts);

        public void onErr(String msg, Exception e);
    }
}
