/*
 * Maps one row of the topic table in the news content provider to a Java object, and gathers the
 * SQL text and provider calls that go with it. Static constants supply the table name, provider
 * URI, column names, projections, a CREATE TABLE statement, an upgrade step and a long list of
 * seed INSERTs whose uids have the form region, slash, topic key. A Topic is filled from a Cursor
 * through init, turned back into ContentValues for insert and update, and found by any column
 * through getTopicBy. Each write first queries the provider's transaction-begin URI, queries the
 * success URI only after the change returns, and queries the end URI in a finally block. Helpers
 * split the uid into its region and topic key, and getIcon picks a drawable from that key.
 */
package com.lorvivio.android.newsplus.news.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.reader.api.ReaderException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable lets a Topic be passed whole between components, and implementing BaseColumns
 * brings in the _ID column name ("_id"). The static part describes the table and builds its SQL.
 * The instance part holds one row's values, read by init and written back through toContentValues
 * or editTopic.
 */
public class Topic implements Serializable, BaseColumns {

    /**
     * Fixed at 1 so a serialized Topic still reads back after the class is rebuilt; adding or
     * removing instance fields while keeping this value relies on Java's default handling of added
     * or missing fields.
     */
    private static final long serialVersionUID = 1L;

    public static final Uri   CONTENT_URI      = Uri.parse("content://com.lorvivio.android.newsplus.provider.news/" + Topic.TABLE_NAME);

    /**
     * Used both as the SQL table name and as the last path segment of CONTENT_URI, so changing it
     * moves the table and the URI together.
     */
    public static final String TABLE_NAME       = "topic";

    /**
     * Stable string key of a topic, region plus "/" plus topic key, e.g. "us/snc"; getRegion,
     * getTopic and getIcon all split it at the first slash.
     */
    public static final String _UID                  = "uid";
    public static final String _TITLE                  = "title";
    /**
     * Stored per topic with a table default of 0; init copies it into unreadCount, while
     * toContentValues and editTopic never write it.
     */
    public static final String _UNREAD_COUNT      = "unread_count";
    /**
     * Only read for ordering in getDefaultOrderBy; no Topic field holds it, and seeded rows all
     * take the table default of 100.
     */
    public static final String _SORT                    = "sort";
    /**
     * The constant name _SYNC_EXLUDED maps to the column "sync_excluded"; code must use the
     * constant as spelled, since the column text is what reaches SQL.
     */
    public static final String _SYNC_EXLUDED              = "sync_excluded";
    /**
     * image_fit is the one flag column whose table default is 1, so new rows start with imageFit
     * true once read back.
     */
    public static final String _IMAGE_FIT              = "image_fit";
    public static final String _JAVASCRIPT                = "javascript";

    /**
     * The five columns from here through _USER_AGENT are integer settings whose table default is
     * -1, and init, clear and editTopic treat them as plain ints rather than flags.
     */
    public static final String _OFFLINE_CONTENT                = "offline_content";
    public static final String _DISPLAY_CONTENT                = "display_content";
    public static final String _LINK_FORMAT                = "link_format";
    public static final String _AUTO_READABILITY                = "auto_readability";
    public static final String _USER_AGENT                = "user_agent";

    /**
     * Stored as 0 or 1; init sets hidden true only when the stored value is exactly 1.
     */
    public static final String _HIDDEN                  = "hidden";

    /**
     * Fourteen columns, covering every column that init reads plus sort. A projection used to
     * build a Topic from a cursor must include each column init asks for.
     */
    public static final String[] DEFAULT_SELECT = { BaseColumns._ID, _UID, _TITLE, _UNREAD_COUNT,  
                                                    _SORT, _SYNC_EXLUDED, 
                                                    _HIDDEN,
                                                    _IMAGE_FIT, _JAVASCRIPT, _OFFLINE_CONTENT, _DISPLAY_CONTENT,
                                                    _LINK_FORMAT, _AUTO_READABILITY, _USER_AGENT };

    /**
     * Sized from DEFAULT_SELECT and filled by the static block below; that works only because
     * DEFAULT_SELECT is declared earlier, as static initializers run in textual order.
     */
    public static final String[] PREFIX_SELECT = new String[DEFAULT_SELECT.length];
    static {
        // Walks every index so PREFIX_SELECT[i] always matches DEFAULT_SELECT[i] position for
        // position.
        for (int i = 0; i < Topic.PREFIX_SELECT.length; ++i) {
            // Qualifies each column with the table name, e.g. "uid" becomes "topic.uid" and "_id"
            // becomes "topic._id", which keeps the names unambiguous when a query names more than
            // one table.
            Topic.PREFIX_SELECT[i] = TABLE_NAME + "." + Topic.DEFAULT_SELECT[i];
        }
    }

    /**
     * Returns "topic.sort ASC, topic._id ASC"; the Context argument is not used. Rows with equal
     * sort values, such as all seeded rows at 100, then fall back to _id order.
     */
    public static String getDefaultOrderBy(Context c)
    {
        // Both columns are table-qualified, so this ORDER BY also works in a query that joins
        // another table with its own sort or _id column.
        return Topic.TABLE_NAME + "." + _SORT + " ASC, " + Topic.TABLE_NAME + "." + BaseColumns._ID + " ASC";
    }
    
    /**
     * One-column projections for queries that need only the id, only the uid, or a row count;
     * SELECT_COUNT yields the expression "COUNT(_id)", read back as the single column of a one-row
     * result.
     */
    public static final String[] SELECT_ID = { _ID };
    public static final String[] SELECT_UID = { _UID };
    public static final String[] SELECT_COUNT = new String[]{ "COUNT(" + _ID + ")"};

