/*
 * Keeps the user's social feed items in one SQLite table and reads them back twenty at a time,
 * highest id first. openDb must run before any other method, because it fills the shared column
 * array and opens the static db that the insert, delete and read methods check with isOpen(). Rows
 * are keyed by content id, so inserting an existing id overwrites that row. On reading, each
 * stored blob is parsed into a TiMessage, and the message id picks whether an original post, a
 * forward or an event is built.
 */
package net.alvolia.meetyou.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialContentEvent;
import net.alvolia.meetyou.models.TiSocialContentForward;
import net.alvolia.meetyou.models.TiSocialContentMessage;
import net.alvolia.meetyou.models.TiSocialType;
import net.alvolia.meetyou.utils.Consts;

/**
 * 存储社交数据
 */
public class SocialDbProcesser {

    /**
     * 社交内容数据库
     */
    private static SQLiteDatabase db;	
	/**
	 * 社交内容表字段
	 */
	private static String[] socialContentColumns;
	
	/**
	 * Rebuilds the column list on each call and creates the table only when it is missing. The
	 * list order differs from the table definition, which does no harm because rows are read by
	 * column name.
	 */
	public static SQLiteDatabase openDb(Context con) {
		socialContentColumns = new String[9];
		socialContentColumns[0] = "id";
		socialContentColumns[1] = "type";
		socialContentColumns[2] = "fromid";
		socialContentColumns[3] = "data";
		socialContentColumns[4] = "datetime";
		socialContentColumns[5] = "forwards";
		socialContentColumns[6] = "comments";
		socialContentColumns[7] = "like";
		socialContentColumns[8] = "bonus";
		
		String dbPath = Consts.getUserSocialPath() + "socialcontent.db";
		db = con.openOrCreateDatabase(dbPath, Context.MODE_PRIVATE, null);
		// id is INTEGER PRIMARY KEY, so it is the key that replace matches on and the order used
		// for paging.
		db.execSQL("CREATE TABLE IF NOT EXISTS social_content (id INTEGER PRIMARY KEY, " +
				"type INTEGER KEY, fromid INTEGER KEY, data BLOB(32768), forwards INTEGER, " +
				"comments INTEGER, bonus INTEGER, like INTEGER, datetime INTEGER KEY DESC);");
		return db;
	}
	
	/**
	 * db is not reset to null, so after closing, isOpen() is false and the other methods skip
	 * their work without error.
	 */
	public static void closeDb(){
		if(db!=null)
			db.close();
	}
	

