/*
 * Fetches the category tree from Config.getCategoryUrl and converts its nested JSON arrays into
 * Category objects. One path runs the fetch through ThreadUtils.runInPoolWait and returns the
 * filled list; the other works asynchronously through a QueryCallback. Both share parseJson, which
 * walks the arrays recursively through array2Cate. They also share the tolerant toStr, toInt and
 * toArray readers, which log and return defaults instead of throwing.
 */
package com.obreto.buy.service;

import com.obreto.buy.config.Config;
import com.obreto.buy.model.Category;
import com.obreto.buy.util.ThreadUtils;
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

public class CategoryService {
	private static final Logger log = LoggerFactory.getLogger(CategoryService.class);
	
	public static List<Category> getAll(){
		final List<Category> ls=new ArrayList<Category>();
		
		ThreadUtils.runInPoolWait(new Runnable() {
			@Override
			public void run() {
				String s=HttpUtils.get(Config.getCategoryUrl(),false);
				if(s!=null)
				{
					try{
					parseJson(s, ls);
					}catch(Exception e)
					{
						log.warn(e.toString(),e);
					}
				}
			}
		});
		// The list stays empty when HttpUtils.get returns null or the reply is not a JSON array.
		return ls;
	}
	
	public static void getAll(final QueryCallback cb) {
		try{
			Request request = new Request.Builder().url(Config.getCategoryUrl()).build();
			HttpUtils.httpClient().newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Request request, IOException e) {
					cb.onErr(e.toString(), e);
				}
				@Override
				public void onResponse(Response response) throws IOException {
					if(response.isSuccessful())
					{
						ResponseBody body = response.body();
						String s=body.string();
						body.close();
						log.warn("get {}:\n{}",response.request().httpUrl(), s);
						try{
							// parseJson may return null for a reply that is not an array, in which
							// case onOk receives null rather than an empty list.
							cb.onOk(parseJson(s, null));
						}catch(Exception e)
						{
							log.warn(e.toString(),e);
							cb.onErr(e.toString(), e);
						}
		            }
					else
					{
						response.body().close();
						cb.onErr("status:"+response.code(),null);
					}
				}
			});
		}catch(Exception e){
			cb.onErr("Exception!", e);
		}			
	}

	private static List<Category> parseJson(String s,List<Category> ls) {
		JsonStreamParser jsonReader=new JsonStreamParser(s);
		if(jsonReader.hasNext()){
			JsonArray arr = null;
			try{
			JsonElement jElt=jsonReader.next();
			 arr=jElt.getAsJsonArray();
			}catch(Exception e)
			{
				return null;
			}
			return array2Cate(arr, 0,ls);				
		}
		return null;
	}

	/**
	 * Each entry is an array: index 0 is the id, index 1 goes through Config.getImageUrl and index
	 * 2 is passed as is. Index 3, when present, is a child array parsed with this id as parent.
	 * For example, [[7,"a","b",[[9,"c","d"]]]] gives one root with parent 0 and id 7, holding one
	 * child with parent 7, id 9 and null children. Entries that are not arrays are skipped.
	 */
	private static List<Category> array2Cate(JsonArray array, int parentId,List<Category> ls) {
		if(array!=null)
		{
			int cnt=array.size();
			if(ls==null)ls=new ArrayList<Category>(cnt);
			for(int i=0;i<cnt;i++)
			{
				JsonArray arr=toArray(array, i);
				if(arr!=null)
				{
					int id=toInt(arr, 0);
					ls.add(new Category(parentId, id, Config.getImageUrl(toStr(arr, 1)), toStr(arr, 2), 
							arr.size()>3? array2Cate(toArray(arr, 3), id,null):null ));
				}
			}
			return ls;
		}
		return null;
	}
	

	public static String toStr(JsonArray arr,int ind)
	{
		try{
			JsonElement json=arr.get(ind);
			if(!json.isJsonNull())
			return json.getAsString();
		}catch(Exception e)
		{
			log.warn("", e);
		}
		return null;
	}
	
	public static int toInt(JsonArray arr,int ind)
	{
		try{
			JsonElement json=arr.get(ind);
			if(!json.isJsonNull())
			return json.getAsInt();
			}catch(Exception e)
			{
				log.warn("", e);
			}
		return 0;
	}
	
	/**
	 * After logging, returns null when the index is out of range or the element is not an array,
	 * including a JSON null.
	 */
	public static JsonArray toArray(JsonArray arr,int ind)
	{
		try{
			JsonElement json=arr.get(ind);
			return json.getAsJsonArray();
		}catch(Exception e)
		{
			log.warn("", e);
		}
		return null;
	}
	
	public interface QueryCallback {
		void onErr(String msg,Exception e);
		void onOk(List<Category> ls);
	}
}