    /**
     * Each statement sets only uid and title, so every seeded row takes the table defaults: sort
     * 100, unread_count 0, sync_excluded 0, hidden 0, image_fit 1, javascript 0 and -1 for the
     * five settings. With equal sort values, getDefaultOrderBy orders by _id, which SQLite assigns
     * in increasing order as rows are inserted into a fresh table, so the order of this array
     * becomes the listed order. Titles sit inside single-quoted SQL literals, so a title
     * containing an apostrophe would need it doubled. Each uid splits into a region such as "au"
     * and a key such as "tc".
     */
    public static final String[] SQL_INIT_STMTS = new String[] {

    //Spanish (Argentina)
    "INSERT INTO topic (uid, title) VALUES ('es_ar/h', 'Noticias destacadas')",
            "INSERT INTO topic (uid, title) VALUES ('es_ar/w', 'Internacional')",
            "INSERT INTO topic (uid, title) VALUES ('es_ar/n', 'Argentina')",
            "INSERT INTO topic (uid, title) VALUES ('es_ar/b', 'Economía')",
            "INSERT INTO topic (uid, title) VALUES ('es_ar/t', 'Ciencia y Tecnología')",
            "INSERT INTO topic (uid, title) VALUES ('es_ar/e', 'Espectáculos')",
            "INSERT INTO topic (uid, title) VALUES ('es_ar/s', 'Deportes')",
            "INSERT INTO topic (uid, title) VALUES ('es_ar/m', 'Salud')",

            //English (Australia)
            "INSERT INTO topic (uid, title) VALUES ('au/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('au/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('au/n', 'Australia')",
            "INSERT INTO topic (uid, title) VALUES ('au/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('au/tc', 'Technology')",
            "INSERT INTO topic (uid, title) VALUES ('au/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('au/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('au/snc', 'Science')",
            "INSERT INTO topic (uid, title) VALUES ('au/m', 'Health')",

            //Dutch (Belgium)
            "INSERT INTO topic (uid, title) VALUES ('nl_be/h', 'Voorpaginanieuws')",
            "INSERT INTO topic (uid, title) VALUES ('nl_be/w', 'Buitenland')",
            "INSERT INTO topic (uid, title) VALUES ('nl_be/n', 'België')",
            "INSERT INTO topic (uid, title) VALUES ('nl_be/b', 'Zakelijk')",
            "INSERT INTO topic (uid, title) VALUES ('nl_be/t', 'Wetenschap/techniek')",
            "INSERT INTO topic (uid, title) VALUES ('nl_be/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('nl_be/s', 'Sport')",
            "INSERT INTO topic (uid, title) VALUES ('nl_be/m', 'Gezondheid')",

            // French (Belgium)
            "INSERT INTO topic (uid, title) VALUES ('fr_be/h', 'À la une')",
            "INSERT INTO topic (uid, title) VALUES ('fr_be/w', 'International')",
            "INSERT INTO topic (uid, title) VALUES ('fr_be/n', 'Belgique')",
            "INSERT INTO topic (uid, title) VALUES ('fr_be/b', 'Économie')",
            "INSERT INTO topic (uid, title) VALUES ('fr_be/t', 'Science/High-Tech')",
            "INSERT INTO topic (uid, title) VALUES ('fr_be/e', 'Divertissement')",
            "INSERT INTO topic (uid, title) VALUES ('fr_be/s', 'Sport')",
            "INSERT INTO topic (uid, title) VALUES ('fr_be/m', 'Santé')",

            // English (Botswana)
            "INSERT INTO topic (uid, title) VALUES ('en_bw/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('en_bw/n', 'Botswana')",
            "INSERT INTO topic (uid, title) VALUES ('en_bw/af', 'Africa')",
            "INSERT INTO topic (uid, title) VALUES ('en_bw/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('en_bw/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('en_bw/t', 'Sci/Tech')",
            "INSERT INTO topic (uid, title) VALUES ('en_bw/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('en_bw/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('en_bw/m', 'Health')",

            // Portuguese (Brazil)
            "INSERT INTO topic (uid, title) VALUES ('pt-BR_br/h', 'Últimas notícias')",
            "INSERT INTO topic (uid, title) VALUES ('pt-BR_br/w', 'Mundo')",
            "INSERT INTO topic (uid, title) VALUES ('pt-BR_br/n', 'Brasil')",
            "INSERT INTO topic (uid, title) VALUES ('pt-BR_br/b', 'Negócios')",
            "INSERT INTO topic (uid, title) VALUES ('pt-BR_br/t', 'Ciência/Tecnologia')",
            "INSERT INTO topic (uid, title) VALUES ('pt-BR_br/e', 'Entretenimento')",
            "INSERT INTO topic (uid, title) VALUES ('pt-BR_br/s', 'Esportes')",
            "INSERT INTO topic (uid, title) VALUES ('pt-BR_br/m', 'Saúde')",

            // English (Canada)
            "INSERT INTO topic (uid, title) VALUES ('ca/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('ca/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('ca/n', 'Canada')",
            "INSERT INTO topic (uid, title) VALUES ('ca/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('ca/tc', 'Technology')",
            "INSERT INTO topic (uid, title) VALUES ('ca/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('ca/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('ca/snc', 'Science')",
            "INSERT INTO topic (uid, title) VALUES ('ca/m', 'Health')",

            // French (Canada)
            "INSERT INTO topic (uid, title) VALUES ('fr_ca/h', 'À la une')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ca/w', 'International')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ca/n', 'Canada')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ca/b', 'Économie')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ca/t', 'Science/High-Tech')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ca/e', 'Divertissement')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ca/s', 'Sport')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ca/m', 'Santé')",

            // Czech (Czech Republic)
            "INSERT INTO topic (uid, title) VALUES ('cs_cz/h', 'Hlavní události')",
            "INSERT INTO topic (uid, title) VALUES ('cs_cz/w', 'Svět')",
            "INSERT INTO topic (uid, title) VALUES ('cs_cz/n', 'Domov')",
            "INSERT INTO topic (uid, title) VALUES ('cs_cz/b', 'Podnikání')",
            "INSERT INTO topic (uid, title) VALUES ('cs_cz/t', 'Věda/technika')",
            "INSERT INTO topic (uid, title) VALUES ('cs_cz/e', 'Kultura a šoubyznys')",
            "INSERT INTO topic (uid, title) VALUES ('cs_cz/s', 'Sport')",
            "INSERT INTO topic (uid, title) VALUES ('cs_cz/l', 'Život')",


            // Spanish (Chile)
            "INSERT INTO topic (uid, title) VALUES ('es_cl/h', 'Noticias destacadas')",
            "INSERT INTO topic (uid, title) VALUES ('es_cl/w', 'Internacional')",
            "INSERT INTO topic (uid, title) VALUES ('es_cl/n', 'Chile')",
            "INSERT INTO topic (uid, title) VALUES ('es_cl/b', 'Economía')",
            "INSERT INTO topic (uid, title) VALUES ('es_cl/t', 'Ciencia y Tecnología')",
            "INSERT INTO topic (uid, title) VALUES ('es_cl/e', 'Espectáculos')",
            "INSERT INTO topic (uid, title) VALUES ('es_cl/s', 'Deportes')",
            "INSERT INTO topic (uid, title) VALUES ('es_cl/m', 'Salud')",

            // Spanish (Colombia)
            "INSERT INTO topic (uid, title) VALUES ('es_co/h', 'Noticias destacadas')",
            "INSERT INTO topic (uid, title) VALUES ('es_co/w', 'Internacional')",
            "INSERT INTO topic (uid, title) VALUES ('es_co/n', 'Colombia')",
            "INSERT INTO topic (uid, title) VALUES ('es_co/b', 'Economía')",
            "INSERT INTO topic (uid, title) VALUES ('es_co/t', 'Ciencia y Tecnología')",
            "INSERT INTO topic (uid, title) VALUES ('es_co/e', 'Espectáculos')",
            "INSERT INTO topic (uid, title) VALUES ('es_co/s', 'Deportes')",
            "INSERT INTO topic (uid, title) VALUES ('es_co/m', 'Salud')",

            // Spanish (Cuba)
            "INSERT INTO topic (uid, title) VALUES ('es_cu/h', 'Noticias destacadas')",
            "INSERT INTO topic (uid, title) VALUES ('es_cu/w', 'Internacional')",
            "INSERT INTO topic (uid, title) VALUES ('es_cu/n', 'Cuba')",
            "INSERT INTO topic (uid, title) VALUES ('es_cu/b', 'Economía')",
            "INSERT INTO topic (uid, title) VALUES ('es_cu/t', 'Ciencia y Tecnología')",
            "INSERT INTO topic (uid, title) VALUES ('es_cu/e', 'Espectáculos')",
            "INSERT INTO topic (uid, title) VALUES ('es_cu/s', 'Deportes')",
            "INSERT INTO topic (uid, title) VALUES ('es_cu/m', 'Salud')",

            // German (Deutsch)
            "INSERT INTO topic (uid, title) VALUES ('de/h', 'Schlagzeilen')",
            "INSERT INTO topic (uid, title) VALUES ('de/w', 'International')",
            "INSERT INTO topic (uid, title) VALUES ('de/n', 'Deutschland')",
            "INSERT INTO topic (uid, title) VALUES ('de/b', 'Wirtschaft')",
            "INSERT INTO topic (uid, title) VALUES ('de/t', 'Wissen/Technik')",
            "INSERT INTO topic (uid, title) VALUES ('de/e', 'Unterhaltung')",
            "INSERT INTO topic (uid, title) VALUES ('de/s', 'Sport')",
            "INSERT INTO topic (uid, title) VALUES ('de/m', 'Gesundheit')",
            "INSERT INTO topic (uid, title) VALUES ('de/ir', 'Panorama')",

            // Spanish (España)
            "INSERT INTO topic (uid, title) VALUES ('es/h', 'Noticias destacadas')",
            "INSERT INTO topic (uid, title) VALUES ('es/w', 'Internacional')",
            "INSERT INTO topic (uid, title) VALUES ('es/n', 'España')",
            "INSERT INTO topic (uid, title) VALUES ('es/b', 'Economía')",
            "INSERT INTO topic (uid, title) VALUES ('es/t', 'Ciencia y Tecnología')",
            "INSERT INTO topic (uid, title) VALUES ('es/e', 'Espectáculos')",
            "INSERT INTO topic (uid, title) VALUES ('es/s', 'Deportes')",
            "INSERT INTO topic (uid, title) VALUES ('es/m', 'Salud')",
            "INSERT INTO topic (uid, title) VALUES ('es/ir', 'De interés')",

            // Spanish (US)
            "INSERT INTO topic (uid, title) VALUES ('es_us/h', 'Noticias destacadas')",
            "INSERT INTO topic (uid, title) VALUES ('es_us/w', 'Internacional')",
            "INSERT INTO topic (uid, title) VALUES ('es_us/n', 'Estados Unidos')",
            "INSERT INTO topic (uid, title) VALUES ('es_us/b', 'Economía')",
            "INSERT INTO topic (uid, title) VALUES ('es_us/t', 'Ciencia y Tecnología')",
            "INSERT INTO topic (uid, title) VALUES ('es_us/e', 'Espectáculos')",
            "INSERT INTO topic (uid, title) VALUES ('es_us/s', 'Deportes')",
            "INSERT INTO topic (uid, title) VALUES ('es_us/m', 'Salud')",

            // English (Ethiopia)
            "INSERT INTO topic (uid, title) VALUES ('en_et/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('en_et/n', 'Ethiopia')",
            "INSERT INTO topic (uid, title) VALUES ('en_et/af', 'Africa')",
            "INSERT INTO topic (uid, title) VALUES ('en_et/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('en_et/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('en_et/t', 'Sci/Tech')",
            "INSERT INTO topic (uid, title) VALUES ('en_et/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('en_et/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('en_et/m', 'Health')",

            // French (France)
            "INSERT INTO topic (uid, title) VALUES ('fr/h', 'À la une')",
            "INSERT INTO topic (uid, title) VALUES ('fr/w', 'International')",
            "INSERT INTO topic (uid, title) VALUES ('fr/n', 'France')",
            "INSERT INTO topic (uid, title) VALUES ('fr/b', 'Économie')",
            "INSERT INTO topic (uid, title) VALUES ('fr/t', 'Science/High-Tech')",
            "INSERT INTO topic (uid, title) VALUES ('fr/e', 'Divertissement')",
            "INSERT INTO topic (uid, title) VALUES ('fr/s', 'Sport')",
            "INSERT INTO topic (uid, title) VALUES ('fr/m', 'Santé')",
            "INSERT INTO topic (uid, title) VALUES ('fr/ir', 'Gros plan')",

            // English (Ghana)
            "INSERT INTO topic (uid, title) VALUES ('en_gh/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('en_gh/n', 'Ghana')",
            "INSERT INTO topic (uid, title) VALUES ('en_gh/af', 'Africa')",
            "INSERT INTO topic (uid, title) VALUES ('en_gh/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('en_gh/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('en_gh/t', 'Sci/Tech')",
            "INSERT INTO topic (uid, title) VALUES ('en_gh/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('en_gh/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('en_gh/m', 'Health')",

            // English (India)
            "INSERT INTO topic (uid, title) VALUES ('in/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('in/n', 'India')",
            "INSERT INTO topic (uid, title) VALUES ('in/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('in/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('in/tc', 'Technology')",
            "INSERT INTO topic (uid, title) VALUES ('in/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('in/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('in/snc', 'Science')",
            "INSERT INTO topic (uid, title) VALUES ('in/m', 'Health')",
            "INSERT INTO topic (uid, title) VALUES ('in/ir', 'Spotlight')",

            // Hindi (India)
            "INSERT INTO topic (uid, title) VALUES ('hi_in/h', 'सुर्खियां')",
            "INSERT INTO topic (uid, title) VALUES ('hi_in/w', 'विश्व')",
            "INSERT INTO topic (uid, title) VALUES ('hi_in/n', 'भारत')",
            "INSERT INTO topic (uid, title) VALUES ('hi_in/b', 'व्यवसाय')",
            "INSERT INTO topic (uid, title) VALUES ('hi_in/e', 'मनोरंजन')",
            "INSERT INTO topic (uid, title) VALUES ('hi_in/s', 'खेलकूद')",

            // Tamil (India)
            "INSERT INTO topic (uid, title) VALUES ('ta_in/h', 'முக்கிய செய்திகள்')",
            "INSERT INTO topic (uid, title) VALUES ('ta_in/tn', 'தமிழகம்')",
            "INSERT INTO topic (uid, title) VALUES ('ta_in/ietn', 'இந்தியா')",
            "INSERT INTO topic (uid, title) VALUES ('ta_in/sn', 'இலங்கை')",
            "INSERT INTO topic (uid, title) VALUES ('ta_in/w', 'உலகம்')",
            "INSERT INTO topic (uid, title) VALUES ('ta_in/b', 'வணிகம்')",
            "INSERT INTO topic (uid, title) VALUES ('ta_in/e', 'பொழுதுபோக்கு')",
            "INSERT INTO topic (uid, title) VALUES ('ta_in/s', 'விளையாட்டு')",

            // Malayalam (India)
            "INSERT INTO topic (uid, title) VALUES ('ml_in/h', '\u0d2a\u0d4d\u0d30\u0d27\u0d3e\u0d28 \u0d35\u0d3e\u0d30\u0d4d\u200d\u0d24\u0d4d\u0d24\u0d15\u0d33\u0d4d\u200d')",
            "INSERT INTO topic (uid, title) VALUES ('ml_in/kl', '\u0d15\u0d47\u0d30\u0d33\u0d02')",
            "INSERT INTO topic (uid, title) VALUES ('ml_in/iekl', '\u0d30\u0d3e\u0d37\u0d4d\u200c\u0d1f\u0d4d\u0d30\u0d02')",
            "INSERT INTO topic (uid, title) VALUES ('ml_in/b', '\u0d2c\u0d3f\u0d38\u0d3f\u0d28\u0d38\u0d4d')",
            "INSERT INTO topic (uid, title) VALUES ('ml_in/s', '\u0d38\u0d4d\u0d2a\u0d4b\u0d30\u0d4d\u200d\u0d1f\u0d4d\u0d38\u0d4d')",
            "INSERT INTO topic (uid, title) VALUES ('ml_in/e', '\u0d38\u0d3e\u0d02\u0d38\u0d4d\u0d15\u0d3e\u0d30\u0d3f\u0d15\u0d02')",
            "INSERT INTO topic (uid, title) VALUES ('ml_in/w', '\u0d32\u0d4b\u0d15\u0d02')",
            "INSERT INTO topic (uid, title) VALUES ('ml_in/awkl', '\u0d05\u0d31\u0d2c\u0d3f\u0d28\u0d3e\u0d1f\u0d41\u0d15\u0d33\u0d4d\u200d')",

            // Telugu (India)
            "INSERT INTO topic (uid, title) VALUES ('te_in/h', 'ముఖ్య కథనాలు')",
            "INSERT INTO topic (uid, title) VALUES ('te_in/ap', 'ఆంధ్రప్రదేశ్')",
            "INSERT INTO topic (uid, title) VALUES ('te_in/ieap', 'ఇండియ')",
            "INSERT INTO topic (uid, title) VALUES ('te_in/w', 'ప్రపంచం')",
            "INSERT INTO topic (uid, title) VALUES ('te_in/s', 'క్రీడలు')",
            "INSERT INTO topic (uid, title) VALUES ('te_in/e', 'వినోదం')",

            // English (Ireland)
            "INSERT INTO topic (uid, title) VALUES ('en_ie/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('en_ie/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('en_ie/n', 'Ireland')",
            "INSERT INTO topic (uid, title) VALUES ('en_ie/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('en_ie/tc', 'Technology')",
            "INSERT INTO topic (uid, title) VALUES ('en_ie/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('en_ie/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('en_ie/snc', 'Science')",
            "INSERT INTO topic (uid, title) VALUES ('en_ie/m', 'Health')",

            // English (Israel)
            "INSERT INTO topic (uid, title) VALUES ('en_il/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('en_il/n', 'Israel')",
            "INSERT INTO topic (uid, title) VALUES ('en_il/awkl', 'Middle East')",
            "INSERT INTO topic (uid, title) VALUES ('en_il/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('en_il/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('en_il/t', 'Sci/Tech')",
            "INSERT INTO topic (uid, title) VALUES ('en_il/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('en_il/m', 'Health')",

            // Hebrew (Israel)
            "INSERT INTO topic (uid, title) VALUES ('iw_il/h', 'סיפורים מובילים')",
            "INSERT INTO topic (uid, title) VALUES ('iw_il/n', 'ישראל')",
            "INSERT INTO topic (uid, title) VALUES ('iw_il/w', 'עולם')",
            "INSERT INTO topic (uid, title) VALUES ('iw_il/b', 'עסקים')",
            "INSERT INTO topic (uid, title) VALUES ('iw_il/t', 'מדע/טכנולוגיה')",
            "INSERT INTO topic (uid, title) VALUES ('iw_il/e', 'תרבות ובידור')",
            "INSERT INTO topic (uid, title) VALUES ('iw_il/s', 'ספורט')",
            "INSERT INTO topic (uid, title) VALUES ('iw_il/m', 'בריאות')",

            // Italian (Italy)
            "INSERT INTO topic (uid, title) VALUES ('it/h', 'Prima pagina')",
            "INSERT INTO topic (uid, title) VALUES ('it/w', 'Esteri')",
            "INSERT INTO topic (uid, title) VALUES ('it/n', 'Italia')",
            "INSERT INTO topic (uid, title) VALUES ('it/b', 'Economia')",
            "INSERT INTO topic (uid, title) VALUES ('it/t', 'Scienza e tecnologia')",
            "INSERT INTO topic (uid, title) VALUES ('it/e', 'Spettacoli')",
            "INSERT INTO topic (uid, title) VALUES ('it/s', 'Sport')",
            "INSERT INTO topic (uid, title) VALUES ('it/m', 'Salute')",
            "INSERT INTO topic (uid, title) VALUES ('it/ir', 'In evidenza')",

            // English (Kenya)
            "INSERT INTO topic (uid, title) VALUES ('en_ke/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('en_ke/n', 'Kenya')",
            "INSERT INTO topic (uid, title) VALUES ('en_ke/af', 'Africa')",
            "INSERT INTO topic (uid, title) VALUES ('en_ke/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('en_ke/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('en_ke/t', 'Sci/Tech')",
            "INSERT INTO topic (uid, title) VALUES ('en_ke/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('en_ke/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('en_ke/m', 'Health')",

            // Hungarian (Hungary)
            "INSERT INTO topic (uid, title) VALUES ('hu_hu/h', 'Vezető hírek')",
            "INSERT INTO topic (uid, title) VALUES ('hu_hu/w', 'Nemzetközi')",
            "INSERT INTO topic (uid, title) VALUES ('hu_hu/n', 'Magyarország')",
            "INSERT INTO topic (uid, title) VALUES ('hu_hu/b', 'Üzleti élet')",
            "INSERT INTO topic (uid, title) VALUES ('hu_hu/t', 'Tudomány/technológia')",
            "INSERT INTO topic (uid, title) VALUES ('hu_hu/s', 'Sport')",
            "INSERT INTO topic (uid, title) VALUES ('hu_hu/e', 'Kultúra/szórakozás')",

            // English (Malaysia)
            "INSERT INTO topic (uid, title) VALUES ('en_my/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('en_my/n', 'Malaysia')",
            "INSERT INTO topic (uid, title) VALUES ('en_my/se', 'Southeast Asia')",
            "INSERT INTO topic (uid, title) VALUES ('en_my/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('en_my/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('en_my/tc', 'Technology')",
            "INSERT INTO topic (uid, title) VALUES ('en_my/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('en_my/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('en_my/snc', 'Science')",
            "INSERT INTO topic (uid, title) VALUES ('en_my/m', 'Health')",

            // French (Morocco)
            "INSERT INTO topic (uid, title) VALUES ('fr_ma/h', 'À la une')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ma/w', 'International')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ma/n', 'Maroc')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ma/b', 'Économie')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ma/t', 'Science/High-Tech')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ma/e', 'Divertissement')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ma/s', 'Sport')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ma/m', 'Santé')",

            // Spanish (Mexico)
            "INSERT INTO topic (uid, title) VALUES ('es_mx/h', 'Noticias destacadas')",
            "INSERT INTO topic (uid, title) VALUES ('es_mx/w', 'Internacional')",
            "INSERT INTO topic (uid, title) VALUES ('es_mx/n', 'México')",
            "INSERT INTO topic (uid, title) VALUES ('es_mx/b', 'Economía')",
            "INSERT INTO topic (uid, title) VALUES ('es_mx/t', 'Ciencia y Tecnología')",
            "INSERT INTO topic (uid, title) VALUES ('es_mx/e', 'Espectáculos')",
            "INSERT INTO topic (uid, title) VALUES ('es_mx/s', 'Deportes')",
            "INSERT INTO topic (uid, title) VALUES ('es_mx/m', 'Salud')",

            // English (Namibia)
            "INSERT INTO topic (uid, title) VALUES ('en_na/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('en_na/n', 'Namibia')",
            "INSERT INTO topic (uid, title) VALUES ('en_na/af', 'Africa')",
            "INSERT INTO topic (uid, title) VALUES ('en_na/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('en_na/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('en_na/tc', 'Technology')",
            "INSERT INTO topic (uid, title) VALUES ('en_na/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('en_na/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('en_na/snc', 'Science')",
            "INSERT INTO topic (uid, title) VALUES ('en_na/m', 'Health')",

            // Dutch (Netherlands)
            "INSERT INTO topic (uid, title) VALUES ('nl_nl/h', 'Voorpaginanieuws')",
            "INSERT INTO topic (uid, title) VALUES ('nl_nl/w', 'Buitenland')",
            "INSERT INTO topic (uid, title) VALUES ('nl_nl/n', 'Nederland')",
            "INSERT INTO topic (uid, title) VALUES ('nl_nl/b', 'Zakelijk')",
            "INSERT INTO topic (uid, title) VALUES ('nl_nl/t', 'Wetenschap/techniek')",
            "INSERT INTO topic (uid, title) VALUES ('nl_nl/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('nl_nl/s', 'Sport')",
            "INSERT INTO topic (uid, title) VALUES ('nl_nl/m', 'Gezondheid')",

            // English (New Zealand)
            "INSERT INTO topic (uid, title) VALUES ('nz/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('nz/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('nz/n', 'New Zealand')",
            "INSERT INTO topic (uid, title) VALUES ('nz/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('nz/tc', 'Technology')",
            "INSERT INTO topic (uid, title) VALUES ('nz/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('nz/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('nz/snc', 'Science')",
            "INSERT INTO topic (uid, title) VALUES ('nz/m', 'Health')",

            // English (Nigeria)
            "INSERT INTO topic (uid, title) VALUES ('en_ng/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('en_ng/n', 'Nigeria')",
            "INSERT INTO topic (uid, title) VALUES ('en_ng/af', 'Africa')",
            "INSERT INTO topic (uid, title) VALUES ('en_ng/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('en_ng/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('en_ng/tc', 'Technology')",
            "INSERT INTO topic (uid, title) VALUES ('en_ng/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('en_ng/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('en_ng/snc', 'Science')",
            "INSERT INTO topic (uid, title) VALUES ('en_ng/m', 'Health')",

            // Norwegian (Norway)
            "INSERT INTO topic (uid, title) VALUES ('no_no/h', 'Hovedoppslag')",
            "INSERT INTO topic (uid, title) VALUES ('no_no/w', 'Utenriks')",
            "INSERT INTO topic (uid, title) VALUES ('no_no/n', 'Innenriks')",
            "INSERT INTO topic (uid, title) VALUES ('no_no/b', 'Næringsliv')",
            "INSERT INTO topic (uid, title) VALUES ('no_no/t', 'Vitenskap/teknologi')",
            "INSERT INTO topic (uid, title) VALUES ('no_no/e', 'Underholdning')",
            "INSERT INTO topic (uid, title) VALUES ('no_no/s', 'Sport')",
            "INSERT INTO topic (uid, title) VALUES ('no_no/m', 'Helse')",

            // German (AT)
            "INSERT INTO topic (uid, title) VALUES ('de_at/h', 'Schlagzeilen')",
            "INSERT INTO topic (uid, title) VALUES ('de_at/w', 'International')",
            "INSERT INTO topic (uid, title) VALUES ('de_at/n', 'Österreich')",
            "INSERT INTO topic (uid, title) VALUES ('de_at/b', 'Wirtschaft')",
            "INSERT INTO topic (uid, title) VALUES ('de_at/t', 'Wissen/Technik')",
            "INSERT INTO topic (uid, title) VALUES ('de_at/e', 'Unterhaltung')",
            "INSERT INTO topic (uid, title) VALUES ('de_at/s', 'Sport')",
            "INSERT INTO topic (uid, title) VALUES ('de_at/m', 'Gesundheit')",

            // English (Pakistan)
            "INSERT INTO topic (uid, title) VALUES ('en_pk/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('en_pk/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('en_pk/n', 'Pakistan')",
            "INSERT INTO topic (uid, title) VALUES ('en_pk/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('en_pk/tc', 'Technology')",
            "INSERT INTO topic (uid, title) VALUES ('en_pk/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('en_pk/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('en_pk/m', 'Health')",
            "INSERT INTO topic (uid, title) VALUES ('en_pk/snc', 'Science')",

            //Spanish (Peru)
            "INSERT INTO topic (uid, title) VALUES ('es_pe/h', 'Noticias destacadas')",
            "INSERT INTO topic (uid, title) VALUES ('es_pe/w', 'Internacional')",
            "INSERT INTO topic (uid, title) VALUES ('es_pe/n', 'Perú')",
            "INSERT INTO topic (uid, title) VALUES ('es_pe/b', 'Economía')",
            "INSERT INTO topic (uid, title) VALUES ('es_pe/t', 'Ciencia y Tecnología')",
            "INSERT INTO topic (uid, title) VALUES ('es_pe/e', 'Espectáculos')",
            "INSERT INTO topic (uid, title) VALUES ('es_pe/s', 'Deportes')",
            "INSERT INTO topic (uid, title) VALUES ('es_pe/m', 'Salud')",

            // English (Philippines)
            "INSERT INTO topic (uid, title) VALUES ('en_ph/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('en_ph/n', 'Philippines')",
            "INSERT INTO topic (uid, title) VALUES ('en_ph/se', 'Southeast Asia')",
            "INSERT INTO topic (uid, title) VALUES ('en_ph/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('en_ph/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('en_ph/tc', 'Technology')",
            "INSERT INTO topic (uid, title) VALUES ('en_ph/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('en_ph/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('en_ph/snc', 'Science')",
            "INSERT INTO topic (uid, title) VALUES ('en_ph/m', 'Health')",

            // Polish (Poland)
            "INSERT INTO topic (uid, title) VALUES ('pl_pl/h', 'Najważniejsze artykuły')",
            "INSERT INTO topic (uid, title) VALUES ('pl_pl/w', 'Ze świata')",
            "INSERT INTO topic (uid, title) VALUES ('pl_pl/n', 'Polska')",
            "INSERT INTO topic (uid, title) VALUES ('pl_pl/b', 'Gospodarka')",
            "INSERT INTO topic (uid, title) VALUES ('pl_pl/t', 'Nauka/technika')",
            "INSERT INTO topic (uid, title) VALUES ('pl_pl/s', 'Sport')",
            "INSERT INTO topic (uid, title) VALUES ('pl_pl/e', 'Rozrywka')",

            // Portuguese (Portugal)
            "INSERT INTO topic (uid, title) VALUES ('pt-PT_pt/h', 'Notícias principais')",
            "INSERT INTO topic (uid, title) VALUES ('pt-PT_pt/w', 'Mundo')",
            "INSERT INTO topic (uid, title) VALUES ('pt-PT_pt/n', 'Portugal')",
            "INSERT INTO topic (uid, title) VALUES ('pt-PT_pt/b', 'Negócios')",
            "INSERT INTO topic (uid, title) VALUES ('pt-PT_pt/t', 'Ciência')",
            "INSERT INTO topic (uid, title) VALUES ('pt-PT_pt/e', 'Entretenimento')",
            "INSERT INTO topic (uid, title) VALUES ('pt-PT_pt/s', 'Desporto')",
            "INSERT INTO topic (uid, title) VALUES ('pt-PT_pt/m', 'Saúde')",

            // German (CH)
            "INSERT INTO topic (uid, title) VALUES ('de_ch/h', 'Schlagzeilen')",
            "INSERT INTO topic (uid, title) VALUES ('de_ch/w', 'International')",
            "INSERT INTO topic (uid, title) VALUES ('de_ch/n', 'Schweiz')",
            "INSERT INTO topic (uid, title) VALUES ('de_ch/b', 'Wirtschaft')",
            "INSERT INTO topic (uid, title) VALUES ('de_ch/t', 'Wissen/Technik')",
            "INSERT INTO topic (uid, title) VALUES ('de_ch/e', 'Unterhaltung')",
            "INSERT INTO topic (uid, title) VALUES ('de_ch/s', 'Sport')",
            "INSERT INTO topic (uid, title) VALUES ('de_ch/m', 'Gesundheit')",

            // French (Senegal)
            "INSERT INTO topic (uid, title) VALUES ('fr_sn/h', 'À la une')",
            "INSERT INTO topic (uid, title) VALUES ('fr_sn/n', 'Senegal')",
            "INSERT INTO topic (uid, title) VALUES ('fr_sn/af', 'Afrique')",
            "INSERT INTO topic (uid, title) VALUES ('fr_sn/w', 'International')",
            "INSERT INTO topic (uid, title) VALUES ('fr_sn/b', 'Économie')",
            "INSERT INTO topic (uid, title) VALUES ('fr_sn/t', 'Science/High-Tech')",
            "INSERT INTO topic (uid, title) VALUES ('fr_sn/e', 'Divertissement')",
            "INSERT INTO topic (uid, title) VALUES ('fr_sn/s', 'Sport')",
            "INSERT INTO topic (uid, title) VALUES ('fr_sn/m', 'Santé')",

            // English (Singapore)
            "INSERT INTO topic (uid, title) VALUES ('en_sg/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('en_sg/n', 'Singapore')",
            "INSERT INTO topic (uid, title) VALUES ('en_sg/se', 'Southeast Asia')",
            "INSERT INTO topic (uid, title) VALUES ('en_sg/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('en_sg/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('en_sg/tc', 'Technology')",
            "INSERT INTO topic (uid, title) VALUES ('en_sg/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('en_sg/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('en_sg/snc', 'Science')",
            "INSERT INTO topic (uid, title) VALUES ('en_sg/m', 'Health')",

            // English (South Africa)
            "INSERT INTO topic (uid, title) VALUES ('en_za/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('en_za/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('en_za/af', 'Africa')",
            "INSERT INTO topic (uid, title) VALUES ('en_za/n', 'South Africa')",
            "INSERT INTO topic (uid, title) VALUES ('en_za/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('en_za/tc', 'Technology')",
            "INSERT INTO topic (uid, title) VALUES ('en_za/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('en_za/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('en_za/snc', 'Science')",
            "INSERT INTO topic (uid, title) VALUES ('en_za/m', 'Health')",

            // French (CH)
            "INSERT INTO topic (uid, title) VALUES ('fr_ch/h', 'À la une')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ch/w', 'International')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ch/n', 'Suisse')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ch/b', 'Économie')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ch/t', 'Science/High-Tech')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ch/e', 'Divertissement')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ch/s', 'Sport')",
            "INSERT INTO topic (uid, title) VALUES ('fr_ch/m', 'Santé')",

            // Swedish (Sweden)
            "INSERT INTO topic (uid, title) VALUES ('sv_se/h', 'Huvudnyheter')",
            "INSERT INTO topic (uid, title) VALUES ('sv_se/w', 'Världen')",
            "INSERT INTO topic (uid, title) VALUES ('sv_se/n', 'Sverige')",
            "INSERT INTO topic (uid, title) VALUES ('sv_se/b', 'Ekonomi')",
            "INSERT INTO topic (uid, title) VALUES ('sv_se/t', 'Vetenskap &amp; teknik')",
            "INSERT INTO topic (uid, title) VALUES ('sv_se/e', 'Nöje')",
            "INSERT INTO topic (uid, title) VALUES ('sv_se/s', 'Sport')",
            "INSERT INTO topic (uid, title) VALUES ('sv_se/m', 'Hälsa')",

            // English (Tanzania)
            "INSERT INTO topic (uid, title) VALUES ('en_tz/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('en_tz/n', 'Tanzania')",
            "INSERT INTO topic (uid, title) VALUES ('en_tz/af', 'Africa')",
            "INSERT INTO topic (uid, title) VALUES ('en_tz/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('en_tz/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('en_tz/tc', 'Technology')",
            "INSERT INTO topic (uid, title) VALUES ('en_tz/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('en_tz/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('en_tz/snc', 'Science')",
            "INSERT INTO topic (uid, title) VALUES ('en_tz/m', 'Health')",

            // Turkish (Turkey)
            "INSERT INTO topic (uid, title) VALUES ('tr_tr/h', 'En Çok Okunan Haberler')",
            "INSERT INTO topic (uid, title) VALUES ('tr_tr/w', 'Dünya')",
            "INSERT INTO topic (uid, title) VALUES ('tr_tr/n', 'Türkiye')",
            "INSERT INTO topic (uid, title) VALUES ('tr_tr/b', 'Ekonomi')",
            "INSERT INTO topic (uid, title) VALUES ('tr_tr/t', 'Bilim/Teknoloji')",
            "INSERT INTO topic (uid, title) VALUES ('tr_tr/e', 'Eğlence')",
            "INSERT INTO topic (uid, title) VALUES ('tr_tr/s', 'Spor')",
            "INSERT INTO topic (uid, title) VALUES ('tr_tr/m', 'Sağlık')",

            // English (U.K.)
            "INSERT INTO topic (uid, title) VALUES ('uk/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('uk/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('uk/n', 'U.K.')",
            "INSERT INTO topic (uid, title) VALUES ('uk/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('uk/tc', 'Technology')",
            "INSERT INTO topic (uid, title) VALUES ('uk/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('uk/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('uk/snc', 'Science')",
            "INSERT INTO topic (uid, title) VALUES ('uk/m', 'Health')",
            "INSERT INTO topic (uid, title) VALUES ('uk/ir', 'Spotlight')",

            // English (U.S.)
            "INSERT INTO topic (uid, title) VALUES ('us/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('us/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('us/n', 'U.S.')",
            "INSERT INTO topic (uid, title) VALUES ('us/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('us/tc', 'Technology')",
            "INSERT INTO topic (uid, title) VALUES ('us/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('us/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('us/snc', 'Science')",
            "INSERT INTO topic (uid, title) VALUES ('us/m', 'Health')",
            "INSERT INTO topic (uid, title) VALUES ('us/ir', 'Spotlight')",

            // English (Uganda)
            "INSERT INTO topic (uid, title) VALUES ('en_ug/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('en_ug/n', 'Uganda')",
            "INSERT INTO topic (uid, title) VALUES ('en_ug/af', 'Africa')",
            "INSERT INTO topic (uid, title) VALUES ('en_ug/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('en_ug/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('en_ug/tc', 'Technology')",
            "INSERT INTO topic (uid, title) VALUES ('en_ug/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('en_ug/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('en_ug/snc', 'Science')",
            "INSERT INTO topic (uid, title) VALUES ('en_ug/m', 'Health')",

            // Spanish (Venezuela)
            "INSERT INTO topic (uid, title) VALUES ('es_ve/h', 'Noticias destacadas')",
            "INSERT INTO topic (uid, title) VALUES ('es_ve/w', 'Internacional')",
            "INSERT INTO topic (uid, title) VALUES ('es_ve/n', 'Venezuela')",
            "INSERT INTO topic (uid, title) VALUES ('es_ve/b', 'Economía')",
            "INSERT INTO topic (uid, title) VALUES ('es_ve/t', 'Ciencia y Tecnología')",
            "INSERT INTO topic (uid, title) VALUES ('es_ve/e', 'Espectáculos')",
            "INSERT INTO topic (uid, title) VALUES ('es_ve/s', 'Deportes')",
            "INSERT INTO topic (uid, title) VALUES ('es_ve/m', 'Salud')",

            // Vietnamese (Vietnam)
            "INSERT INTO topic (uid, title) VALUES ('vi_vn/h', 'Tin bài hàng đầu')",
            "INSERT INTO topic (uid, title) VALUES ('vi_vn/w', 'Thế giới')",
            "INSERT INTO topic (uid, title) VALUES ('vi_vn/n', 'Việt Nam')",
            "INSERT INTO topic (uid, title) VALUES ('vi_vn/b', 'Kinh doanh')",
            "INSERT INTO topic (uid, title) VALUES ('vi_vn/e', 'Giải trí')",
            "INSERT INTO topic (uid, title) VALUES ('vi_vn/s', 'Thể thao')",

            // English (Zimbabwe)
            "INSERT INTO topic (uid, title) VALUES ('en_zw/h', 'Top Stories')",
            "INSERT INTO topic (uid, title) VALUES ('en_zw/n', 'Zimbabwe')",
            "INSERT INTO topic (uid, title) VALUES ('en_zw/af', 'Africa')",
            "INSERT INTO topic (uid, title) VALUES ('en_zw/w', 'World')",
            "INSERT INTO topic (uid, title) VALUES ('en_zw/b', 'Business')",
            "INSERT INTO topic (uid, title) VALUES ('en_zw/tc', 'Technology')",
            "INSERT INTO topic (uid, title) VALUES ('en_zw/e', 'Entertainment')",
            "INSERT INTO topic (uid, title) VALUES ('en_zw/s', 'Sports')",
            "INSERT INTO topic (uid, title) VALUES ('en_zw/snc', 'Science')",
            "INSERT INTO topic (uid, title) VALUES ('en_zw/m', 'Health')",

            // Greek (Greece)
            "INSERT INTO topic (uid, title) VALUES ('el_gr/h', 'Κυριότερες ειδήσεις')",
            "INSERT INTO topic (uid, title) VALUES ('el_gr/w', 'Κόσμος')",
            "INSERT INTO topic (uid, title) VALUES ('el_gr/n', 'Ελλάδα')",
            "INSERT INTO topic (uid, title) VALUES ('el_gr/b', 'Επιχειρήσεις')",
            "INSERT INTO topic (uid, title) VALUES ('el_gr/e', 'Ψυχαγωγία')",
            "INSERT INTO topic (uid, title) VALUES ('el_gr/s', 'Αθλητικά')",
            "INSERT INTO topic (uid, title) VALUES ('el_gr/t', 'Επιστήμη και τεχνολογία')",
            "INSERT INTO topic (uid, title) VALUES ('el_gr/p', 'Πολιτική')",

            // Russian (Russian Federation)
            "INSERT INTO topic (uid, title) VALUES ('ru_ru/h', 'Главные новости')",
            "INSERT INTO topic (uid, title) VALUES ('ru_ru/w', 'В мире')",
            "INSERT INTO topic (uid, title) VALUES ('ru_ru/n', 'Россия')",
            "INSERT INTO topic (uid, title) VALUES ('ru_ru/b', 'Бизнес')",
            "INSERT INTO topic (uid, title) VALUES ('ru_ru/t', 'Наука и техника')",
            "INSERT INTO topic (uid, title) VALUES ('ru_ru/e', 'Культура')",
            "INSERT INTO topic (uid, title) VALUES ('ru_ru/s', 'Спорт')",
            "INSERT INTO topic (uid, title) VALUES ('ru_ru/m', 'Здоровье')",

            // Serbian (Serbia)
            "INSERT INTO topic (uid, title) VALUES ('sr_rs/h', 'Најважније вести')",
            "INSERT INTO topic (uid, title) VALUES ('sr_rs/w', 'Свет')",
            "INSERT INTO topic (uid, title) VALUES ('sr_rs/n', 'Србија')",
            "INSERT INTO topic (uid, title) VALUES ('sr_rs/s', 'Спорт')",
            "INSERT INTO topic (uid, title) VALUES ('sr_rs/b', 'Пословне вести')",
            "INSERT INTO topic (uid, title) VALUES ('sr_rs/t', 'Наука/техника')",
            "INSERT INTO topic (uid, title) VALUES ('sr_rs/e', 'Забава')",
            "INSERT INTO topic (uid, title) VALUES ('sr_rs/m', 'Здравље')",

            // Russian (Ukraine)
            "INSERT INTO topic (uid, title) VALUES ('ru_ua/h', 'Главные новости')",
            "INSERT INTO topic (uid, title) VALUES ('ru_ua/w', 'В мире')",
            "INSERT INTO topic (uid, title) VALUES ('ru_ua/n', 'Украина')",
            "INSERT INTO topic (uid, title) VALUES ('ru_ua/b', 'Бизнес')",
            "INSERT INTO topic (uid, title) VALUES ('ru_ua/t', 'Наука и техника')",
            "INSERT INTO topic (uid, title) VALUES ('ru_ua/e', 'Культура')",
            "INSERT INTO topic (uid, title) VALUES ('ru_ua/s', 'Спорт')",

            // Ukrainian (Ukraine)
            "INSERT INTO topic (uid, title) VALUES ('uk_ua/h', 'Найпопулярніші розпо...')",
            "INSERT INTO topic (uid, title) VALUES ('uk_ua/w', 'Світ')",
            "INSERT INTO topic (uid, title) VALUES ('uk_ua/n', 'Україна')",
            "INSERT INTO topic (uid, title) VALUES ('uk_ua/b', 'Бізнес')",
            "INSERT INTO topic (uid, title) VALUES ('uk_ua/t', 'Наука та техніка')",
            "INSERT INTO topic (uid, title) VALUES ('uk_ua/e', 'Розваги / Культура')",
            "INSERT INTO topic (uid, title) VALUES ('uk_ua/s', 'Спорт')",

            // Arabic (UAE)
            "INSERT INTO topic (uid, title) VALUES ('ar_ae/h', 'أهم الأخبار')",
            "INSERT INTO topic (uid, title) VALUES ('ar_ae/n', 'أخبار محلية')",
            "INSERT INTO topic (uid, title) VALUES ('ar_ae/awkl', 'العالم العربي')",
            "INSERT INTO topic (uid, title) VALUES ('ar_ae/w', 'العالم')",
            "INSERT INTO topic (uid, title) VALUES ('ar_ae/b', 'أعمال')",
            "INSERT INTO topic (uid, title) VALUES ('ar_ae/t', 'علوم/تكنولوجيا')",
            "INSERT INTO topic (uid, title) VALUES ('ar_ae/e', 'ترفيه')",
            "INSERT INTO topic (uid, title) VALUES ('ar_ae/s', 'رياضة')",
            "INSERT INTO topic (uid, title) VALUES ('ar_ae/m', 'صحة')",

            // المملكة العربية السعودية
            "INSERT INTO topic (uid, title) VALUES ('ar_sa/h', 'أهم الأخبار')",
            "INSERT INTO topic (uid, title) VALUES ('ar_sa/n', 'أخبار محلية')",
            "INSERT INTO topic (uid, title) VALUES ('ar_sa/awkl', 'العالم العربي')",
            "INSERT INTO topic (uid, title) VALUES ('ar_sa/w', 'العالم')",
            "INSERT INTO topic (uid, title) VALUES ('ar_sa/b', 'أعمال')",
            "INSERT INTO topic (uid, title) VALUES ('ar_sa/t', 'علوم/تكنولوجيا')",
            "INSERT INTO topic (uid, title) VALUES ('ar_sa/e', 'ترفيه')",
            "INSERT INTO topic (uid, title) VALUES ('ar_sa/s', 'رياضة')",
            "INSERT INTO topic (uid, title) VALUES ('ar_sa/m', 'صحة')",

            // Arabic (Middle East)
            "INSERT INTO topic (uid, title) VALUES ('ar_me/h', 'أهم الأخبار')",
            "INSERT INTO topic (uid, title) VALUES ('ar_me/w', 'العالم')",
            "INSERT INTO topic (uid, title) VALUES ('ar_me/n', 'العالم العربي')",
            "INSERT INTO topic (uid, title) VALUES ('ar_me/b', 'أعمال')",
            "INSERT INTO topic (uid, title) VALUES ('ar_me/t', 'علوم/تكنولوجيا')",
            "INSERT INTO topic (uid, title) VALUES ('ar_me/e', 'ترفيه')",
            "INSERT INTO topic (uid, title) VALUES ('ar_me/s', 'رياضة')",
            "INSERT INTO topic (uid, title) VALUES ('ar_me/m', 'صحة')",

            // اللبنان
            "INSERT INTO topic (uid, title) VALUES ('ar_lb/h', 'أهم الأخبار')",
            "INSERT INTO topic (uid, title) VALUES ('ar_lb/n', 'أخبار محلية')",
            "INSERT INTO topic (uid, title) VALUES ('ar_lb/awkl', 'العالم العربي')",
            "INSERT INTO topic (uid, title) VALUES ('ar_lb/w', 'العالم')",
            "INSERT INTO topic (uid, title) VALUES ('ar_lb/b', 'أعمال')",
            "INSERT INTO topic (uid, title) VALUES ('ar_lb/t', 'علوم/تكنولوجيا')",
            "INSERT INTO topic (uid, title) VALUES ('ar_lb/e', 'ترفيه')",
            "INSERT INTO topic (uid, title) VALUES ('ar_lb/s', 'رياضة')",
            "INSERT INTO topic (uid, title) VALUES ('ar_lb/m', 'صحة')",

            // EG
            "INSERT INTO topic (uid, title) VALUES ('ar_eg/h', 'أهم الأخبار')",
            "INSERT INTO topic (uid, title) VALUES ('ar_eg/n', 'أخبار محلية')",
            "INSERT INTO topic (uid, title) VALUES ('ar_eg/awkl', 'العالم العربي')",
            "INSERT INTO topic (uid, title) VALUES ('ar_eg/w', 'العالم')",
            "INSERT INTO topic (uid, title) VALUES ('ar_eg/b', 'أعمال')",
            "INSERT INTO topic (uid, title) VALUES ('ar_eg/t', 'علوم/تكنولوجيا')",
            "INSERT INTO topic (uid, title) VALUES ('ar_eg/e', 'ترفيه')",
            "INSERT INTO topic (uid, title) VALUES ('ar_eg/s', 'رياضة')",
            "INSERT INTO topic (uid, title) VALUES ('ar_eg/m', 'صحة')",

            // KOREAN
            "INSERT INTO topic (uid, title) VALUES ('kr/h', '주요 뉴스')",
            "INSERT INTO topic (uid, title) VALUES ('kr/p', '정치')",
            "INSERT INTO topic (uid, title) VALUES ('kr/b', '경제')",
            "INSERT INTO topic (uid, title) VALUES ('kr/y', '사회')",
            "INSERT INTO topic (uid, title) VALUES ('kr/l', '문화/생활')",
            "INSERT INTO topic (uid, title) VALUES ('kr/w', '국제')",
            "INSERT INTO topic (uid, title) VALUES ('kr/t', '과학기술')",
            "INSERT INTO topic (uid, title) VALUES ('kr/e', '연예')",
            "INSERT INTO topic (uid, title) VALUES ('kr/s', '스포츠')",

            // CN
            "INSERT INTO topic (uid, title) VALUES ('cn/h', '焦点报道')",
            "INSERT INTO topic (uid, title) VALUES ('cn/w', '国际/港台')",
            "INSERT INTO topic (uid, title) VALUES ('cn/n', '内地')",
            "INSERT INTO topic (uid, title) VALUES ('cn/b', '财经')",
            "INSERT INTO topic (uid, title) VALUES ('cn/e', '娱乐')",
            "INSERT INTO topic (uid, title) VALUES ('cn/t', '科技')",
            "INSERT INTO topic (uid, title) VALUES ('cn/s', '体育')",

            // TW
            "INSERT INTO topic (uid, title) VALUES ('tw/h', '焦點新聞')",
            "INSERT INTO topic (uid, title) VALUES ('tw/w', '國際')",
            "INSERT INTO topic (uid, title) VALUES ('tw/n', '台灣')",
            "INSERT INTO topic (uid, title) VALUES ('tw/b', '財經')",
            "INSERT INTO topic (uid, title) VALUES ('tw/t', '科技')",
            "INSERT INTO topic (uid, title) VALUES ('tw/s', '體育')",
            "INSERT INTO topic (uid, title) VALUES ('tw/e', '娛樂')",
            "INSERT INTO topic (uid, title) VALUES ('tw/c', '兩岸')",
            "INSERT INTO topic (uid, title) VALUES ('tw/y', '社會')",
            "INSERT INTO topic (uid, title) VALUES ('tw/m', '健康')",

            // HK
            "INSERT INTO topic (uid, title) VALUES ('hk/h', '焦點新聞')",
            "INSERT INTO topic (uid, title) VALUES ('hk/w', '國際')",
            "INSERT INTO topic (uid, title) VALUES ('hk/n', '香港')",
            "INSERT INTO topic (uid, title) VALUES ('hk/c', '兩岸')",
            "INSERT INTO topic (uid, title) VALUES ('hk/b', '財經')",
            "INSERT INTO topic (uid, title) VALUES ('hk/s', '體育')",
            "INSERT INTO topic (uid, title) VALUES ('hk/e', '娛樂')",
            "INSERT INTO topic (uid, title) VALUES ('hk/t', '科技')",

            // JP
            "INSERT INTO topic (uid, title) VALUES ('jp/h', 'トップニュース')",
            "INSERT INTO topic (uid, title) VALUES ('jp/y', '社会')",
            "INSERT INTO topic (uid, title) VALUES ('jp/w', '国際')",
            "INSERT INTO topic (uid, title) VALUES ('jp/b', 'ビジネス')",
            "INSERT INTO topic (uid, title) VALUES ('jp/p', '政治')",
            "INSERT INTO topic (uid, title) VALUES ('jp/e', 'エンタメ')",
            "INSERT INTO topic (uid, title) VALUES ('jp/s', 'スポーツ')",
            "INSERT INTO topic (uid, title) VALUES ('jp/t', 'テクノロジー')",
            "INSERT INTO topic (uid, title) VALUES ('jp/ir', 'ピックアップ')",
    };

