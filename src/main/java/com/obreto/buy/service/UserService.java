/*
 * Keeps the signed-in user's state in static fields: profile, session id, lists of collected
 * products and spaces with the adapters that show them, and sets of normalized keys for membership
 * tests. updtUserInfo posts the sign-in map as a login action. On the main thread, parseInfoJson
 * then fills the session and collections, and procOnUserChange notifies listeners. Collect,
 * uncollect, comment and rename calls change local state first and send an action through
 * notifyServer, which attaches the current session id. A set key is the detail key after its first
 * '.', or the whole key when it has no '.', since indexOf then gives -1; for example "p.123" is
 * stored as "123".
 */
package com.obreto.buy.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.obreto.buy.LoginActivity;
import com.obreto.buy.config.Config;
import com.obreto.buy.model.Item;
import com.obreto.buy.util.ShareSDKUtil;
import com.obreto.buy.util.ThreadUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonStreamParser;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.ya.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserService {
	interface AfterLogin {
		void onEventMainThread(Map<String, String> info);
	}

	public interface OnUserChange {
		void onChange(String userName, String userIcon);
	}

	private static final Logger log = LoggerFactory.getLogger(UserService.class);

	/**
	 * Profile fields are set from the sign-in map and again from the login reply. sessionId is set
	 * only by the reply and is cleared by clearInfo.
	 */
	private static String userName = null;
	private static String userIcon = null;
	private static String sessionId = null;
	private static String userId = null;
	private static Map<String, String> userInfo = null;
	/**
	 * Runs work on the UI thread, where the adapters read the lists.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The live list shown by productAdapter; each newly collected item is inserted at index 0.
	 */
	private static List<Item> productList = new ArrayList<>();
	private static RecyclerView.Adapter productAdapter = null;
	/**
	 * Holds normalized keys, so lookups ignore the part before the first '.'.
	 */
	private static Set<String> productCollection = new HashSet<>();

	private static List<Item> spaceList = new ArrayList<>();
	private static RecyclerView.Adapter spaceAdapter = null;
	private static Set<String> spaceCollection = new HashSet<>();

	/**
	 * Created on first registration. userChangesRemove holds once-only listeners and removals
	 * requested while listeners are being called.
	 */
	private static List<OnUserChange> userChanges = null;
	private static List<OnUserChange> userChangesRemove = null;
	/**
	 * Serves as the dispatch lock and marks the phase: 1 while listeners run, 2 while queued
	 * removals are drained, 0 otherwise.
	 */
	private static AtomicInteger userChangesProcing = new AtomicInteger(0);

	/**
	 * Set by the screen showing an item, and read by collectProduct and collectSpace.
	 */
	private static Item curentProduct = null;
	private static Item curentSpace = null;

	public static List<Item> getProductList() {
		return productList;
	}

	public static List<Item> getSpaceList() {
		return spaceList;
	}

	public static void setCurentProduct(Item item) {
		curentProduct = item;
	}

	public static void setCurentSpace(Item item) {
		curentSpace = item;
	}

	public static void setProductAdapter(RecyclerView.Adapter productAdapter) {
		UserService.productAdapter = productAdapter;
	}

	public static void setSpaceAdapter(RecyclerView.Adapter spaceAdapter) {
		UserService.spaceAdapter = spaceAdapter;
	}

	/**
	 * Does nothing without a current product. Collecting the same item twice adds it to the list
	 * twice, while the set keeps one key.
	 */
	public static void collectProduct() {
		if (curentProduct != null) {
			productList.add(0, curentProduct);

			String s = curentProduct.getDetailKey();
			if (s != null)
				s = s.substring(s.indexOf('.') + 1);

			productCollection.add(s);
			JsonObject json = new JsonObject();
			json.addProperty("action", "collectProduct");
			json.addProperty("key", curentProduct.getDetailKey());
			notifyServer(json, null);

			if (productAdapter != null) {
				// Adapter exceptions are swallowed so they never reach the caller.
				try {
					productAdapter.notifyDataSetChanged();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Same steps as collectProduct, applied to the space list, set and adapter.
	 */
	public static void collectSpace() {
		if (curentSpace != null) {
			spaceList.add(0, curentSpace);

			String s = curentSpace.getDetailKey();
			if (s != null)
				s = s.substring(s.indexOf('.') + 1);

			spaceCollection.add(s);
			JsonObject json = new JsonObject();
			json.addProperty("action", "collectSpace");
			json.addProperty("key", curentSpace.getDetailKey());
			notifyServer(json, null);

			if (spaceAdapter != null) {
				try {
					spaceAdapter.notifyDataSetChanged();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * The set is matched by normalized key and the list by full detail key, and only the first
	 * matching list entry is removed. A null key removes a null set entry and the first item whose
	 * detail key is null. The server gets the unnormalized key.
	 */
	public static void uncollectProduct(String hashKey) {
		if (hashKey != null)
			productCollection.remove(hashKey.substring(hashKey.indexOf('.') + 1));
		else
			productCollection.remove(hashKey);
		
		
		for (int i = 0; i < productList.size(); i++) {
			if (hashKey == null ? productList.get(i).getDetailKey() == null : hashKey.equals(productList.get(i).getDetailKey())) {
				productList.remove(i);
				break;
			}
		}
		
		JsonObject json = new JsonObject();
		json.addProperty("action", "uncollectProduct");
		json.addProperty("key", hashKey);
		notifyServer(json, null);

		if (productAdapter != null) {
			try {
				productAdapter.notifyDataSetChanged();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Mirrors uncollectProduct for spaces.
	 */
	public static void uncollectSpace(String hashKey) {
		if (hashKey != null)
			spaceCollection.remove(hashKey.substring(hashKey.indexOf('.') + 1));
		else
			spaceCollection.remove(hashKey);
		
		for (int i = 0; i < spaceList.size(); i++) {
			if (hashKey == null ? spaceList.get(i).getDetailKey() == null : hashKey.equals(spaceList.get(i).getDetailKey())) {
				spaceList.remove(i);
				break;
			}
		}
		
		JsonObject json = new JsonObject();
		json.addProperty("action", "uncollectSpace");
		json.addProperty("key", hashKey);
		notifyServer(json, null);

		if (spaceAdapter != null) {
			try {
				spaceAdapter.notifyDataSetChanged();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Compares normalized keys, so "x.123" and "y.123" both match a stored "123".
	 */
	public static boolean isProductCollected(String hashKey) {
		if (hashKey != null)
			return productCollection.contains(hashKey.substring(hashKey.indexOf('.') + 1));
		else
			return productCollection.contains(hashKey);
	}

	public static boolean isSpaceCollected(String hashKey) {
		if (hashKey != null)
			return spaceCollection.contains(hashKey.substring(hashKey.indexOf('.') + 1));
		else
			return spaceCollection.contains(hashKey);
	}

	/**
	 * The local name changes at once, whatever the server later replies.
	 */
	public static void changeName(String nName, ActionService.OnNotifyResult cb) {
		userName = nName;
		JsonObject json = new JsonObject();
		json.addProperty("action", "changeName");
		json.addProperty("value", nName);
		notifyServer(json, cb);
	}

	public static void commentProduct(String hashKey, String text, ActionService.OnNotifyResult cb) {
		JsonObject json = new JsonObject();
		json.addProperty("action", "commentProduct");
		json.addProperty("key", hashKey);
		json.addProperty("value", text);
		notifyServer(json, cb);
	}

	public static void commentSpace(String hashKey, String text, ActionService.OnNotifyResult cb) {
		JsonObject json = new JsonObject();
		json.addProperty("action", "commentSpace");
		json.addProperty("key", hashKey);
		json.addProperty("value", text);
		notifyServer(json, cb);
	}

	/**
	 * Runs the task at once only when ShareSDKUtil reports a login and a session exists. Otherwise
	 * the task is wrapped in a once-only listener that runs on the next user-change dispatch,
	 * which includes a sign-out dispatch. When signed in without a session it calls
	 * getAuthorizeInfo. When not signed in it opens LoginActivity, but only if there is a task.
	 */
	public static void doEnsureLogined(final Runnable runnable) {
		if (!ShareSDKUtil.isLogined() || sessionId == null) {
			OnUserChange listener = new OnUserChange() {
				@Override
				public void onChange(String uName, String uIcon) {
					if (runnable != null)
						runnable.run();

					log.warn("AAAAA 1");
				}
			};
			
			log.warn("AAAAA 0");
			
			addOnUserChange(listener, true);
			if (ShareSDKUtil.isLogined())
				ShareSDKUtil.getAuthorizeInfo();
			else if (runnable != null) {
				Context context = Config.getContext();
				Intent intent = new Intent(context, LoginActivity.class);
				context.startActivity(intent);
			}
		} else {
			if (runnable != null)
				runnable.run();
		}
	}

	/**
	 * A null or empty map signs out: it clears the session, collections and profile, then notifies
	 * listeners on the calling thread. A non-empty map starts a login only when there is no
	 * session or the userId differs; the same user with a live session is ignored. The login
	 * request is built and sent from a pool thread.
	 */
	public static void updtUserInfo(final Map<String, String> info) {

		// Only the keys: the values are the user's sign-in data.
		log.warn("user info :\n{}", info == null ? null : info.keySet());

		if (info == null || info.isEmpty()) {
			clearInfo();
			userName = null;
			userIcon = null;
			userId = null;
			userInfo = null;
			procOnUserChange();
		} else if (sessionId==null || !info.get("userId").equals(userId)) {
			userId = info.get("userId");
			userName = info.get("userName");
			userIcon = info.get("userIcon");

			userInfo = info;

			ThreadUtils.runInPool(new Runnable() {
				@Override
				public void run() {
					// The session and collections are cleared first, so until the reply arrives
					// sessionId is null and the lists are empty. If the request fails, listeners
					// are never notified. The lists are changed on the UI thread, where the
					// adapters read them.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							clearInfo();
						}
					});
					JsonObject json = new JsonObject();
					json.addProperty("action", "login");
					// Every sign-in entry becomes a top-level property next to "action".
					for (Map.Entry<String, String> e : info.entrySet()) {
						json.addProperty(e.getKey(), e.getValue());
					}
					String body=json.toString();
					// The body carries the sign-in data, so only its keys are logged.
					log.warn("post :\n{}", json.keySet());
					try {
						Request request = new Request.Builder()
								.url(Config.getServiceUrl(body))
								.post(RequestBody.create(HttpUtils.JSON,body))
								.build();
						HttpUtils.httpClient().newCall(request).enqueue(new Callback() {
							@Override
							public void onFailure(Request request, IOException e) {
								log.warn("network err:" + e.toString(), e);
							}

							@Override
							public void onResponse(Response response) throws IOException {
								if (response.isSuccessful()) {
									ResponseBody body=response.body();
									final String s=body.string();
									body.close();
									// the response carries the session id, so only the URL is logged
									log.warn("post {} result received", response.request().httpUrl());
									// Parsing and dispatch are posted to the main thread because
									// they change the lists the adapters read and listeners may
									// touch the UI.
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											try {
												parseInfoJson(s);
												procOnUserChange();
											} catch (Exception e) {
												log.warn("json err:" + e.toString(), e);
											}
										}
									});
								} else {
									log.warn("err status:" + response.code());
									response.body().close();
								}
							}
						});
					} catch (Exception e) {
						log.warn("Exception! " + e.toString(), e);
					}
				}
			});
		}
	}

	/**
	 * Profile fields are left as they are, and adapters are not told that the lists emptied.
	 */
	private static void clearInfo() {
		sessionId = null;
		productCollection.clear();
		spaceCollection.clear();
		productList.clear();
		spaceList.clear();
	}

	/**
	 * Reads userName, userIcon, sid, p and s from a top-level object; a missing or mistyped key
	 * keeps the current value, and a non-object reply changes nothing. The p and s arrays are
	 * appended to the lists with ItemService.toList, sent to statistics without a callback, and
	 * their normalized keys are added to the sets.
	 */
	private static void parseInfoJson(String s) {
		JsonElement element;
		JsonStreamParser parser = new JsonStreamParser(s);
		if (parser.hasNext()) {
			element = parser.next();
			if (element instanceof JsonObject) {
				JsonObject obj = (JsonObject) element;

				JsonElement value = obj.get("userName");
				if (value != null && value.isJsonPrimitive()) {
					userName = value.getAsString();
				}
				value = obj.get("userIcon");
				if (value != null && value.isJsonPrimitive()) {
					userIcon = value.getAsString();
				}

				value = obj.get("sid");
				if (value != null && value.isJsonPrimitive()) {
					sessionId = value.getAsString();
				}
				
				value = obj.get("p");
				if (value != null && value.isJsonArray()) {
					ItemService.toList((JsonArray)value, productList);
					ActionService.statistics(productList, null);
					String detailKey;
					for (Item it:productList) {
						detailKey = it.getDetailKey();
						if (detailKey != null)
							detailKey = detailKey.substring(detailKey.indexOf('.') + 1);
						productCollection.add(detailKey);
					}
				}
				
				value = obj.get("s");
				if (value != null && value.isJsonArray()) {
					ItemService.toList((JsonArray)value, spaceList);
					ActionService.statistics(spaceList, null);
					
					String detailKey;
					for (Item it:spaceList) {
						detailKey = it.getDetailKey();
						if (detailKey != null)
							detailKey = detailKey.substring(detailKey.indexOf('.') + 1);
						spaceCollection.add(detailKey);
					}
				}
				
				
			}
		}
	}

	/**
	 * sid is added even when no session exists, and Gson writes a null string as JSON null.
	 */
	private static void notifyServer(JsonObject json, ActionService.OnNotifyResult cb) {
		json.addProperty("sid", sessionId);
		ActionService.notifyServer(json, cb);
	}

	/**
	 * A listener already present (by equals) is not added again. A once-only listener is removed
	 * after the next dispatch.
	 */
	public static void addOnUserChange(OnUserChange listener, boolean bOnceOnly) {
		if (userChanges == null)
			userChanges = new ArrayList<>();
		if (userChanges.indexOf(listener) < 0)
			userChanges.add(listener);

		if (bOnceOnly) {
			if (userChangesRemove == null)
				userChangesRemove = new ArrayList<>();
			if (userChangesRemove.indexOf(listener) < 0)
				userChangesRemove.add(listener);
		}
	}

	/**
	 * Listeners are called by index, so one added during dispatch on the same thread is also
	 * called in that pass. A listener's exception is logged and does not stop the others. Queued
	 * removals run only after every listener has been called.
	 */
	private static void procOnUserChange() {
		synchronized (userChangesProcing) {
			userChangesProcing.set(1);

			if (userChanges != null) {
				OnUserChange listener;
				for (int i = 0; i < userChanges.size(); i++) {
					try {
						listener = userChanges.get(i);
						listener.onChange(userName, userIcon);
					} catch (Exception e) {
						log.warn("Exception!" + e.toString(), e);
					}
				}
			}
			userChangesProcing.set(2);
			if (userChangesRemove != null) {
				while (userChangesRemove.size() > 0) {
					userChanges.remove(userChangesRemove.remove(0));
				}
			}
			userChangesProcing.set(0);
		}
	}

	public static void removeOnUserChange(OnUserChange listener) {
		// During phase 1 a removal is queued instead, so the index loop in procOnUserChange does
		// not skip an entry; it is applied in phase 2 of the same dispatch.
		if (userChangesProcing.get() != 1) {
			userChanges.remove(listener);
		} else {
			userChangesRemove.add(listener);
		}
	}

}
