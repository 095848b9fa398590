/*
 * Body of a post: author id, text, optional url list, timestamp and a deletion flag, all set
 * directly by callers.
 */
package net.alvolia.meetyou.models;

import java.util.ArrayList;

public class TiSocialContentMessage {
    public long contentId;
    public int isExpend;  //是否展开
    public long fromId;
    public String content;
    public ArrayList<String> urlList;
    public long dateTime;
    public boolean isDeleted;
}
