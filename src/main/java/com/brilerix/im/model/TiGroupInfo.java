/*
 * Serializable group record whose settings field packs per-group flags, with helpers to test, set
 * and clear each flag and to build an avatar URL.
 */
package com.brilerix.im.model;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

import net.alvolia.meetyou.utils.Consts;

public class TiGroupInfo {
	public static final int REJECT_RECV = 1 << 0;
	public static final int REJECT_PUSH = 1 << 1;
	/**
	 * ADMIN has the same value as REJECT_RECV (both 1), so settings alone cannot tell them apart.
	 */
	public static final int ADMIN = 1 << 0;
	
	@TiFieldAnnotation(id = 1)
	public long id;
	
	@TiFieldAnnotation(id = 2)
	public String name;
	
	@TiFieldAnnotation(id = 3)
	public String picUrl;
	
	@TiFieldAnnotation(id = 4)
	public String desc;
	
	@TiFieldAnnotation(id = 5)
	public long datetime;
	
	@TiFieldAnnotation(id = 6)
	public long messagePos;
	
	@TiFieldAnnotation(id = 7)
	public int settings;
	
	/**
	 * No annotation, so this flag is not serialized with the other fields.
	 */
	public boolean isNull = false;
	
	public boolean isRejectRECV() {
		return (settings & REJECT_RECV) > 0;
	}
	
	public boolean isRejectPUSH() {
		return (settings & REJECT_PUSH) > 0;
	}
	
	/**
	 * Sets or clears only the REJECT_RECV bit; other bits in settings keep their values.
	 */
	public void setRejectRECV(boolean rej) {
		if(rej)
			settings |= REJECT_RECV;
		else
			settings &= ~REJECT_RECV;
	}
	
	public void setRejectPUSH(boolean rej) {
		if(rej)
			settings |= REJECT_PUSH;
		else
			settings &= ~REJECT_PUSH;
	}
	
	public String getAvatar(boolean isThumb) {
		if(picUrl != null && !picUrl.isEmpty()) {
			if(picUrl.startsWith("content://"))
				return picUrl;
			
			return (isThumb? Consts.PREFIX_AVATAR_THUMB_URL : Consts.PREFIX_AVATAR_IMAGE_URL) + picUrl;
		}
		// A null or empty picUrl gives null.
		return null;
	}
}
