/*
 * Serializable label that can hold nested child labels through subLabels, stored as an ObjectArray
 * field, plus its parent's id and name.
 */
package com.brilerix.im.model;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

import java.util.ArrayList;

public class TiLabelInfo {

	@TiFieldAnnotation(id = 1)
	public int labelId;

	@TiFieldAnnotation(id = 2)
	public String labelName;
	
	@TiFieldAnnotation(fieldtype = TiFieldAnnotation.TiFieldType.ObjectArray, id = 3)
	public ArrayList<TiLabelInfo> subLabels;
	
	@TiFieldAnnotation(id = 4)
    public int parentId;
    
    @TiFieldAnnotation(id = 5)
    public String parentName;
	
	@Override
	public String toString() {
		// parentName is left out; subLabels prints through ArrayList.toString, which calls this
		// method for each child.
		return "TiLabelInfo [labelId=" + labelId + ", labelName=" + labelName
				+ ", subLabels=" + subLabels + ", parentId=" + parentId + "]";
	}

}
