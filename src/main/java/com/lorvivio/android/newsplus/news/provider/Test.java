/*
 * Exports provider data to files in the external storage root. Each method first reads every
 * Region through the provider into a list. It then asks NewsManager.getTopicListCursor for each
 * region's topics and reads the rows as Topic objects. test1 writes the topics as a JSON document
 * of bundles, and test2 writes source text for insert statements.
 */
package com.lorvivio.android.newsplus.news.provider;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.lorvivio.android.util.IOUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Test
{
	public static void test1(Context c) throws JSONException, IOException
	{
		// All regions are collected, and that cursor is closed, before the per-region topic
		// queries open their own cursors.
		List<Region> regions = new ArrayList<Region>();
		Cursor csr = c.getContentResolver().query(Region.CONTENT_URI, null, null, null, null);
		try
		{
			while (csr.moveToNext())
			{
				Region r = new Region(csr);
				regions.add(r);
			}
		}
		finally
		{
			if (csr != null) csr.close();
		}
		
		// Writes a JSON file of feed bundles, one bundle per region with one subscription per topic
		JSONObject bundles = new JSONObject();
		
		for (Region r : regions)
		{
			String ned = r.ned;
			csr = NewsManager.getTopicListCursor(c, ned, false, true);
			
			JSONObject jhobj = null;
			JSONArray subscriptions = null;
			try
			{
				subscriptions = new JSONArray();
				while (csr.moveToNext())
				{
					Topic t = new Topic(csr);
					
					// Keeps the part of the topic uid after the first slash, so a/b gives b; with
					// no slash indexOf returns -1 and the whole uid is kept.
					int slashAt = t.uid.indexOf("/");
					String topicUid = t.uid.substring(slashAt + 1);
					
					String nid = r.ned;
					String tid = topicUid;
					
					// The feed address is the base URL plus topic, ned, cf=all and num=20 query
					// parameters, and the entry id puts feed/ in front of it.
					StringBuilder buff = new StringBuilder();
					String ITEM_FEED_URI = "https://news.google.com/news?output=rss";
					buff.append(ITEM_FEED_URI);
					buff.append("&topic=").append(tid);
					buff.append("&ned=").append(nid);
					buff.append("&cf=all");
					buff.append("&num=20");
					
					jhobj = new JSONObject();
					jhobj.put("id", "feed/" + buff.toString());
					jhobj.put("title", t.title);
					
					subscriptions.put(jhobj);
				}
				// After the topic loop, jhobj is reused for the region's own bundle, which is
				// stored under its ned, so a later region with the same ned replaces an earlier
				// one.
				jhobj = new JSONObject();
				jhobj.put("subscriptions", subscriptions);
				jhobj.put("id", r.ned);
				jhobj.put("title", r.title);
				
				bundles.put(r.ned, jhobj);
			}
			finally
			{
				if (csr != null) csr.close();
			}
		}
		
		// Wraps the bundles object by string concatenation, giving {"bundles":{...}}.
		String json = "{" + "\"bundles\":" + bundles.toString() + "}";
		IOUtilities.writeContent(Environment.getExternalStorageDirectory().getAbsolutePath(), "google_news.json", json);
		
	}
	
	public static void test2(Context c) throws JSONException, IOException
	{
		List<Region> regions = new ArrayList<Region>();
		Cursor csr = c.getContentResolver().query(Region.CONTENT_URI, null, null, null, null);
		try
		{
			while (csr.moveToNext())
			{
				Region r = new Region(csr);
				regions.add(r);
			}
		}
		finally
		{
			if (csr != null) csr.close();
		}
		
		// Writes Java source lines of topic insert statements, one line per region
		StringBuilder buff = new StringBuilder();
		
		for (Region r : regions)
		{
			csr = NewsManager.getTopicListCursor(c, r.ned, false, true);
			
			try
			{
				while (csr.moveToNext())
				{
					Topic t = new Topic(csr);
					
					int slashAt = t.uid.indexOf("/");
					String topicUid = t.uid.substring(slashAt + 1);
					
					String nid = r.ned;
					String lang = r.language;
					String tid = topicUid;
					String title = t.title;
					
					// Each topic becomes text such as SQL_INSERT_STMT_PRE + "('us/en/w',
					// 'World''s')", with a first value of ned/language/tid and the topic title as
					// the second.
					buff.append("SQL_INSERT_STMT_PRE + \"(");
					buff.append("'").append(nid).append("/").append(lang);
					buff.append("/").append(tid);
					// quotes doubled for SQL, then escaped for the Java string
					buff.append("', ").append("'").append(title.replace("'", "''").replace("\"", "\\\"")).append("'");
					buff.append(")").append("\", ");
				}
				// Ends each region's line, so a region with no topics leaves an empty line.
				buff.append("\n");
			}
			finally
			{
				if (csr != null) csr.close();
			}
		}
		
		String txt = buff.toString();
		IOUtilities.writeContent(Environment.getExternalStorageDirectory().getAbsolutePath(), "topic.sql", txt);
		
	}
	
}
