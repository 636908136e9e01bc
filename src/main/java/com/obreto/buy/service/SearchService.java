/*
 * Fetches hot-search keywords and runs keyword searches against the backend. hotSearchKey sends an
 * OkHttp GET that may be answered from a cached copy up to a day old. It flattens the JSON array
 * reply into one list of strings and passes it to the callback on OkHttp's worker thread, or null
 * on any failure. search sends an action object through ActionService.notifyServer and turns the
 * reply's data array into Items with ItemService.toList. Non-empty pages then go through
 * ActionService.statistics before the list callback gets them.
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

public class SearchService {
	public interface HotSearchKeyCallback {
		void onResult(List<String> keys);
	}

	private static final Logger log = LoggerFactory.getLogger(SearchService.class);

	/**
	 * A null callback means no request is sent at all. The callback gets null on network failure,
	 * a non-2xx status or a parse error, and otherwise the flattened list, which may be empty.
	 */
	public static void hotSearchKey(final HotSearchKeyCallback cb) {
		if (cb == null) {
			return;
		}

		Request request = new Request.Builder()
				.cacheControl(new CacheControl.Builder().maxAge(1, TimeUnit.DAYS).build())
				.url(Config.getHotSearchKeyUrl()).build();
		
		HttpUtils.httpClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				cb.onResult(null);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				if (response.isSuccessful()) {
					ResponseBody body=response.body();
					// string() reads the whole body into memory; closing it afterwards releases
					// the connection for reuse.
					String s=body.string();
					body.close();
					log.warn("result:\n{}", s);
					List<String> products = new ArrayList<>();
					try {
						parseHotKeyJson(s, products);
					} catch (Exception e) {
						log.warn(e.toString(), e);
						// Groups parsed before the error are discarded, so the caller sees null
						// rather than a partial list.
						products = null;
					}
					cb.onResult(products);
				} else {
					log.warn("err status:" + response.code());
					response.body().close();
					cb.onResult(null);
				}
			}
		});
	}
	
	/**
	 * Expects a top-level array of [label, [key, ...]] pairs and emits each label with ':'
	 * appended, followed by its keys; for example [["Hot",["a","b"]]] yields "Hot:", "a", "b". Any
	 * other shape fails a cast and throws, which the caller catches. Empty input adds nothing.
	 */
	private static void parseHotKeyJson(String s, List<String> lst) {
		JsonArray root, arr;
		JsonStreamParser parser=new JsonStreamParser(s);
		if (parser.hasNext()) {
			root=(JsonArray)parser.next();
			for (JsonElement en:root) {
				lst.add(((JsonArray)en).get(0).getAsString()+":");
				arr=(JsonArray)((JsonArray)en).get(1);
				for (JsonElement e:arr) {
					lst.add(e.getAsString());
				}
			}
		}
	}
	
	/**
	 * A null or blank txt returns without calling cb. The text is sent trimmed; page and type are
	 * sent unchanged.
	 */
	public static void search(int page, int type, String txt, final ItemService.ListCallback cb) {
		if (txt == null || txt.trim().length() == 0) {
			return;
		}
		
		JsonObject json = new JsonObject();
		json.addProperty("action", "search");
		json.addProperty("dataVersion", Config.getDataVersion());
		json.addProperty("type", type);
		json.addProperty("param", txt.trim());
		json.addProperty("page", page);
		
		ActionService.OnNotifyResult onReply = new ActionService.OnNotifyResult() {
			@Override
			public void onResult(String result) {
				if (result != null) {
					final List<Item> ls = new ArrayList<>();

					log.warn("XXXXX:" + result);
					try {
						parsePageJson(result, ls);
					} catch (Exception e) {
						if (cb != null)
							cb.onErr("Exception!", e);
						return;
					}
					
					// statistics is only called for non-empty pages, and cb.onOk waits for it to
					// finish whatever bOk is. An empty page is reported at once.
					if (ls.size() > 0) {
						ActionService.statistics(ls, new ActionService.OnServerRequestOver() {
							@Override
							public void onOk(boolean bOk) {
								if (cb != null)
									cb.onOk(ls);
							}
						});
					} else {
						if (cb != null)
							cb.onOk(ls);
					}
				} else {
					// A null reply is reported as an error with a fixed message and no exception.
					if (cb != null) cb.onErr("无结果", null);
				}
			}
		};
		
		ActionService.notifyServer(json, onReply);
	}
	
	/**
	 * Expects an object whose boolean "result" gates the "data" array. When result is false the
	 * list stays empty, so the caller reports an empty page. A missing "result" makes getAsBoolean
	 * throw, which the caller turns into onErr.
	 */
	private static void parsePageJson(String s, List<Item> ls) {
		JsonObject root;
		JsonStreamParser parser=new JsonStreamParser(s);
		if (parser.hasNext()) {
			root=(JsonObject)parser.next();
			JsonElement vl = root.get("result");
			if (vl.getAsBoolean()) {
				vl = root.get("count");
				int count = vl.getAsInt();
				vl = root.get("data");
				JsonArray array=vl.getAsJsonArray();
				ItemService.toList(array, ls);
			}
		}
	}
}
