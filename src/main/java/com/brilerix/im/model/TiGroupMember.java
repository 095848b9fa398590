/*
 * Serializable record of one group member, with helpers that choose a display name and build an
 * avatar URL.
 */
package com.brilerix.im.model;

import com.brilerix.im.db.TiFriendsDb;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.utils.Consts;

/**
 * 群成员信息
 */
public class TiGroupMember {

    @TiFieldAnnotation(id = 1)
    public long userId;

    @TiFieldAnnotation(id = 2)
    public int level;

    @TiFieldAnnotation(id = 3)
    public String nickName;

    @TiFieldAnnotation(id = 4)
    public String originName;

    @TiFieldAnnotation(id = 5)
    public String pictureUrl;

    @TiFieldAnnotation(id = 6)
    public long dateTime;
    
    @TiFieldAnnotation(id = 7)
    public Integer onLine;

    public String getNickName() {
    	String name = null;
    	// Name order: the member's own nickName, then the friend record from TiFriendsDb, then
    	// originName; this reads the database on each call when nickName is empty, and the result
    	// can still be null.
    	if(nickName != null && !nickName.isEmpty())
    		name = nickName;
    	else {
    		TiUserInfo u = TiFriendsDb.readFriend(HuiyouApplication.getInstance(), userId);
    		if(u != null)
    			name = u.getNickName();
    		else
    			name = originName;
    	}
    	return name;
    }
    
    public String getAvatar(boolean thumb) {
    	if(pictureUrl != null && !pictureUrl.isEmpty()) {
    		return (thumb ? Consts.PREFIX_AVATAR_THUMB_URL : Consts.PREFIX_AVATAR_IMAGE_URL) + pictureUrl;
    	}
    	return null;
    }
}
