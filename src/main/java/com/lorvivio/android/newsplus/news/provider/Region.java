/*
 * Defines the region table of the news content provider and maps its rows to Region objects.
 * Static constants hold the table's name, columns, create, drop and seed SQL, and its projections
 * and index column sets; the static block fills the arrays that depend on each other. Instances
 * are built from a cursor row, turned back into ContentValues for writes, and compared by id alone
 * in equals and hashCode. getRegionBy and getRegionByNed query CONTENT_URI through a
 * ContentResolver and return the first matching row or null. getLanguage maps a region code to a
 * language without touching the database.
 */
package com.lorvivio.android.newsplus.news.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.Serializable;

public class Region implements Serializable, BaseColumns
{
	private static final long	serialVersionUID			= 1L;
	
	//            `id` (long)
	//            `ned` (string)
	//            `language` (string)
	//            `title` (string)
	
	public static final Uri		CONTENT_URI					= Uri.parse("content://com.lorvivio.android.newsplus.provider.news/region");
	
	public static final String	TABLE_NAME					= "region";
	public static final String	_NED						= "ned";
	public static final String	_LANGUAGE					= "language";
	/**
	 * The title field is stored in and read from this name column; id, ned and language use
	 * columns of their own names.
	 */
	public static final String	_NAME						= "name";
	
	public static final String	SQL_DROP_TABLE				= "DROP TABLE IF EXISTS " + TABLE_NAME;
	/**
	 * _ID is an INTEGER PRIMARY KEY, so SQLite assigns it on insert when none is given; the other
	 * three columns reject NULL, so an insert with a null ned, language or title fails.
	 */
	public static final String	SQL_CREATE_TABLE			= "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY, " + _NED + " TEXT NOT NULL," + _LANGUAGE
																	+ " TEXT NOT NULL," + _NAME + " TEXT NOT NULL)";
	
	public static final String[]	DEFAULT_SELECT;
	/**
	 * Holds the same columns as DEFAULT_SELECT, each qualified with the table name (for example
	 * region.ned), for queries where a bare column name could be ambiguous.
	 */
	public static final String[]	PREFIX_SELECT;
	public static final String[]	SELECT_ID					= new String[]
																{ _ID
																};
	
	/**
	 * One complete INSERT per seed region; on an empty table SQLite numbers the rows 1, 2, 3 in
	 * array order, because _ID is an INTEGER PRIMARY KEY.
	 */
	public static final String[]	SQL_INIT_STMTS;
	
	/**
	 * Each inner array is one column set, here _id alone and ned alone; the create statement puts
	 * no UNIQUE constraint on ned, so duplicate codes can be stored.
	 */
	public static final String[][]	INDEX_COLUMNS				= new String[][]
																{
																{ _ID },
																{ _NED }
																};
	
	/**
	 * Ends with VALUES and a space, so a caller appends one parenthesized tuple giving ned,
	 * language and name in that order.
	 */
	public static final String		SQL_INSERT_STMT_PRE			= "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES ";
	
	public static final String[]	SQL_UPGRADE;
	
	/**
	 * Ignores both version numbers and returns the shared SQL_UPGRADE array, which drops and
	 * recreates the table and so removes every row. The seed inserts are not part of it, so the
	 * table stays empty until SQL_INIT_STMTS are run. Callers receive the array itself, so writing
	 * into it changes later results.
	 */
	public static String[] sqlForUpgrade(int oldVersion, int newVersion)
	{
		return SQL_UPGRADE;
	}
	
