/*
 * A message whose id byte is the response code, optionally built as a reply to a request.
 */
package com.brilerix.ticommon.timessage;

public class TiResponse extends TiMessage{

	public TiResponse(byte responseCode)
	{
		super(responseCode);
	}
	
	public TiResponse(TiRequest req)
	{
		this(req, TiResponseCode.OK);
	}
	
	public TiResponse(TiRequest req, byte responseCode)
	{
		super(responseCode);
		// The request's own header objects are added, not copies; headers the request lacks come
		// back null and addHeader skips them.
		this.addHeader(req.getHeader(TiHeaderType.From));
		this.addHeader(req.getHeader(TiHeaderType.To));
		this.addHeader(req.getHeader(TiHeaderType.CallId));
        if (req.getCsquence() != null)
            this.setCsquence(req.getCsquence().getInt());
	}
	
	public byte getResponseCode()
	{
		return this.getId();
	}
}
