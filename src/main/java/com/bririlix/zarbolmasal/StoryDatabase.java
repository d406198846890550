/*
 * Wraps a SQLite database shipped as an asset behind one shared instance. It offers read queries
 * over articles and categories, plus updates to per-article counters: visits, read flag, read
 * time, sends and favorite. Each query returns a cursor already moved to its first row and left
 * open for the caller to close. Updates also go through rawQuery, and each one calls moveToFirst
 * so the statement is actually stepped, then closes the cursor. setReadAndVisits, setReadTime and
 * setSendCount take a single "id=value" string instead of separate arguments.
 */
package com.bririlix.zarbolmasal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bririlix.zarbolmasal.util.Logger;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;

public class StoryDatabase extends SQLiteAssetHelper {
    private static StoryDatabase instance = null;

    public StoryDatabase(Context context) {
        // Opens version 4 of mysqlite.db. setForcedUpgrade(4) makes SQLiteAssetHelper replace an
        // older on-device database with the bundled asset copy instead of running upgrade scripts.
        super(context, "mysqlite.db", null, 4);
        setForcedUpgrade(4);
    }

    public static StoryDatabase getInstance(Context context) {
        // Created lazily on first call and held in a static field, so it is built from the
        // application context rather than an activity. Later calls ignore their context argument.
        if(instance == null)
            instance = new StoryDatabase(
                    context.getApplicationContext());
        return instance;
    }

    public Cursor getArticle(String _id ){
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT Article._id, Article.title, Article.cat, Article.text, Article.source, Article.read_time, Article.asset_link," +
                "Article.asset_pic, Article.fav, Category.title AS cat_title " +
                "FROM Article INNER JOIN Category ON Article.cat = Category._id WHERE Article._id = ? ";
        // The INNER JOIN returns no row for an article whose cat has no matching Category. Callers
        // should check getCount, because moveToFirst on an empty cursor just returns false.
        Cursor cursor = db.rawQuery(query, new String[]{_id});
        cursor.moveToFirst();
        return cursor;
    }

    public Cursor getArticleStats(String _id ){
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT Article.visit,Article.read_time,Article.send FROM Article WHERE Article._id = ? ";
        Cursor cursor = db.rawQuery(query, new String[]{_id});
        cursor.moveToFirst();
        return cursor;

    }

    public Cursor queryArticles(String catId, String search,String mode, String startsWith){
        SQLiteDatabase db = getReadableDatabase();
        String query="";
        ArrayList<String> args = new ArrayList<>();
        // Mode "0" filters by category; any other mode lists favorites and ignores catId. Example:
        // mode "1", search "" and startsWith "b" give "Article.fav=1 AND Article.title LIKE ?"
        // with argument "b%". Neither search nor startsWith may be null.
        if(mode.equals("0")) {
            query = " Article.cat = ? ";
            args.add(catId);
        }
        else
           query = " Article.fav=1 ";

        if (search.length() > 0) {
            query += " AND Article.title LIKE ? ";
            // Search text is wrapped in % for a substring match, while startsWith below gets only
            // a trailing % for a prefix match; both are bound as arguments.
            args.add("%" + search + "%");
        }
        if (!startsWith.equals("")) {
            query += " AND Article.title LIKE ? ";
            args.add(startsWith + "%");
        }
        Logger.logDebug("AAA", "query="+query);

        Cursor cursor = db.rawQuery("SELECT Article._id, Article.title " +
                ", Article.visit " +
                ", Article.fav " +
                "FROM Article WHERE "+query+" ORDER BY Article.title ASC" , args.toArray(new String[0]));
        cursor.moveToFirst();

        return cursor;

    }

    public Cursor getStatsSummary(){
        SQLiteDatabase db = getReadableDatabase();
        // With no GROUP BY, the aggregates collapse the whole table into one row. On an empty
        // table Count is 0 and the sums are NULL.
        String query = "SELECT a._id, Sum(a.visit) AS total_visit, Count(a._id) AS total_story, sum(a.fav) AS total_fav, sum(a.send) AS total_send, " +
                "Sum(a.read_time) AS read_time FROM Article as a";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        return cursor;
    }