	static
	{
		// DEFAULT_SELECT must be filled before PREFIX_SELECT, whose length and entries are taken
		// from it.
		DEFAULT_SELECT = new String[]
							{ _ID
							, _NED
							, _LANGUAGE
							, _NAME
							};
		PREFIX_SELECT = new String[DEFAULT_SELECT.length];
		for (int i = 0; i < PREFIX_SELECT.length; i++)
		{
			// Builds each entry as table name, a dot, then the column; for example ned becomes
			// region.ned.
			PREFIX_SELECT[i] = TABLE_NAME + "." + DEFAULT_SELECT[i];
		}
		
		// Each statement inserts one region with its code, language and display name, with
		// non-ASCII names written as Java Unicode escapes. These ned and language pairs are the
		// same pairs, in the same order, as the branches of getLanguage, so a new region needs an
		// entry in both places.
		SQL_INIT_STMTS = new String[]
							{ "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('es_ar', 'es', 'Argentina')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('au', 'en', 'Australia')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('nl_be', 'nl', 'Belgi\u00eb')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('fr_be', 'fr', 'Belgique')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('en_bw', 'en', 'Botswana')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('pt-BR_br', 'pt-BR', 'Brasil')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('ca', 'en', 'Canada English')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('fr_ca', 'fr', 'Canada Fran\u00e7ais')"
							, "INSERT INTO "
									                  + TABLE_NAME
									                  + " ("
									                  + _NED
									                  + ", "
									                  + _LANGUAGE
									                  + ", "
									                  + _NAME
									                  + ") VALUES "
									                  + "('cs_cz', 'cs', '\u010cesk\u00e1 republika')"                                                                 // = Czech
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('es_cl', 'es', 'Chile')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('es_co', 'es', 'Colombia')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('es_cu', 'es', 'Cuba')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('de', 'de', 'Deutschland')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('es', 'es', 'Espa\u00f1a')"
							, "INSERT INTO "
									                  + TABLE_NAME
									                  + " ("
									                  + _NED
									                  + ", "
									                  + _LANGUAGE
									                  + ", "
									                  + _NAME
									                  + ") VALUES "
									                  + "('es_us', 'es', 'Estados Unidos')"                                                                         // = United States en Espa\u00f1ol
							,
							"INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('en_et', 'en', 'Ethiopia')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('fr', 'fr', 'France')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('en_gh', 'en', 'Ghana')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('in', 'en', 'India')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('en_ie', 'en', 'Ireland')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('en_il', 'en', 'Israel English')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('it', 'it', 'Italia')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('en_ke', 'en', 'Kenya')"
							,
							"INSERT INTO "
									+ TABLE_NAME
									+ " ("
									+ _NED
									+ ", "
									+ _LANGUAGE
									+ ", "
									+ _NAME
									+ ") VALUES "
									+ "('hu_hu', 'hu', 'Magyarorsz\u00e1g')" // = Magyar / Hungarian
							,
							"INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('en_my', 'en', 'Malaysia')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('fr_ma', 'fr', 'Maroc')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('es_mx', 'es', 'M\u00e9xico')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('en_na', 'en', 'Namibia')"
							,
							"INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('nl_nl', 'nl', 'Nederland')" // = Dutch
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('nz', 'en', 'New Zealand')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('en_ng', 'en', 'Nigeria')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('no_no', 'no', 'Norge')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('de_at', 'de', '\u00d6sterreich')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('en_pk', 'en', 'Pakistan')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('es_pe', 'es', 'Per\u00fa')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('en_ph', 'en', 'Philippines')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
							+ "('pl_pl', 'pl', 'Polska')" // = Polish
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('pt-PT_pt', 'pt-PT', 'Portugal')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('de_ch', 'de', 'Schweiz')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('fr_sn', 'fr', 'S\u00e9n\u00e9gal')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('en_sg', 'en', 'Singapore')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('en_za', 'en', 'South Africa')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('fr_ch', 'fr', 'Suisse')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('sv_se', 'sv', 'Sverige')" // = Swedish
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('en_tz', 'en', 'Tanzania')"
							,
							"INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('tr_tr', 'tr', 'T\u00fcrkiye')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('uk', 'en', 'U.K.')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('us', 'en', 'U.S.')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('en_ug', 'en', 'Uganda')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('es_ve', 'es', 'Venezuela')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('vi_vn', 'vi', 'Vi\u1ec7t Nam (Vietnam)')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('en_zw', 'en', 'Zimbabwe')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('el_gr', 'el', '\u0395\u03bb\u03bb\u03ac\u03b4\u03b1 (Greece)')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('ru_ru', 'ru', '\u0420\u043e\u0441\u0441\u0438\u044f (Russia)')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('sr_rs', 'sr', '\u0421\u0440\u0431\u0438\u0458\u0430 (Serbia)')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('ru_ua', 'ru', '\u0423\u043a\u0440\u0430\u0438\u043d\u0430 / \u0440\u0443\u0441\u0441\u043a\u0438\u0439 (Ukraine)')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('uk_ua', 'uk', '\u0423\u043a\u0440\u0430\u0457\u043d\u0430 / \u0443\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430 (Ukraine)')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('iw_il', 'iw', '\u05d9\u05e9\u05e8\u05d0\u05dc (Israel)')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES " + "('ar_ae', 'ar', '\u0627\u0644\u0625\u0645\u0627\u0631\u0627\u062a (UAE)')"
							, "INSERT INTO "
									                        + TABLE_NAME
									                        + " ("
									                        + _NED
									                        + ", "
									                        + _LANGUAGE
									                        + ", "
									                        + _NAME
									                        + ") VALUES "
									                        + "('ar_sa', 'ar', '\u0627\u0644\u0633\u0639\u0648\u062f\u064a\u0629 (KSA)')"                             // = Saudi Arabia
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('ar_me', 'ar', '\u0627\u0644\u0639\u0627\u0644\u0645 \u0627\u0644\u0639\u0631\u0628\u064a (Arabic)')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('ar_lb', 'ar', '\u0644\u0628\u0646\u0627\u0646 (Lebanon)')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('ar_eg', 'ar', '\u0645\u0635\u0631 (Egypt)')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('hi_in', 'hi', '\u0939\u093f\u0928\u094d\u0926\u0940 (India)')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('ta_in', 'ta', '\u0ba4\u0bae\u0bbf\u0bb4\u0bcd(India)')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('te_in', 'te', '\u0c24\u0c46\u0c32\u0c41\u0c17\u0c41 (India)')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('ml_in', 'ml', '\u0d2e\u0d32\u0d2f\u0d3e\u0d33\u0d02 (India)')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('kr', 'ko', '\ud55c\uad6d (Korea)')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('cn', 'zh-CN', '\u4e2d\u56fd\u7248 (China)')"
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('tw', 'zh-TW', '\u53f0\u7063\u7248 (Taiwan)')"                                                                      // = Traditional Chinese
							, "INSERT INTO " + TABLE_NAME + " (" + _NED + ", " + _LANGUAGE + ", " + _NAME + ") VALUES "
									+ "('hk', 'zh-TW', '\u9999\u6e2f\u7248 (Hong Kong)')"
							};
		
		// The drop comes before the create, so the table is rebuilt from the current
		// SQL_CREATE_TABLE schema.
		SQL_UPGRADE = new String[] { SQL_DROP_TABLE, SQL_CREATE_TABLE };
	}
	
