/*
 * Fetches one detail JSON document over HTTP without blocking and turns it into a Detail that is
 * handed to a DetailCallback. loadDetail enqueues the request, reads the response body and closes
 * it, then calls parseDetailJson. parseDetailJson reads a positional JSON array and builds the
 * nested lists through toImgList, toContetList and toDetailList. Every field read goes through
 * toStr, toInt or toArray, which give null, 0 or null for a missing or ill-typed slot, so a short
 * array still parses. Each outcome (network failure, bad status, parse error or a failure while
 * building the request) ends in a call to onOk or onErr.
 */
package com.obreto.buy.service;

import com.obreto.buy.config.Config;
import com.obreto.buy.model.Detail;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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

public class DetailService {
    private static final Logger log = LoggerFactory.getLogger(SpaceService.class);

    /**
     * Returns at once, and the callback runs later on a thread of the OkHttp dispatcher. Only an
     * exception thrown while building or enqueuing the request, such as a malformed url, reaches
     * the outer catch, and it is reported as "Exception!".
     */
    public static void loadDetail(String url, DetailCallback cb) {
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
                                // string() reads the whole body into memory, so the body can be
                                // closed before parsing starts.
                                String s = body.string();
                                body.close();
                                log.warn("get {}:\n{}", response.request().httpUrl(), s);
                                try {
                                    Detail detail = parseDetailJson(s);
                                    // onOk is inside the try, so an exception thrown by the
                                    // callback itself is also caught and reported through onErr as
                                    // "json err".
                                    cb.onOk(detail);
                                } catch (Exception e) {
                                    log.warn(e.toString(), e);
                                    cb.onErr("json err", e);
                                }
                            } else {
                                response.body().close();
                                // No exception exists for a bad status, so onErr receives null as
                                // its second argument.
                                cb.onErr("err status:" + response.code(), null);
                            }
                        }
                    });
        } catch (Exception e) {
            cb.onErr("Exception!", e);
        }
    }

    /**
     * Only the first JSON value of the text is read, and it must be an array; otherwise
     * getAsJsonArray throws and loadDetail reports "json err". Slot 6 feeds the content list, slot
     * 7 the image list and slot 10 the child details, while slot 3 is not read and null is passed
     * in its place.
     */
    private static Detail parseDetailJson(String s) {
        JsonStreamParser parser = new JsonStreamParser(s);
        JsonArray array = parser.next().getAsJsonArray();
        int type = toInt(array, 0);
        return new Detail(
                type,
                toStr(array, 1),
                Config.getImageUrl(toStr(array, 2)),
                null,
                toStr(array, 4),
                toStr(array, 5),
                toImgList(toArray(array, 7)),
                toContetList(toArray(array, 6)),
                toDetailList(toArray(array, 10)),
                toStr(array, 8),
                toStr(array, 9),
                toInt(array, 11),
                toStr(array, 12),
                toStr(array, 13),
                toStr(array, 14)
        );
    }

    /**
     * Gives null rather than an empty list when the slot is missing or empty. Children use the
     * same slots as the top-level detail, except that slot 3 is read and the three list arguments
     * are null, so nesting stops one level down. Elements that are not arrays are skipped.
     */
    private static List<Detail> toDetailList(JsonArray ar) {
        if (ar == null || ar.size() == 0) {
            return null;
        }
        int cnt = ar.size();
        List<Detail> ls = new ArrayList<>(cnt);
        for (int i = 0; i < cnt; i++) {
            try {
                JsonElement el = ar.get(i);
                if (el.isJsonArray()) {
                    JsonArray array = (JsonArray) el;
                    ls.add(new Detail(
                            toInt(array, 0),
                            toStr(array, 1),
                            Config.getImageUrl(toStr(array, 2)),
                            toStr(array, 3),
                            toStr(array, 4),
                            toStr(array, 5),
                            null,
                            null,
                            null,
                            toStr(array, 8),
                            toStr(array, 9),
                            toInt(array, 11),
                            toStr(array, 12),
                            toStr(array, 13),
                            toStr(array, 14)
                    ));
                }
            } catch (Exception e) {
                log.warn("", e);
                // The first exception ends the loop: entries parsed before it are kept and the
                // rest are dropped.
                break;
            }
        }
        return ls;
    }

    /**
     * Each content entry is an inner array holding an int at slot 0 and strings at slots 1 and 2.
     * Non-array elements are skipped.
     */
    private static List<Detail.Content> toContetList(JsonArray ar) {
        if (ar == null || ar.size() == 0) {
            return null;
        }
        int cnt = ar.size();
        List<Detail.Content> ls = new ArrayList<>(cnt);
        for (int i = 0; i < cnt; i++) {
            try {
                JsonElement el = ar.get(i);
                if (el.isJsonArray()) {
                    JsonArray array = (JsonArray) el;
                    ls.add(new Detail.Content(
                            toInt(array, 0),
                            toStr(array, 1),
                            toStr(array, 2)
                    ));
                }
            } catch (Exception e) {
                log.warn("", e);
                break;
            }
        }
        return ls;
    }

    /**
     * A resolved url that is null is dropped, so the list can be shorter than the array. For
     * example, three path strings with one resolving to null give a list of two urls.
     */
    private static List<String> toImgList(JsonArray ar) {
        if (ar == null || ar.size() == 0) {
            return null;
        }
        int cnt = ar.size();
        List<String> ls = new ArrayList<>(cnt);
        for (int i = 0; i < cnt; i++) {
            try {
                JsonElement el = ar.get(i);
                if (el.isJsonPrimitive()) {
                    String s = Config.getImageUrl(el.getAsString());
                    if (s != null) {
                        ls.add(s);
                    }
                }
            } catch (Exception e) {
                log.warn("", e);
                break;
            }
        }
        return ls;
    }

    /**
     * Any exception gives null: an index beyond the array, a null arr, or an object whose
     * getAsString throws.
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
     * 0 stands for a missing slot, a JSON null and an unparsable value alike. A string such as
     * "12" parses to 12 through getAsInt, while "abc" throws NumberFormatException and gives 0.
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
     * A JSON null or a non-array element makes getAsJsonArray throw, which gives null.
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
     * onErr gets a null exception when the server answered with a non-success status.
     */
    public interface DetailCallback {
        public void onOk(Detail detail);

        public void onErr(String msg, Exception e);
    }
}
