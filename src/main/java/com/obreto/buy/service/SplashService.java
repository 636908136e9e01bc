/*
 * Fetches the list of splash image URLs and reports it only when the server's splash version
 * differs from the last one stored in SharedPreferences. info sends a GET that may be answered
 * from a cached copy up to a day old. parseSplashJson reads the version from the first element and
 * has checkVersion compare and store it, then maps the remaining entries to image URLs through
 * Config.getSplashImageUrl. The callback gets null when there is nothing new or anything fails.
 */
package com.obreto.buy.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.obreto.buy.config.Config;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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

public class SplashService {
	public interface SplashCallback {
		void onResult(List<String> sps);
	}

	private static final Logger log = LoggerFactory.getLogger(SplashService.class);

	/**
	 * A null callback means no request is sent.
	 */
	public static void info(final SplashCallback cb) {
		if (cb == null) {
			return;
		}

		Request request = new Request.Builder()
				.cacheControl(new CacheControl.Builder().maxAge(1, TimeUnit.DAYS).build())
				.url(Config.getSplashUrl()).build();
		
		HttpUtils.httpClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				cb.onResult(null);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				if (response.isSuccessful()) {
					ResponseBody body=response.body();
					String s=body.string();
					body.close();
					log.warn("result:\n{}", s);
					List<String> sps = new ArrayList<>();
					try {
						parseSplashJson(s, sps);
						// An empty list, including the case where the version did not change, is
						// reported as null.
						if (sps.size() == 0) cb.onResult(null);
						else cb.onResult(sps);
					} catch (Exception e) {
						log.warn(e.toString(), e);
						cb.onResult(null);
					}
				} else {
					log.warn("err status:" + response.code());
					response.body().close();
					cb.onResult(null);
				}
			}
		});
	}
	
	/**
	 * Expects [version, "url", ...]; for example [3, " a.jpg ", ""] with stored version 2 stores 3
	 * and yields one URL built from "a.jpg". The blank entry is skipped. If the version is
	 * unchanged it returns before any URL is added.
	 */
	private static void parseSplashJson(String s, List<String> lst) {
		JsonArray root;
		JsonStreamParser parser=new JsonStreamParser(s);
		if (parser.hasNext()) {
			root=(JsonArray)parser.next();
			String url;
			boolean chk = true;
			for (JsonElement en:root) {
				if (chk) {
					chk = false;
					if (!checkVersion(en.getAsInt())) {
						return;
					}
				} else {
					url = en.getAsString();
					if (url != null) {
						url = url.trim();
						if (url.length() != 0)
							lst.add(Config.getSplashImageUrl(url));
					}
				}
			}
		}
	}
	
	/**
	 * Returns true only when version differs from the stored value, which defaults to 0, so a
	 * server version of 0 on first run counts as unchanged. The new version is stored as soon as
	 * it is seen, before any image is shown; apply updates the preferences in memory at once and
	 * writes them to disk in the background.
	 */
	private static boolean checkVersion(int version) {
		boolean changed = false;
		SharedPreferences preferences = Config.getContext().getSharedPreferences("Config", Context.MODE_PRIVATE);
		int ov = preferences.getInt("splashVersion", 0);
		if (ov != version) {
			preferences.edit().putInt("splashVersion", version).apply();
			changed = true;
		}
		return changed;
	}
}