    public Cursor getCategory(String catId){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " +
                "Category._id,Category.title ,Category.cat ,Category.subset " +
                "FROM Category WHERE Category._id = ? ", new String[]{catId});
        cursor.moveToFirst();
        return cursor;
    }

    public Cursor getCategoryStats(){
        SQLiteDatabase db = getReadableDatabase();
        // sum(a.read) counts the stories marked read, since markVisited and setReadAndVisits set
        // read to 1.
        Cursor cursor = db.rawQuery("SELECT c._id,c.title, sum(a.read) AS read," +
                " count(a._id) AS total_story, sum(a.read_time) AS read_time FROM Category AS c " +
                "LEFT JOIN Article AS a ON a.cat = c._id " +
                "GROUP BY a.cat",null);
        cursor.moveToFirst();
        return cursor;

    }
    public Cursor getArticleFavorite(String artId){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT a._id, a.fav FROM Article AS a WHERE a._id = ?  ", new String[]{artId});
        cursor.moveToFirst();
        return cursor;
    }

    public void setFavorite(String artId,int fav){
        SQLiteDatabase db = getReadableDatabase();
        // fav is an int, so concatenating it cannot alter the statement's shape; the article id
        // stays a bound argument.
        Cursor cursor = db.rawQuery("UPDATE Article SET fav="+fav+" WHERE _id = ?  ", new String[]{artId});
        cursor.moveToFirst();
        cursor.close();
    }

    public void incrementSendCount(String artId){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("UPDATE Article SET send=send+1 WHERE _id = ?  ", new String[]{artId});
        cursor.moveToFirst();
        cursor.close();
    }

    public void markVisited(String id){
        SQLiteDatabase db = getReadableDatabase();
        // Each call adds one visit and sets the read flag that getCategoryStats sums.
        Cursor cursor = db.rawQuery("UPDATE Article SET visit=visit+1 , read=1 WHERE _id = ?  ", new String[]{id});
        cursor.moveToFirst();
        cursor.close();
    }

    // data has the form "id=value"
    public void setReadAndVisits(String data){
        // Example: "12=5" sets read=1 and visit=5 on article 12. "12=" splits to one item, because
        // trailing empty strings are dropped, so it is logged and ignored. "=5" has an empty id
        // and is skipped silently. Any parts after a second = are ignored.
        String[]items = data.split("[=]");
        if(items.length < 2) {
            Logger.logDebug("AAA", "error data=" + data);
            return;
        }
        if( items[0]!=null && items[0].length()>0 && items[1]!=null && items[1].length()>0) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("UPDATE Article SET read=1 ," +
                    " visit= ? " +
                    "WHERE _id = ?  ", new String[]{items[1], items[0]});
            cursor.moveToFirst();
            cursor.close();
        }
    }

    public void setReadTime(String data){
        // Same "id=value" form and checks as setReadAndVisits, but overwrites read_time rather
        // than adding to it as addReadTime does.
        String[]items = data.split("[=]");
        if(items.length < 2) {
            Logger.logDebug("AAA", "error data=" + data);
            return;
        }
        if( items[0]!=null && items[0].length()>0 && items[1]!=null && items[1].length()>0) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("UPDATE Article SET read_time= ? " +
                    "WHERE _id = ?  ", new String[]{items[1], items[0]});
            cursor.moveToFirst();
            cursor.close();
        }
    }


    public void addReadTime(String artId,int seconds){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("UPDATE Article SET read_time=read_time+"+seconds+" WHERE _id = ?  ", new String[]{artId});
        cursor.moveToFirst();
        cursor.close();
    }

    public void setSendCount(String data){
        // Replaces the send count with the given value, whereas incrementSendCount adds one.
        String[]items = data.split("[=]");
        if(items.length < 2) {
            Logger.logDebug("AAA", "error data=" + data);
            return;
        }
        if( items[0]!=null && items[0].length()>0 && items[1]!=null && items[1].length()>0) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("UPDATE Article SET send= ? " +
                    "WHERE _id = ?  ", new String[]{items[1], items[0]});
            cursor.moveToFirst();
            cursor.close();
        }
    }
}