    /**
     * Builds, but does not run, one UPDATE that marks as read every unread item linked to the
     * topic through topic2item. Both read_time and sync_time get latestItemDate. For example,
     * topicUid "us/h" and latestItemDate 1000 give UPDATE item SET read = 1, read_time = 1000,
     * sync_time = 1000 WHERE read = 0 AND uid IN ( SELECT topic2item.item_uid FROM topic2item
     * WHERE topic2item.topic_uid = "us/h").
     */
    public static String sqlMarkTopic(String topicUid, long latestItemDate) {
		// The builder gets a single append, so the result is simply the concatenated statement.
		StringBuilder sb = new StringBuilder();

		// the uid goes into a double-quoted SQL literal, so embedded quotes are doubled
		String quotedUid = String.valueOf(topicUid).replace("\"", "\"\"");
		
		// latestItemDate is a long and is written as digits, so it needs no quoting. Only rows
		// with read = 0 are touched, so items already read keep their earlier read_time and
		// sync_time.
		sb.append("UPDATE item SET read = 1, " + 
							"read_time = " + latestItemDate + ", " +
							"sync_time = " + latestItemDate +
							" WHERE read = 0 AND uid IN " + 
								"( SELECT topic2item.item_uid" + 
									" FROM topic2item" + 
									" WHERE topic2item.topic_uid = \"" + quotedUid + "\"" +
								")" 
					);

	  // A null topicUid has already become the text "null" through String.valueOf, so the
	  // statement is still well formed and simply matches items linked to a topic whose uid is
	  // "null".
	  return sb.toString();
	}