	/**
	 * Row id; a value of 0 or less means it is not yet stored, and toContentValues then leaves _ID
	 * out.
	 */
	public long		id;
	public String	ned;
	public String	language;
	public String	title;
	
	/**
	 * Reads the row the cursor is positioned on, looking each column up by name, so the cursor
	 * must sit on a row and include _id, ned, language and name; the cursor is neither moved nor
	 * closed here.
	 */
	public Region(Cursor csr)
	{
		this.id = csr.getLong(csr.getColumnIndex(_ID));
		this.ned = csr.getString(csr.getColumnIndex(_NED));
		this.language = csr.getString(csr.getColumnIndex(_LANGUAGE));
		this.title = csr.getString(csr.getColumnIndex(_NAME));
	}
	
	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		// An id of 0 or less is left out so an insert lets SQLite assign the key; a positive id is
		// written, which on insert sets that key explicitly.
		if (this.id > 0)
		{
			values.put(_ID, this.id);
		}
		values.put(_NED, this.ned);
		values.put(_LANGUAGE, this.language);
		values.put(_NAME, this.title);
		return values;
	}
	
	public Uri getContentUri()
	{
		// Appends the id as the last path segment, so id 5 gives CONTENT_URI followed by /5, and
		// an unsaved region gives /0.
		return ContentUris.withAppendedId(Region.CONTENT_URI, this.id);
	}
	
	/**
	 * Resets every field to its default value and returns the same instance, so the call can be
	 * chained.
	 */
	public Region clear()
	{
		this.id = 0L;
		this.ned = null;
		this.language = null;
		this.title = null;
		return this;
	}
	
	@Override
	public boolean equals(Object object)
	{
		// Compares only the id, so two unsaved regions with id 0 are equal even when their codes
		// differ; hashCode must stay consistent with this.
		return (object == this) || ((object instanceof Region) && (((Region) object).id == this.id));
	}
	
	/**
	 * By id, as equals.
	 */
	@Override
	public int hashCode()
	{
		// Folds the high 32 bits into the low ones, as Long.hashCode does; for example, id 5 gives
		// 5.
		return (int) (id ^ (id >>> 32));
	}
	
	@Override
	public String toString()
	{
		// Prints id, then ned under the label uid, then title; language is not included.
		StringBuilder buff = new StringBuilder(64);
		buff.append("Region{");
		buff.append("id=").append(this.id);
		buff.append(",uid=").append(this.ned);
		buff.append(",title=").append(this.title).append("}");
		return new String(buff);
	}
	
	// Maps a region code to its language code, "en" for unknown regions
	public static String getLanguage(String ned)
	{
		// Tests each code in turn with equals, so a null ned throws NullPointerException. uk maps
		// to en while uk_ua maps to uk, and an unlisted code such as xx reaches the final en.
		return ned.equals("es_ar") ? "es"
				: ned.equals("au") ? "en"
				: ned.equals("nl_be") ? "nl"
				: ned.equals("fr_be") ? "fr"
				: ned.equals("en_bw") ? "en"
				: ned.equals("pt-BR_br") ? "pt-BR"
				: ned.equals("ca") ? "en"
				: ned.equals("fr_ca") ? "fr"
				: ned.equals("cs_cz") ? "cs"
				: ned.equals("es_cl") ? "es"
				: ned.equals("es_co") ? "es"
				: ned.equals("es_cu") ? "es"
				: ned.equals("de") ? "de"
				: ned.equals("es") ? "es"
				: ned.equals("es_us") ? "es"
				: ned.equals("en_et") ? "en"
				: ned.equals("fr") ? "fr"
				: ned.equals("en_gh") ? "en"
				: ned.equals("in") ? "en"
				: ned.equals("en_ie") ? "en"
				: ned.equals("en_il") ? "en"
				: ned.equals("it") ? "it"
				: ned.equals("en_ke") ? "en"
				: ned.equals("hu_hu") ? "hu"
				: ned.equals("en_my") ? "en"
				: ned.equals("fr_ma") ? "fr"
				: ned.equals("es_mx") ? "es"
				: ned.equals("en_na") ? "en"
				: ned.equals("nl_nl") ? "nl"
				: ned.equals("nz") ? "en"
				: ned.equals("en_ng") ? "en"
				: ned.equals("no_no") ? "no"
				: ned.equals("de_at") ? "de"
				: ned.equals("en_pk") ? "en"
				: ned.equals("es_pe") ? "es"
				: ned.equals("en_ph") ? "en"
				: ned.equals("pl_pl") ? "pl"
				: ned.equals("pt-PT_pt") ? "pt-PT"
				: ned.equals("de_ch") ? "de"
				: ned.equals("fr_sn") ? "fr"
				: ned.equals("en_sg") ? "en"
				: ned.equals("en_za") ? "en"
				: ned.equals("fr_ch") ? "fr"
				: ned.equals("sv_se") ? "sv"
				: ned.equals("en_tz") ? "en"
				: ned.equals("tr_tr") ? "tr"
				: ned.equals("uk") ? "en"
				: ned.equals("us") ? "en"
				: ned.equals("en_ug") ? "en"
				: ned.equals("es_ve") ? "es"
				: ned.equals("vi_vn") ? "vi"
				: ned.equals("en_zw") ? "en"
				: ned.equals("el_gr") ? "el"
				: ned.equals("ru_ru") ? "ru"
				: ned.equals("sr_rs") ? "sr"
				: ned.equals("ru_ua") ? "ru"
				: ned.equals("uk_ua") ? "uk"
				: ned.equals("iw_il") ? "iw"
				: ned.equals("ar_ae") ? "ar"
				: ned.equals("ar_sa") ? "ar"
				: ned.equals("ar_me") ? "ar"
				: ned.equals("ar_lb") ? "ar"
				: ned.equals("ar_eg") ? "ar"
				: ned.equals("hi_in") ? "hi"
				: ned.equals("ta_in") ? "ta"
				: ned.equals("te_in") ? "te"
				: ned.equals("ml_in") ? "ml"
				: ned.equals("kr") ? "ko"
				: ned.equals("cn") ? "zh-CN"
				: ned.equals("tw") ? "zh-TW"
				: ned.equals("hk") ? "zh-TW"
				: "en";
	}
	
	/**
	 * Builds the selection field = ? and binds value as its argument, so value needs no quoting,
	 * while field goes into the SQL as written and must be a column name. A null projection asks
	 * the provider for all of its columns. Returns a Region for the first row only, or null when
	 * nothing matches or the query returns a null cursor.
	 */
	public static Region getRegionBy(Context c, String field, String value)
	{
		Region entry = null;
		ContentResolver cr = c.getContentResolver();
		StringBuilder sel = new StringBuilder();
		sel.append(field).append(" = ?");
		String[] selArgs = new String[]
							{ value
							};
		Cursor csr = cr.query(Region.CONTENT_URI, null, new String(sel), selArgs, null);
		if (csr != null)
		{
			try
			{
				if (csr.moveToNext())
				{
					entry = new Region(csr);
				}
			}
			finally
			{
				// Closing in finally releases the cursor even if building the Region throws.
				csr.close();
			}
		}
		return entry;
	}
	
	public static Region getRegionByNed(Context c, String value)
	{
		// Looks up by the ned column, so getRegionByNed(c, "de") returns the first row whose ned
		// is de, or null.
		return getRegionBy(c, Region._NED, value);
	}
}
