/*
 * Serializable contact entry pairing a user id with an optional mobile number and a type code.
 */
package com.brilerix.im.model;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiContactObj {
	public TiContactObj(){}
	
	public TiContactObj(long userId, Long mobileNo, int type) {
		this.userId = userId;
		// A null or non-positive mobile number leaves the field null.
		if(mobileNo != null && mobileNo > 0)
			this.mobileNo = mobileNo;
		this.type = type;
	}
	
	@TiFieldAnnotation(id = 1)
	public long userId;
	
	@TiFieldAnnotation(id = 2)
	public Long mobileNo;
	
	@TiFieldAnnotation(id = 3)
	public int type;
}
