/*
 * Builds a short chat summary of a social post: its id, whether it is anonymous, a text summary
 * and the first picture URL, taken from a different part of TiSocialContent for each content type.
 */
package com.brilerix.im.model;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

import net.alvolia.meetyou.models.TiSocialContent;

public class TiSocialMessage {

	@TiFieldAnnotation(id = 1)
	public long ContentId;
	
	@TiFieldAnnotation(id = 2)
	public int ContentType;
	
	@TiFieldAnnotation(id = 3)
	public String Summary; 
	
	@TiFieldAnnotation(id = 4)
	public String PicUrl;
	
	
	public void setSocialMessageFromSocialContent(TiSocialContent socialContent) {
		this.ContentId = socialContent.contentId;
		
		// ContentType is 2 for anonymous posts and 1 otherwise.
		if(socialContent.anomymous)
			this.ContentType = 2;
		else
			this.ContentType = 1;
		
		// Types 1 and 255 read message, 2 reads forward.message, and 16 reads event; any other
		// type leaves Summary and PicUrl unchanged.
		switch (socialContent.contentType) {
		case 1:
		case 255:
			// Null or empty content becomes "", and PicUrl changes only when the list has an
			// entry, so an earlier value can remain.
			if(null!=socialContent.message.content && socialContent.message.content.length()>0)
				this.Summary = socialContent.message.content;
			else
				this.Summary = "";
			if(null!=socialContent.message.urlList && socialContent.message.urlList.size()>0)
				this.PicUrl = socialContent.message.urlList.get(0);
			break;
		case 2:
			// Type 2 needs forward and its message to be non-null, or this line throws.
			if(null!=socialContent.forward.message.content && socialContent.forward.message.content.length()>0)
				this.Summary = socialContent.forward.message.content; 
			else
				this.Summary = "";
			if(null!=socialContent.forward.message.urlList && socialContent.forward.message.urlList.size()>0)
				this.PicUrl = socialContent.forward.message.urlList.get(0);
			break;
		case 16:
			// The subject is copied as is, so Summary can be null here.
			this.Summary = socialContent.event.subject;
			if(null!=socialContent.event.imgList && socialContent.event.imgList.size()>0)
				this.PicUrl = socialContent.event.imgList.get(0);
			break;

		default:
			break;
		}
	}
	 
	
}