	/**
	 * commentCounts needs at least four values, in the order comments, forwards, like, bonus,
	 * which is the order getContentsAfter fills; with fewer values the array access throws. When
	 * db is closed nothing is written.
	 */
	public static synchronized void insertContent(int socialType, long contentId, long fromId, byte[] data, long createtime, int...commentCounts) {
        if (db.isOpen()) {
            ContentValues value = new ContentValues();
            value.put("id", contentId);
            value.put("type", socialType);
            value.put("fromid", fromId);
            value.put("data", data);
            value.put("datetime", createtime);
            value.put("comments", commentCounts[0]);
            value.put("forwards", commentCounts[1]);
            value.put("like",  commentCounts[2]);
            value.put("bonus", commentCounts[3]);
            try {
                // A row with the same id is overwritten; a SQLException is only printed and the
                // caller is not told.
                db.replace("social_content",null,  value);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
	}
	
	public static synchronized void deleteContent(Integer socialType, long contentid) {
		 if (db.isOpen()) {
	            // Removes every row of this type whose id is strictly below contentid, and keeps
	            // that row itself: with contentid 100, ids up to 99 go and 100 stays.
	            db.delete("social_content", "type=? AND id<?", new String[] {
	                    socialType.toString(), String.valueOf(contentid) });
         }
	}
	
	public static synchronized void deleteSingleContent(Integer socialType, long contentid) {
		 if (db.isOpen()) {
	            db.delete("social_content", "type=? AND id=?", new String[] {
	                    socialType.toString(), String.valueOf(contentid) });
        }
    }
	
	/**
	 * Pages backwards: returns up to 20 rows of the stored type with id below contentId, highest
	 * first, so passing the smallest id of the previous page gives the next older page. For
	 * contentId 500, rows 499 and down qualify. A closed db gives an empty list.
	 */
	public static synchronized ArrayList<TiSocialContent> getContentsAfter(Integer socialType, long contentId){
	    ArrayList<TiSocialContent> result;
        if(!db.isOpen())
            return new ArrayList<TiSocialContent>();
	    Cursor c = db.query("social_content", socialContentColumns,
	            "type=? AND id < ?", new String[] {socialType.toString(), String.valueOf(contentId)}, null, null, "id DESC", "20");
	    // The query has already used the stored type; the models get the shown type: MYSOCIAL
	    // becomes SOCIAL, MYANONYMOUSSOCIAL becomes ANONYMOUSSOCIAL, any larger value becomes
	    // SOCIALEVENT, and other values stay.
	    result = new ArrayList<TiSocialContent>();
	    // 将存储类型映射为展示类型
	    if(socialType == TiSocialType.MYSOCIAL)
            socialType = TiSocialType.SOCIAL;
        else if(socialType == TiSocialType.MYANONYMOUSSOCIAL)
            socialType = TiSocialType.ANONYMOUSSOCIAL;
        else if(socialType>TiSocialType.MYANONYMOUSSOCIAL)
            socialType = TiSocialType.SOCIALEVENT;
	    // The finally block closes the cursor even when parsing a row throws.
	    try {
	    if(c.moveToFirst()){
	        do {
	            TiSocialContent model = new TiSocialContent();
	            model.contentId = c.getLong(c.getColumnIndex("id"));
	            model.socialType = socialType;
	            TiMessage msg = TiMessageParser.parse(c.getBlob(c.getColumnIndex("data")));
	            model.contentType = msg.getId();
	            switch (model.contentType) {
	            case TiSocialContent.ORIGINALTYPE:
	                model.message = new TiSocialContentMessage();
	                model.message.fromId = msg.getHeader(TiHeaderType.From).getLong();
	                model.message.contentId = model.contentId;
	                model.message.content = msg.getBody() == null ? "" : msg.getBody().getString();
	                // Each Key header becomes one URL, in header order; with none, urlList stays
	                // unset.
	                ArrayList<TiHeader> fileUrlList = msg.getHeaders(TiHeaderType.Key);
	                if (fileUrlList != null && fileUrlList.size() > 0) {
	                    model.message.urlList = new ArrayList<String>();
	                    for (TiHeader fileUrl : fileUrlList) {
	                        model.message.urlList.add(fileUrl.getString());
	                    }
	                }
	                break;
	            case TiSocialContent.FORWARDTYPE:
	                model.forward = new TiSocialContentForward();
	                model.forward.fromId = msg.getHeader(TiHeaderType.From).getLong();
	                model.forward.contentId = model.contentId;
	                model.forward.content = msg.getBody() == null ? "" : msg.getBody().getString();
	                // A forward carries its source item's id in a single Key header.
	                model.forward.sourceContentId = msg.getHeader(TiHeaderType.Key).getLong();
	                break;
	            case TiSocialContent.EVENTTYPE:
	                // Events decode the same blob again with TiObjectConverter instead of reading
	                // the parsed message.
	                model.event = TiObjectConverter.getObject(TiSocialContentEvent.class, c.getBlob(c.getColumnIndex("data")));
	                model.event.contentId = model.contentId;
	                break;
	            // Other ids still add a row with date and counts but no content object.
	            default:
	                break;
	            }
	            model.dateTime = c.getLong(c.getColumnIndex("datetime"));
	            // Same order as the varargs of insertContent.
	            model.commentCounts = new int[4];
	            model.commentCounts[0] = c.getInt(c.getColumnIndex("comments"));
	            model.commentCounts[1] = c.getInt(c.getColumnIndex("forwards"));
	            model.commentCounts[2] = c.getInt(c.getColumnIndex("like"));
	            model.commentCounts[3] = c.getInt(c.getColumnIndex("bonus"));
                result.add(model);
	        } while (c.moveToNext());
	    }
	    } finally {
	        c.close();
	    }
		return result;
		
	}

}
