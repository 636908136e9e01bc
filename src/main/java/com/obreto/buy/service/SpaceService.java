/*
 * Caches the page and item counts of the space listing and serves pages from URLs built by Config.
 * The reload flag is set by a data-version listener registered in the static initializer and again
 * after a failed asynchronous load. The next count query or page request then fetches the counts
 * through ItemService.loadInfo before it uses them. The synchronous path loads under the class
 * lock. The callback path loads the counts and then requests the page.
 */
package com.obreto.buy.service;

import com.obreto.buy.config.Config;
import com.obreto.buy.config.OnDataVersionChange;
import com.obreto.buy.model.Item;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceService {
    private static final Logger log = LoggerFactory.getLogger(SpaceService.class);
	/**
	 * Starts true so that the first access loads the counts.
	 */
	static boolean reload = true;
	static {
		Config.addOnDataVersionChangeListener(new OnDataVersionChange() {
			@Override
			public void onChange() {
				reload = true;
			}
		}, false);
	}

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
	 * Pages at or past the page count return null without a request; after a load that left the
	 * count at -1, every non-negative page returns null.
	 */
	public static List<Item> getPage(int page) {
		if (page >= getPageCount())
			return null;
		return ItemService.getPageData(Config.getSpacePageUrl(page));
	}

	/**
	 * When the counts are stale they are fetched first, and the page request is chained inside
	 * onOk so it runs after the counts are stored. This overload does not check page against
	 * pageCount.
	 */
	public static void getPage(final int page, final ItemService.ListCallback cb) {
		if (reload || pageCount < 0) {
			reload = false;
			
			ItemService.loadInfo(Config.getSpaceInfoUrl(), new ItemService.InfoCallback() {
				@Override
				public void onOk(int[] counts) {
					pageCount = counts[0];
					itemCount = counts[1];
					ItemService.getPageData(Config.getSpacePageUrl(page), cb);
				}
				
				@Override
				public void onErr(String msg, Exception e) {
					// Setting reload again makes the next call retry the count load.
					reload = true;
					log.warn(msg, e);
					cb.onErr(msg, e);
				}
			});
		} else {
			ItemService.getPageData(Config.getSpacePageUrl(page), cb);
		}
	}

	/**
	 * reload and the counts are checked again under the class lock, so only one caller loads. The
	 * counts start at -1 and stay -1 if the load fills nothing; the next call loads again.
	 */
	private static void loadInfo() {
		synchronized (SpaceService.class) {
			if (reload || pageCount < 0) {
				reload = false;
				int[] cnts = {-1, -1};
				ItemService.loadInfo(Config.getSpaceInfoUrl(), cnts);
				pageCount = cnts[0];
				itemCount = cnts[1];
			}
		}
	}
}
