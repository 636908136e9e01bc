/*
 * Sends action events and statistics or comment queries to the service as JSON POST bodies through
 * notifyServer. notifyServer posts asynchronously on the shared HTTP client and hands the response
 * text, or null on failure, to an OnNotifyResult. The share and link-click events pass no
 * callback, so their outcome is dropped. The query methods parse the reply into caller-supplied
 * Items or Comment lists, then report success through OnServerRequestOver. Statistics ids come
 * from key2id and are matched back to Items through a map built before the request is sent.
 */
package com.obreto.buy.service;

import com.obreto.buy.config.Config;
import com.obreto.buy.model.Comment;
import com.obreto.buy.model.Item;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonStreamParser;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.ya.utils.HttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionService {
	private static final Logger log = LoggerFactory.getLogger(ActionService.class);
	
	public static void shareProduct(String hashKey) {
		JsonObject json=new JsonObject();
		json.addProperty("action", "shareProduct");
		json.addProperty("key", hashKey);
		notifyServer( json,null) ;
	}
	
	public static void shareSpace(String hashKey) {
		JsonObject json=new JsonObject();
		json.addProperty("action", "shareSpace");
		json.addProperty("key", hashKey);
		notifyServer( json,null) ;
	}
	
	/**
	 * Like the share events, this sends with no callback, so neither success nor failure is
	 * reported.
	 */
	public static void linkClick(String hashKey,String url) {
		JsonObject json=new JsonObject();
		json.addProperty("action", "linkClick");
		json.addProperty("key", hashKey);
		json.addProperty("url", url);
		notifyServer( json,null) ;
	}

	/**
	 * Sends one id for each Item that key2id accepts and updates those Items in place from the
	 * reply. Items whose ids coincide share one map slot, so the id is sent twice but only the
	 * last of those Items receives counts.
	 */
	public static void statistics(final List<Item> its,final OnServerRequestOver cb) {
		JsonArray array=new JsonArray();
		final Map<String,Item> map=new HashMap<>();
		for(Item it:its)
		{
			String s=key2id(it);
			if(s!=null)
			{
				array.add(new JsonPrimitive(s));
				map.put(s, it);
			}
		}
		JsonObject json=new JsonObject();
		json.addProperty("action", "statistics");
		json.add("key", array);
		// Runs on the HTTP client's callback thread. It reports true whenever the reply parsed
		// without a top-level exception, even if no row matched an Item.
		notifyServer(json, new OnNotifyResult() {
			@Override
			public void onResult(String result) {
				if(result!=null)
				{
					try {
						parseStatisticsJson(result,map);
						if(cb!=null)cb.onOk(true);
						return;
					} catch (Exception e) {
						log.warn("Exception!"+e.toString(), e);
					}
				}
				if(cb!=null)cb.onOk(false);
			}
		});
	}
	
	/** Builds the statistics id: "P" or "S" followed by the detail key after its first '.'. */
	private static String key2id(Item it) {
		String s=it.getDetailKey();
		if(s!=null)
		{
			// Without a '.', indexOf gives -1 and substring(0) keeps the whole key. For a product,
			// "ab.12" gives "P12" and "ab" gives "Pab"; items of any other kind get null.
			int n=s.indexOf('.');
			s=s.substring(n+1);
			switch(it.getType())
			{
			case ITEM_PRODUCT: return "P"+s;
			case ITEM_SPACE: return "S"+s;
			}
		}
		return null;
	}

	public static void statistics(Item it,final OnServerRequestOver cb) {
		final JsonArray array=new JsonArray();
		String id=key2id(it);
		// With no usable id, the callback gets false at once and no request is made.
		if(id==null){if(cb!=null)cb.onOk(false);return;}
		array.add(new JsonPrimitive(id));
		final Map<String,Item> map=new HashMap<>();
		map.put(id, it);
		JsonObject json=new JsonObject();
		json.addProperty("action", "statistics");
		json.add("key", array);
		notifyServer(json, new OnNotifyResult() {
			@Override
			public void onResult(String result) {
				if(result!=null)
				{
					try {
						parseStatisticsJson(result,map);
						if(cb!=null)cb.onOk(true);
						return;
					} catch (Exception e) {
						log.warn("Exception!"+e.toString(), e);
					}
				}
				if(cb!=null)cb.onOk(false);
			}
		});
	}
	
	/**
	 * Reads only the first JSON value and expects {"data":[[id, collections, shares, comments,
	 * link clicks], ...]}. Rows with fewer than five entries or unknown ids are skipped, and a bad
	 * row is logged without stopping the rest.
	 */
	private static void parseStatisticsJson(String s,Map<String,Item> map) {
		log.warn(s);
		JsonStreamParser jsonReader=new JsonStreamParser(s);
		if(jsonReader.hasNext()){
			JsonElement jElt=jsonReader.next();
			if(jElt instanceof JsonObject){
				JsonObject job=(JsonObject) jElt;
				JsonElement data=job.get("data");
				if(data!=null && data.isJsonArray())
				{
					JsonArray arr=(JsonArray) data;
					for(JsonElement e:arr)
					{
						try{
						if(e.isJsonArray())
						{
							JsonArray ar=(JsonArray) e;
							if(ar.size()>=5)
							{
								String k=ar.get(0).getAsString();
								Item it=map.get(k);
								if(it!=null)
								{
									it.setCollection(ar.get(1).getAsInt());
									it.setShare(ar.get(2).getAsInt());
									it.setComment(ar.get(3).getAsInt());
									it.setLinkClick(ar.get(4).getAsInt());
								}
							}
						}
						}catch(Exception e1){
							log.warn("Exception!"+e.toString(), e1);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Appends parsed comments to the caller's list without clearing it first, so two calls with
	 * the same list duplicate entries.
	 */
	public static void getCommentProduct(String hashKey,final List<Comment> comments,final OnServerRequestOver cb) {
		JsonObject json=new JsonObject();
		json.addProperty("action", "getCommentProduct");
		json.addProperty("key", hashKey);
		notifyServer( json,new OnNotifyResult() {
			@Override
			public void onResult(String result) {
				if(result!=null)
				{
					try{
						parseCommentJson(result, comments);
					}catch(Exception e){
						log.warn("Exception!"+e.toString(), e);
						if(cb!=null)cb.onOk(false);
						return;
					}
					if(cb!=null)cb.onOk(true);
				}
				else {
					if(cb!=null)cb.onOk(false);
				}
			}
		}) ;
	}
	
	
	
	private static void parseCommentJson(String s,List<Comment> comments) {
		JsonStreamParser jsonReader=new JsonStreamParser(s);
		if(jsonReader.hasNext()){
			JsonElement jElt=jsonReader.next();
			if(jElt instanceof JsonObject){
				JsonObject job=(JsonObject) jElt;
				JsonElement data=job.get("data");
				if(data!=null && data.isJsonArray())
				{
					JsonArray arr=(JsonArray) data;
					for(JsonElement e:arr)
					{
						try{
						if(e.isJsonArray())
						{
							JsonArray ar=(JsonArray) e;
							// Rows with fewer than four entries are skipped; the Comment takes
							// entries 0, 1, 3 and 2, in that argument order.
							if(ar.size()>=4)
							comments.add(new Comment(ItemService.toStr(ar,0), ItemService.toStr(ar,1),
									ItemService.toStr(ar,3), ItemService.toStr(ar,2)) );
						}
						}catch(Exception e1){
							log.warn("Exception!"+e.toString(), e1);
						}
					}
				}
			}
		}
	}			
	
	/**
	 * Returns the long at ind, or 0 for a JSON null, a missing index or a non-numeric value;
	 * failures are swallowed without logging.
	 */
	static long toLong(JsonArray arr,int ind)
	{
		try{
			JsonElement json=arr.get(ind);
			if(!json.isJsonNull())
			return json.getAsLong();
		}catch(Exception e)
		{
		}
		return 0;
	}

	/**
	 * Follows the same flow as getCommentProduct and differs only in the action name sent.
	 */
	public static void getCommentSpace(String hashKey,final List<Comment> comments,final OnServerRequestOver cb) {
		JsonObject json=new JsonObject();
		json.addProperty("action", "getCommentSpace");
		json.addProperty("key", hashKey);
		notifyServer( json,new OnNotifyResult() {
			@Override
			public void onResult(String result) {
				if(result!=null)
				{
					try{
						parseCommentJson(result, comments);
					}catch(Exception e){
						log.warn("Exception!"+e.toString(), e);
						if(cb!=null)cb.onOk(false);
						return;
					}
					if(cb!=null)cb.onOk(true);
				}
				else {
					if(cb!=null)cb.onOk(false);
				}
			}
		}) ;
	}
	
	/**
	 * Receives true when the request succeeded and its reply was parsed, and false otherwise.
	 */
	public interface OnServerRequestOver {
		void onOk(boolean b);
	} 

	/**
	 * Receives the response text, or null when the request failed, the status was unsuccessful or
	 * building the request threw.
	 */
	public interface OnNotifyResult {
		public void onResult(String json);
	}
		
	/**
	 * Posts the JSON body to the URL that Config.getServiceUrl derives from it, then returns at
	 * once. If cb is given, it later receives the body of a successful response, or null on a
	 * network error or an unsuccessful status. A failure while building or enqueuing the request
	 * reports null synchronously on the caller's thread.
	 */
	static void notifyServer(JsonObject json,final OnNotifyResult cb) {
		final String body=json.toString();
		// The body may carry the session id, so only its action is logged.
		log.warn("post {}", json.get("action"));
		try{
			Request request = new Request.Builder()
			.url(Config.getServiceUrl(body))
			.post(RequestBody.create(HttpUtils.JSON,body))
            .build();
			HttpUtils.httpClient().newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Request request, IOException e) {
					log.warn("notify err:"+e.toString(), e);
					if(cb!=null)cb.onResult(null);
				}
				@Override
				public void onResponse(Response response) throws IOException {
					if(response.isSuccessful())
					{
						ResponseBody body = response.body();
						String s=body.string();
						// The body is closed on both paths so that the connection is released.
						body.close();
						log.warn("post {} result:\n{}",response.request().httpUrl(), s);
						if(cb!=null)cb.onResult(s);
						return;
		            }
					log.warn("err status:"+response.code());
					response.body().close();
					if(cb!=null)cb.onResult(null);
				}
			});
		}catch(Exception e){
			log.warn("Exception! "+e.toString(), e);
			if(cb!=null)cb.onResult(null);
		}			
	}
}
