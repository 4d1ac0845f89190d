/*
 * Defines the item_sync SQLite table, where each row holds one text uid, and gives the SQL to
 * create, drop and rebuild it plus column projections for queries. Instances are mutable records
 * that turn into ContentValues for inserts. Upgrading drops and recreates the table, so stored
 * rows are lost.
 */
package com.lorvivio.android.newsplus.reader.provider;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.Serializable;

public class ItemSync implements Serializable, BaseColumns {


	private static final long serialVersionUID = 1L;

	public static final Uri CONTENT_URI = Uri.parse("content://com.lorvivio.android.newsplus.provider.reader/item_sync");

	public static final String TABLE_NAME = "item_sync";

    public long id;

    public static final String _UID = "uid";
    public String uid = "";


    public static final String[] DEFAULT_SELECT = new String[] {
        _ID, _UID,  
    };

    /**
     * Filled by the static block below with table-qualified names such as item_sync.uid, so
     * columns stay unambiguous when a query spans tables.
     */
    public static final String[] PREFIX_SELECT = new String[DEFAULT_SELECT.length];

    static {
        for (int i = 0; i < PREFIX_SELECT.length; i ++) {
            final String col = DEFAULT_SELECT[i];
            PREFIX_SELECT[i] = TABLE_NAME + "." + col;
        }
    }

    public static final String[] SELECT_ID = new String[] { TABLE_NAME + "." + _ID };

    public static final String[] SELECT_COUNT = new String[] { "COUNT(" + _ID + ")" };

    /**
     * The count comes back next to the maximum because MAX of an empty table is NULL while COUNT
     * is 0.
     */
    public static final String[] SELECT_MAX_ID = new String[] { "MAX(" + _ID + ")", "COUNT(" + _ID + ")" };

    public static final String[] SELECT_MIN_ID = new String[] { "MIN(" + _ID + ")", "COUNT(" + _ID + ")" };

    public static final String[] SELECT_UNREAD_COUNT = new String[] { "COUNT(" + _ID + ")" };
    

    public static final String[][] INDEX_COLUMNS = new String[][] { 
        { _UID, },
    };

    public static final String SQL_CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY, " + 
            _UID + " TEXT NOT NULL" + 
            ")";

    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    public static final String[] SQL_UPGRADE = new String[] {
            SQL_DROP_TABLE,
            SQL_CREATE_TABLE,
    };

    /**
     * Both versions are ignored and every upgrade returns drop-then-create.
     */
    public static String[] sqlForUpgrade(int oldVersion, int newVersion) {
        return SQL_UPGRADE;
    }

    /**
     * Only uid is bound, so SQLite assigns the primary key.
     */
    public static final String SQL_INSERT = "INSERT INTO " + TABLE_NAME + 
            " (" + _UID + ") VALUES (?) ";

    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        // An id of 0 or below is left out so SQLite assigns the INTEGER PRIMARY KEY on insert.
        if (id > 0) {
            values.put(_ID, id);
        }
        // The uid column is NOT NULL, so a null uid, as left by clear(), is stored as an empty
        // string.
        values.put(_UID, uid != null ? uid : "");
        return values;
    }
    
   

    public boolean state;

    public ItemSync clear() {
        this.id = 0;
        this.uid = null;
        return this;
    }
    
    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder(256);
        buff.append("Item{");
        buff.append("id=").append(id);
        buff.append(",");
        buff.append("uid=").append(uid);
        return buff.toString();
    }
   
}