    // SQL
    public static final String SQL_CREATE_TABLE = 
    		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + 
            BaseColumns._ID + " INTEGER PRIMARY KEY" + 
            ", " + _UID + " TEXT NOT NULL" + 
            "," + _TITLE + " TEXT NOT NULL" + 
            "," + _UNREAD_COUNT + " INTEGER NOT NULL DEFAULT 0" + 
            "," + _SORT + " INTEGER NOT NULL DEFAULT 100" + 
            "," + _SYNC_EXLUDED + " INTEGER NOT NULL DEFAULT 0" + 
            "," + _IMAGE_FIT + " INTEGER NOT NULL DEFAULT 1" +
            "," + _JAVASCRIPT + " INTEGER NOT NULL DEFAULT 0" +
            "," + _OFFLINE_CONTENT + " INTEGER NOT NULL DEFAULT -1" +
            "," + _DISPLAY_CONTENT + " INTEGER NOT NULL DEFAULT -1" +
            "," + _LINK_FORMAT + " INTEGER NOT NULL DEFAULT -1" +
            "," + _AUTO_READABILITY + " INTEGER NOT NULL DEFAULT -1" +
            "," + _USER_AGENT + " INTEGER NOT NULL DEFAULT -1" +
            "," + _HIDDEN + " INTEGER NOT NULL DEFAULT 0" + 
            ")"; 

