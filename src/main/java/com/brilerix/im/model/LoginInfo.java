/*
 * Holds the logged-in user's session data, with numbered TiFieldAnnotation fields so TiLoginInfoDb
 * can store the object as a blob. The static currentInstance is set by setInstance, written to the
 * database and the TiUserInfoMap cache by saveInstance, and cleared by logoff. initStep and mark
 * are bit sets, read and changed through the isInit/setInitStep and checkMark/setMark pairs.
 */
package com.brilerix.im.model;

import com.brilerix.im.db.TiLoginInfoDb;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;

public class LoginInfo {

	private static LoginInfo currentInstance;
	
	public final static int clientCapability = 1;
	
	/**
	 * Bit masks for the mark field, used with checkMark and setMark.
	 */
	public final static int REMINDER_MAIN_NEW_CONTACT = 1 << 0;
	public final static int REMINDER_MAIN_SOCIAL_NOTIFY = 1 << 1;
	public final static int DISABLE_SYSTEM_NOTIFICATION = 1 << 2;

	/**
	 * Bit positions rather than masks: STEP_FRIENDS_UPDATED = 1 is shifted to the value 2 in
	 * initStep.
	 */
	public final static int STEP_USER_INFO_UPDATED = 0;
	public final static int STEP_FRIENDS_UPDATED = 1;
	
	@TiFieldAnnotation(id = 1)
	public long userId;

	@TiFieldAnnotation(fieldtype = TiFieldAnnotation.TiFieldType.Object, id = 2)
	public TiUserInfo userInfo;

	@TiFieldAnnotation(id = 3)
	public byte[] token;

	@TiFieldAnnotation(id = 4)
	public byte[] password;

	@TiFieldAnnotation(id = 5)
	public int initStep;

	@TiFieldAnnotation(id = 6)
	public long mobileNo;
	
	@TiFieldAnnotation(id = 7)
	public long mark;

	@TiFieldAnnotation(id = 8)
	public String unionid;

	public static LoginInfo getInstance() {
		return currentInstance;
	}

	public static synchronized void setInstance(LoginInfo m) {
		// A null object or one without userInfo is ignored and currentInstance keeps its old
		// value.
		if(m == null || m.userInfo == null)
			return;
		
		if (m.userInfo != null)
			m.userInfo.mobileNo = m.mobileNo;
		boolean init = true;
		// The user-info step counts as done only when nickName, resident, mainCompanyName and
		// mainCompanyTitle are non-empty and industry is non-null; a missing field never clears a
		// bit already set.
		if (m.userInfo == null || 
				m.userInfo.nickName == null || m.userInfo.nickName.length() <= 0
				|| m.userInfo.resident == null || m.userInfo.resident.length() <= 0
				|| m.userInfo.industry == null
				|| m.userInfo.mainCompanyName == null || m.userInfo.mainCompanyName.length() <= 0
				|| m.userInfo.mainCompanyTitle == null || m.userInfo.mainCompanyTitle.length() <= 0) {
			init = false;
		}
		if(init ){
			m.setInitStep(STEP_USER_INFO_UPDATED);
		}
		currentInstance = m;
	}

	public static synchronized void saveInstance() {
		// Needs setInstance to have stored an instance first; with a null currentInstance this
		// throws.
		TiLoginInfoDb.saveInstance(HuiyouApplication.getInstance(),
				currentInstance);
		TiUserInfoMap.put(currentInstance.userId, currentInstance.userInfo);
	}

	public boolean isInit(int pos) {
		// Example: initStep = 3, pos = 1 gives 3 & 2 = 2, so the step is done.
		return (initStep & (1 << pos)) > 0;
	}

	public synchronized void setInitStep(int pos) {
		initStep |= (1 << pos);
	}
	
	public boolean checkMark(long m){
		// True when any bit of m is set; mark = 5 and m = 4 give true.
		return (mark & m) > 0;
	}
	
	public synchronized void setMark(long m, boolean on){
		if(on)
			mark |= m;
		else
			mark &= ~m;
	}

	public static synchronized void logoff() {
		// The order matters: saving first writes this row and marks all others -1, then
		// logoffInstance marks this row -1 too, leaving no row logged in.
		currentInstance.initStep = 0;
		TiLoginInfoDb.saveInstance(HuiyouApplication.getInstance(),
				currentInstance);
		TiLoginInfoDb.logoffInstance(HuiyouApplication.getInstance(),
				currentInstance);
		currentInstance = null;
	}

}
