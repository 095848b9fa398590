/*
 * Serializable link preview holding a title, description and URL under ids 1 to 3.
 */
package com.brilerix.im.model;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiURLMessageInfo {

	@TiFieldAnnotation(id = 1)
	public String title;

	@TiFieldAnnotation(id = 2)
	public String desc;

	@TiFieldAnnotation(id = 3)
	public String url;
}