    /**
     * Prefix a caller completes with a values tuple, e.g. appending "('us/h', 'Top Stories')"
     * gives the same statement shape as the seed entries in SQL_INIT_STMTS.
     */
    public static final String SQL_INSERT_STMT_PRE = 
    		"INSERT INTO " + TABLE_NAME + " (" + _UID  + ", " + _TITLE + ") VALUES ";

    /**
     * Two single-column groups, one naming _id and one naming uid. The uid group matters for
     * lookups, since getTopicByUid and the topic2item subquery in sqlForUpgrade's sibling
     * sqlMarkTopic both filter on uid text.
     */
    public static final String[][] INDEX_COLUMNS = 
    {
            { BaseColumns._ID },
            { _UID },
    };

    /**
     * Returns the statements that move the table from oldVersion to current; newVersion is not
     * consulted. For oldVersion 1 the result holds one ALTER TABLE, and for oldVersion 2 or higher
     * it is an empty array, so callers can run the result unconditionally.
     */
    public static String[] sqlForUpgrade(int oldVersion, int newVersion)
    {
    	// A list is used so later version steps can append in order, and the array is built only
    	// at the end.
    	List<String> sql = new ArrayList<String>();
    	
    	// Databases before version 2 lack the user_agent column; the added column copies the
    	// CREATE TABLE definition, NOT NULL with default -1, so existing rows read back userAgent
    	// -1 just as fresh ones do.
    	if (oldVersion < 2)
    	{
    		// SQLite needs a DEFAULT on a NOT NULL column added with ALTER TABLE so existing rows
    		// get a value; the -1 supplies it.
    		sql.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Topic._USER_AGENT + " INTEGER NOT NULL DEFAULT -1;");
    	}

