/*
 * Holds the schema constants of the topic2item table, which links a topic uid to an item uid and
 * stores an integer action and a sync time, each defaulting to 0.
 */
package com.lorvivio.android.newsplus.news.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.io.Serializable;

public class Topic2Item implements Serializable, BaseColumns
{
	private static final long	serialVersionUID		= 1L;
	
	/**
	 * ACTION_NONE equals the action column's default of 0, while ACTION_ADD and ACTION_REMOVE are
	 * 1 and -1.
	 */
	public static final int		ACTION_NONE				= 0;
	public static final int		ACTION_ADD				= 1;
	public static final int		ACTION_REMOVE			= -1;
	
	public static final Uri		CONTENT_URI				= Uri.parse("content://com.lorvivio.android.newsplus.provider.news/topic2item");
	
	public static final String	TABLE_NAME				= "topic2item";
	public static final String	_TOPIC_UID				= "topic_uid";
	public static final String	_ITEM_UID				= "item_uid";
	public static final String	_ACTION					= "action";
	public static final String	_SYNC_TIME				= "sync_time";
	
	public static final String	SQL_CREATE_TABLE		= "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY, " + _TOPIC_UID
																+ " TEXT NOT NULL," + _ITEM_UID + " TEXT NOT NULL," + _ACTION + " INTEGER NOT NULL DEFAULT 0," + _SYNC_TIME
																+ " INTEGER NOT NULL DEFAULT 0" + ")";
	
	public static final String[]	SELECT_ID				= new String[]
																{ _ID
																};
	
	/**
	 * Three single-column sets: _id, topic_uid and item_uid.
	 */
	public static final String[][]	INDEX_COLUMNS			= new String[][]
																{
																{ _ID },
																{ _TOPIC_UID },
																{ _ITEM_UID }
																};
	
	/**
	 * Ignores both versions and returns no statements, unlike Region, whose upgrade drops and
	 * recreates its table.
	 */
	public static String[] sqlForUpgrade(int oldVersion, int newVersion)
	{
		return new String[0];
	}
	
}