    	// Sizing the array to the list keeps toArray from allocating a second array.
    	return sql.toArray(new String[sql.size()]);
    }

    // FIELDS
    public long   id;
    /**
     * Expected to contain a "/"; getRegion, getTopic, getLanguage and getIcon all split on the
     * first one.
     */
    public String uid;
    public String title;
    /**
     * Filled by init from unread_count; toContentValues and editTopic never write it back.
     */
    public int    unreadCount;
    /**
     * The six booleans mirror 0/1 integer columns: init turns exactly 1 into true, and editTopic
     * writes true as 1 and false as 0.
     */
    public boolean syncExcluded;
    public boolean hidden;
    public boolean imageFit;
    public boolean javascript;
    /**
     * The int settings carry the raw column value, -1 when a row still has the table default;
     * clear also resets them to -1.
     */
    public int offlineContent;
    public int displayContent;
    public int linkFormat;
    public int autoReadability;
    public int userAgent;

    /**
     * Leaves every field at its Java default, so id is 0 and the int settings are 0, not -1, until
     * clear or init runs.
     */
    public Topic()
    {
    }

    /**
     * Reads the cursor's current row; the cursor must already be positioned on a row, as
     * getTopicBy does with moveToNext before calling it.
     */
    public Topic(Cursor csr)
    {
        // Delegating to init lets an existing Topic be refilled from another row without a new
        // object.
        init(csr);
    }

    /**
     * Copies one cursor row into the fields by looking up each column by name, so the column order
     * in the projection does not matter, only that every named column is present.
     * Cursor.getColumnIndex returns -1 for a missing column, so a projection without, say,
     * user_agent fails here rather than leaving a default.
     */
    public void init(Cursor csr)
    {
        this.id = csr.getLong(csr.getColumnIndex(_ID));
        this.uid = csr.getString(csr.getColumnIndex(_UID));
        this.title = csr.getString(csr.getColumnIndex(_TITLE));
        this.unreadCount = csr.getInt(csr.getColumnIndex(_UNREAD_COUNT));
        // Compares with 1 rather than testing non-zero, so a stored 2 or -1 reads as false.
        this.syncExcluded = csr.getInt(csr.getColumnIndex(_SYNC_EXLUDED)) == 1;
        this.hidden =csr.getInt(csr.getColumnIndex(_HIDDEN)) == 1;
        this.imageFit = csr.getInt(csr.getColumnIndex(_IMAGE_FIT)) == 1;
        this.javascript = csr.getInt(csr.getColumnIndex(_JAVASCRIPT)) == 1;
        // The int settings are copied as stored, so -1 from a default row stays -1 here.
        this.offlineContent = csr.getInt(csr.getColumnIndex(_OFFLINE_CONTENT));
        this.displayContent = csr.getInt(csr.getColumnIndex(_DISPLAY_CONTENT));
        this.linkFormat = csr.getInt(csr.getColumnIndex(_LINK_FORMAT));
        this.autoReadability = csr.getInt(csr.getColumnIndex(_AUTO_READABILITY));
        this.userAgent = csr.getInt(csr.getColumnIndex(_USER_AGENT));
    }

    /**
     * Static form of the instance toContentValues, producing the same three keys. For a topic with
     * id 0, uid "us/h" and title "Top Stories" the result has only uid and title.
     */
    public static ContentValues toContentValues(Topic topic)
    {
        ContentValues values = new ContentValues();

        // An id of 0 or below means the row has not been inserted yet; leaving _id out lets the
        // database assign one.
        if (topic.id > 0) values.put(Topic._ID, topic.id);
        values.put(_UID, topic.uid);
        values.put(_TITLE, topic.title);

        return values;
    }

    /**
     * Holds only _id (when positive), uid and title; the flags and settings are not included, so
     * update and insert through this method never change them, while editTopic writes them
     * explicitly.
     */
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();

        // Same rule as the static form: _id is sent only for a row that already exists.
        if (this.id > 0) values.put(Topic._ID, this.id);
        values.put(_UID, this.uid);
        values.put(_TITLE, this.title);

        return values;
    }

    public Uri getContentUri()
    {
        // With id 0, the result ends in /0, so it should be called only after the topic has an id.
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    /**
     * Resets the object for reuse and returns it so a call can be chained, e.g. new
     * Topic().clear() starts with the int settings at -1 instead of 0.
     */
    public Topic clear()
    {
        id = 0;
        uid = null;
        title = null;
        syncExcluded = false;
        hidden = false;
        imageFit = false;
        javascript = false;
        // -1 matches the table default for these five columns, so a cleared topic looks like a
        // freshly inserted row for these settings.
        offlineContent = -1;
        displayContent = -1;
        linkFormat = -1;
        autoReadability = -1;
        userAgent = -1;

        return this;
    }

    /**
     * Identity is the database id alone: two Topic objects with the same id are equal whatever
     * their uid or title, and two unsaved topics with id 0 are also equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean eq = (o == this);

        // The instanceof test also rejects null, so equals(null) returns false without a check of
        // its own.
        if (!eq && ((o instanceof Topic) && (((Topic) o).id == this.id))) eq = true;

        return eq;
    }

    /**
     * By id, as equals.
     */
    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high half into its low half; for id 5 the
        // high half is 0 and the hash is 5, and topics with the same id always hash alike, as
        // equals needs.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Gives a short form such as Topic{id=3,uid=us/h,title=Top Stories}; the flags and settings
     * are left out.
     */
    @Override
    public String toString()
    {
        // 64 characters is only the starting capacity; a longer title simply grows the builder.
        StringBuilder buff = new StringBuilder(64);

        buff.append("Topic").append("{");
        buff.append("id=").append(this.id);
        buff.append(",uid=").append(this.uid);
        buff.append(",title=").append(this.title);
        buff.append("}");

        return new String(buff);
    }

    // -----------------------------------------------------------
 
    public static String getRegion(String uid) {
    	// Null-safe form of getRegion: a null uid gives null.
    	String region;

    	if (uid == null) region = null;
    	else
    	{
    		// Everything before the first slash is the region, e.g. "pt-BR_br/h" gives "pt-BR_br".
    		// A uid with no slash makes indexOf return -1, and substring(0, -1) throws
    		// StringIndexOutOfBoundsException.
    		int pos = uid.indexOf("/");
    		region = uid.substring(0, pos);
    	}
    	
    	return region;
    }
    
    /**
     * Instance form with no null check; a null uid throws NullPointerException, and a uid without
     * "/" throws as in the static form.
     */
    public String getRegion()
    {
    	int pos = uid.indexOf("/");
    	return uid.substring(0, pos);
    }

    /**
     * Passes this topic's region, e.g. "fr_ca", to Region.getLanguage, so it has the same
     * preconditions on uid as getRegion.
     */
    public String getLanguage()
    {
        return Region.getLanguage(getRegion());
    }

    /**
     * Returns the text after the first slash, e.g. "ml_in/awkl" gives "awkl". With no slash, pos
     * is -1 and substring(0) returns the whole uid.
     */
    public String getTopic()
    {
    	int pos = uid.indexOf("/");
    	return uid.substring(pos + 1);
    }
    
    /**
     * Returns the first row whose column equals value, or null when nothing matches or the query
     * gives no cursor. The value is bound as a selection argument, but the column name is pasted
     * into the WHERE text, so it must be a real column name. Since the projection is null, all
     * columns come back, which init requires.
     */
    public static Topic getTopicBy(Context c, String column, String value, boolean fromLoader)
    {
        Topic topic = null;

        // For column "uid" and value "us/h" this gives WHERE uid = ? with "us/h" bound in place of
        // the ?.
        String w = column + " = ?"; 
        String[] wa = new String[] {value};
        
        Cursor csr = null;
        
        try
        {
        	// With fromLoader set, CursorLoader.loadInBackground runs the query on the calling
        	// thread and returns the cursor directly, so this still blocks; the other branch
        	// queries the ContentResolver in the same blocking way.
        	if (fromLoader) csr = new CursorLoader(c, Topic.CONTENT_URI, null, w, wa, null).loadInBackground();
        	else csr = c.getContentResolver().query(Topic.CONTENT_URI, null, w, wa, null);
            // Only the first row is read; with duplicate values in the column, later rows are
            // ignored and no ordering is given, so which row comes first is up to the provider.
            if (csr != null) { if (csr.moveToNext()) topic = new Topic(csr); }
        }
        finally
        {
        	// Closing in finally releases the cursor even when init throws on a missing column.
        	if (csr != null) csr.close();
        }
        
        return topic;
    }

    /**
     * The long id is turned into text for binding, e.g. 42 becomes "42"; SQLite's column affinity
     * then compares it with the integer _id.
     */
    public static Topic getTopicById(Context c, long id, boolean fromLoader)
    {
        return getTopicBy(c, _ID, String.valueOf(id), fromLoader);
    }


    /**
     * A null uid would be bound as a selection argument, which ContentResolver does not accept, so
     * callers should pass a non-null uid.
     */
    public static Topic getTopicByUid(Context c, String uid, boolean fromLoader)
    {
        return getTopicBy(c, _UID, uid, fromLoader);
    }


    /**
     * Writes the title, the six flags and the five int settings of newTopic onto the row with
     * topicId; uid, unread_count and sort are not changed. Returns without touching the database
     * when topicId is not positive, newTopic is null or its title is null or empty.
     */
    public static void editTopic(Context c, long topicId, Topic newTopic) throws IOException, ReaderException
    {
        // Ids start at 1, so 0 or below cannot name a stored row.
        if (topicId <= 0) return;
        if (newTopic == null) return;
        // The title column is NOT NULL, and an empty title is refused as well, so the row keeps
        // its old title instead.
        if (newTopic.title == null || newTopic.title.length() == 0) return;

        ContentResolver cr = c.getContentResolver();

        // The provider is driven through query calls on special URIs; from here the update is
        // bracketed by begin, success and end.
        cr.query(NewsProvider.URI_TXN_BEGIN, null, null, null, null);

        try {
            // The id is bound as a selection argument rather than pasted into the SQL text.
            String w = BaseColumns._ID + " = ?";
            String[] wa = new String[] { String.valueOf(topicId) };

            ContentValues values = new ContentValues();
            values.put(Topic._TITLE, newTopic.title);
            // Booleans are stored as 1 or 0, the values init turns back into true and false.
            values.put(Topic._SYNC_EXLUDED, newTopic.syncExcluded ? 1 : 0);
            values.put(Topic._HIDDEN, newTopic.hidden ? 1 : 0);
            values.put(Topic._IMAGE_FIT, newTopic.imageFit ? 1 : 0);
            values.put(Topic._JAVASCRIPT, newTopic.javascript ? 1 : 0);
            // The int settings are written as held, so -1 stays -1.
            values.put(Topic._OFFLINE_CONTENT, newTopic.offlineContent);
            values.put(Topic._DISPLAY_CONTENT, newTopic.displayContent);
            values.put(Topic._LINK_FORMAT, newTopic.linkFormat);
            values.put(Topic._AUTO_READABILITY, newTopic.autoReadability);
            values.put(Topic._USER_AGENT, newTopic.userAgent);
            
            // The row count returned is not checked, so a topicId with no row changes nothing and
            // raises no error.
            cr.update(Topic.CONTENT_URI, values, w, wa);

            // Reached only when update returns without throwing; if it throws, this call is
            // skipped and the end call below runs on its own.
            cr.query(NewsProvider.URI_TXN_SUCCESS, null, null, null, null);
        } finally {
            // In finally so the begin call above is always matched by an end call, whether the
            // update succeeded or threw.
            cr.query(NewsProvider.URI_TXN_END, null, null, null, null);
        }
    }
    
    // data access
    
    public static void update(Context c, Topic topic)
    {
        // Writes the result of toContentValues to the row addressed by topic.id, so only _id, uid
        // and title are sent.
        ContentResolver cr = c.getContentResolver();

        // Same begin, success, end bracketing as editTopic.
        cr.query(NewsProvider.URI_TXN_BEGIN, null, null, null, null);

        try {
            // Addressing the row through the URI means no WHERE clause is passed; with id 0 the
            // URI ends in /0.
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, topic.id);

            ContentValues v = topic.toContentValues();

            // Because the values still include _id when it is positive, the row's id is written
            // back with its current value.
            cr.update(uri, v, null, null);

            cr.query(NewsProvider.URI_TXN_SUCCESS, null, null, null, null);
        } finally {
            cr.query(NewsProvider.URI_TXN_END, null, null, null, null);
        }
    }


    /**
     * Inserts uid and title and returns the new row id taken from the provider's returned URI; the
     * Topic's own id field is not updated.
     */
    public static long insert(Context c, Topic topic)
    {
        // Assigned inside try; if an exception leaves the block, the method throws instead of
        // returning, so id is never read unset.
        long id;

        ContentResolver cr = c.getContentResolver();

        // Same begin, success, end bracketing as editTopic.
        cr.query(NewsProvider.URI_TXN_BEGIN, null, null, null, null);

        try {
            // When topic.id is positive, _id is sent too, so the insert asks for that id instead
            // of letting the database choose.
            ContentValues v = topic.toContentValues();
            Uri uri = cr.insert(CONTENT_URI, v);
            // ContentUris.parseId reads the last path segment of the returned URI as a long, e.g.
            // .../topic/57 gives 57.
            id = ContentUris.parseId(uri);

            // Success is marked only after the id has been parsed, so a parse failure also skips
            // it.
            cr.query(NewsProvider.URI_TXN_SUCCESS, null, null, null, null);
        } finally {
            cr.query(NewsProvider.URI_TXN_END, null, null, null, null);
        }

        // The returned id is the caller's only way to learn the new row id, since topic.id stays
        // as it was.
        return id;
    }


    /**
     * Deletes the row whose _id equals id; an id with no row deletes nothing and raises no error.
     */
    public static void delete(Context c, long id)
    {
        // Same begin, success, end bracketing as editTopic.
        ContentResolver cr = c.getContentResolver();

        cr.query(NewsProvider.URI_TXN_BEGIN, null, null, null, null);

        try {
            // id is a long, so concatenating it gives only digits, e.g. "_id = 42", and no
            // selection argument is needed.
            String where = BaseColumns._ID + " = " + id;

            // Only the topic row is removed here; nothing in this method touches topic2item or
            // item.
            cr.delete(CONTENT_URI, where, null);

            cr.query(NewsProvider.URI_TXN_SUCCESS, null, null, null, null);
        } finally {
            cr.query(NewsProvider.URI_TXN_END, null, null, null, null);
        }
    }

	/**
	 * Picks an icon resource from the topic key after the first slash, falling back to the
	 * top-stories icon. For "us/snc" the key is "snc" and the result is ic_topic_science; for
	 * "in/ir" it is ic_topic_panorama.
	 */
	public int getIcon() 
	{
		// Default kept when no branch matches, e.g. for "kr/p" or "jp/y".
		int resId = R.drawable.ic_topic_top_stories;
		// Starts empty so a null uid matches none of the branches and the default icon is
		// returned.
		String topicId = "";
		
		if (uid != null)
		{
	    	// A uid without "/" makes pos -1, and substring(0) then uses the whole uid as the key.
	    	int pos = uid.indexOf("/");
	    	topicId = uid.substring(pos + 1);
		}

       
    	// Keys are compared exactly and case-sensitively, so "H" does not match "h". Several keys
    	// share one icon, e.g. "n", "af", "awkl" and "se" all give ic_topic_country.
    	if (topicId.equals("h")) resId = R.drawable.ic_topic_top_stories;
    	else if (topicId.equals("w")) resId = R.drawable.ic_topic_international;
    	else if (topicId.equals("n")) resId = R.drawable.ic_topic_country;
    	else if (topicId.equals("b")) resId = R.drawable.ic_topic_business;
    	else if (topicId.equals("t")) resId = R.drawable.ic_topic_knowledge_technology; 
    	else if (topicId.equals("e")) resId = R.drawable.ic_topic_entertainment;
    	else if (topicId.equals("s")) resId = R.drawable.ic_topic_sport;
    	else if (topicId.equals("m")) resId = R.drawable.ic_topic_health;
    	else if (topicId.equals("ir")) resId = R.drawable.ic_topic_panorama;
    	else if (topicId.equals("po")) resId = R.drawable.ic_topic_favorite;
    	else if (topicId.equals("el")) resId = R.drawable.ic_topic_election;
    	else if (topicId.equals("tc")) resId = R.drawable.ic_topic_technology;
    	else if (topicId.equals("snc")) resId = R.drawable.ic_topic_science;
    	else if (topicId.equals("af")) resId = R.drawable.ic_topic_country;
    	else if (topicId.equals("awkl")) resId = R.drawable.ic_topic_country;
    	else if (topicId.equals("se")) resId = R.drawable.ic_topic_country;
 
    	else if (topicId.startsWith("#")) resId = R.drawable.ic_tag_search;
    	
    	else if (topicId.equals("ieap")) resId = R.drawable.ic_topic_top_stories;  // IN
    	else if (topicId.equals("ap")) resId = R.drawable.ic_topic_top_stories;

    	else if (topicId.equals("iekl")) resId = R.drawable.ic_topic_top_stories; // ML-IN
    	else if (topicId.equals("kl")) resId = R.drawable.ic_topic_top_stories; 
    	
    	else if (topicId.equals("tn")) resId = R.drawable.ic_topic_top_stories;     // TA-IN
    	else if (topicId.equals("ietn")) resId = R.drawable.ic_topic_top_stories; 
  
		
		// Every branch only assigns resId, so the first matching key decides; since none of the
		// exact keys starts with "#", the place of the "#" test in the chain does not change any
		// result.
		return resId;
	}


}
