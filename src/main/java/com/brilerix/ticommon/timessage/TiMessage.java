/*
 * Models one protocol message: an id byte that is the request method or response code, an ordered
 * header list, and a separately held sequence header and body. Ids below 0xF0 are requests and the
 * rest are responses, fixed at construction. toBytes flattens everything into the wire form that
 * TiMessageParser reads back. getKey builds a string from the From, To and CallId headers and the
 * sequence number.
 */
package com.brilerix.ticommon.timessage;

import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.Iterator;

public class TiMessage {
	protected static final String LR = "\r\n";
	private byte id;
	private TiMessageType messageType;
	private ArrayList<TiHeader> headers;
	private TiHeader eventHeader;
	private TiHeader csequence;
	private TiBody body;

	/**
	 * Content length as declared on the wire, set by the parser; toBytes computes its own and does
	 * not read this.
	 */
	private int length;

	public TiMessage(byte id) {
		this.id = id;
		if (isRequest()) {
			messageType = TiMessageType.Request;
		} else {
			messageType = TiMessageType.Response;
		}

		this.headers = new ArrayList<TiHeader>();
	}

	public boolean isRequest() {
		// Compares the unsigned id, so 0xF0-0xFF, which are negative as bytes, are responses.
		return (((int) id) & 0xFF) < 0xF0;
	}

	public byte getId() {
		return id;
	}

	public TiMessageType getMessageType() {
		return messageType;
	}

	public String getMessageName() {
		return this.messageType == TiMessageType.Request ? TiRequestMethod.get(id) : TiResponseCode.get(id);
	}

	public void setCsquence(int cseq) {
		// The sequence number is a 4-byte header of type -2 (0xFE), kept outside the list and
		// written after the headers by toBytes.
		this.csequence = new TiHeader((byte) -2, cseq);
	}

	public TiHeader getCsquence() {
		return this.csequence;
	}
    
    public void setEvent(int event)
    {
        this.eventHeader = new TiHeader(TiHeaderType.Event, event);
        // Each call appends a new Event header; earlier ones stay in the list while getEvent reads
        // only the newest.
        headers.add(this.eventHeader);
    }
    
    public int getEvent()
    {
    	return this.eventHeader == null ? -1 : this.eventHeader.getInt();
    }

	public void addHeader(TiHeader header) {
		if (header != null) {
			// Type -2 goes only into csequence, so toBytes writes it once; an Event header is both
			// listed and remembered for getEvent. Null is ignored, which lets TiResponse pass
			// headers a request lacks.
			if (header.getType() == (byte) -2) {
				this.csequence = header;
			} else {
				if (header.getType() == TiHeaderType.Event) {
					this.eventHeader = header;
				}
				this.headers.add(header);
			}
		}
	}

	public void addHeaders(ArrayList<TiHeader> headers) {
		for (TiHeader h : headers) {
			this.addHeader(h);
		}
	}
	
	/**
	 * Unlike addHeader(TiHeader), the typed overloads never set csequence or eventHeader. Here the
	 * byte widens to the int constructor, so the value is stored as 4 bytes.
	 */
	public TiHeader addHeader(byte headerType, byte value)
	{
		TiHeader header = new TiHeader(headerType, value);
		this.headers.add(header);
		return header;
	}
	
	public TiHeader addHeader(byte headerType, TiMessage msg)
	{
		// A nested message whose toBytes returns null, because it exceeds 0x7FFF content bytes, is
		// stored as an empty value.
		return this.addHeader(headerType, msg.toBytes());
	}

	public TiHeader addHeader(byte headerType, byte[] value) {
		TiHeader header = new TiHeader(headerType, value);
		this.headers.add(header);
		return header;
	}

	public TiHeader addHeader(Object obj, byte headerType) {
		TiHeader header = new TiHeader(headerType, TiObjectConverter.getBytes(obj));
		this.headers.add(header);
		return header;
	}

	public TiHeader addHeader(byte headerType, int value) {
		TiHeader header = new TiHeader(headerType, value);
		this.headers.add(header);
		return header;
	}
	
	public TiHeader addHeader(byte headerType, long value)
	{
		TiHeader header = new TiHeader(headerType, value);
		this.headers.add(header);
		return header;
	}

	public TiHeader addHeader(byte headerType, String value) {
		TiHeader header = new TiHeader(headerType, value);
		this.headers.add(header);
		return header;
	}

	public ArrayList<TiHeader> getHeaders() {
		return this.headers;
	}

	public TiHeader getHeader(byte type) {
		// Returns the first header of that type in insertion order, or null.
		for (TiHeader header : headers) {
			if (header.getType() == type) {
				return header;
			}
		}

		return null;
	}

	public ArrayList<TiHeader> getHeaders(byte type) {
		ArrayList<TiHeader> result = new ArrayList<TiHeader>();
		for (TiHeader header : headers) {
			if (header.getType() == type) {
				result.add(header);
			}
		}

		return result;
	}

	public TiBody getBody() {
		return this.body;
	}
	
	public void setBody(TiMessage msg)
	{
		this.setBody(msg.toBytes());
	}

	public void setBody(TiBody body) {
		this.body = body;
	}

	public void setBody(byte[] body) {
		// Null is ignored and keeps any earlier body, whereas setBody(TiBody) can set it to null.
		if (body != null) {
			this.body = new TiBody(body);
		}
	}

	public void setBody(String body) {
		if (body != null) {
			this.body = new TiBody(body);
		}
	}

	public byte[] toBytes() {
		int length = 0;
		// Each part costs its value length plus 2, or plus 3 over 127 bytes, matching
		// TiHeader.toBytes.
		for (TiHeader header : headers) {
			length += header.getValue().length;
			length += header.getValue().length > 127 ? 3 : 2;
		}

		if (csequence != null) {
			length += csequence.getValue().length;
			length += csequence.getValue().length > 127 ? 3 : 2;
		}

		if (body != null) {
			length += body.getValue().length;
			length += body.getValue().length > 127 ? 3 : 2;
		}

		// The length field holds the content length, excluding the id and length bytes
		if (length <= 0x7FFF) {
			byte[] result = new byte[length + (length <= 127 ? 2 : 3)];
			int pos = 0;
			result[pos++] = id;
			if (length > 127) {
				result[pos++] = (byte) (((byte) (length >> 8)) | 0x80);
				result[pos++] = (byte) (length & 0xFF);
			} else {
				result[pos++] = (byte) length;
			}

			// Wire order: listed headers as added, then the sequence header, then the body.
			for (TiHeader header : headers) {
				byte[] bytes = header.toBytes();
				System.arraycopy(bytes, 0, result, pos, bytes.length);
				pos += bytes.length;
			}

			if (csequence != null) {
				byte[] bytes = csequence.toBytes();
				System.arraycopy(bytes, 0, result, pos, bytes.length);
				pos += bytes.length;
			}

			if (body != null) {
				byte[] bytes = body.toBytes();
				System.arraycopy(bytes, 0, result, pos, bytes.length);
				pos += bytes.length;
			}

			return result;
		} else {
			return null;
		}

	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getLength() {
		return this.length;
	}

	public String getKey() {
		// Example form: F:<hex>-T:<hex>-C:<hex>-Q:7; a missing part leaves its label with nothing
		// after it.
		StringBuffer str = new StringBuffer();
		str.append("F:");
		TiHeader header = getHeader(TiHeaderType.From);
		if (header != null) {
			str.append(header.getHexString());
		}

		str.append("-T:");
		header = getHeader(TiHeaderType.To);
		if (header != null) {
			str.append(header.getHexString());
		}

		str.append("-C:");
		header = getHeader(TiHeaderType.CallId);
		if (header != null) {
			str.append(header.getHexString());
		}

		str.append("-Q:");
		if (this.csequence != null) {
			str.append(this.csequence.getInt());
		}

		return str.toString();
	}

	@Override
	public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Ti");
        sb.append(getMessageType ());
        sb.append(":");
        sb.append(LR);
        if(TiMessageType.Request.getValue() == this.messageType.getValue()){
            sb.append("Method: ");
            sb.append(TiRequestMethod.get(id));
            sb.append(LR);
        }
        else{
            sb.append("ResponseCode : ");
            sb.append(TiResponseCode.get(id));
            sb.append(LR);
        }
        
        Iterator<TiHeader> iterator = this.getHeaders().iterator();
        while(iterator.hasNext()){
            sb.append(iterator.next().toString());
        }
        
        if(this.csequence != null){
            sb.append(this.csequence.toString());
        }
        
        if(this.body != null){
            sb.append(this.body.toString());
        }
        
        return sb.toString();
	}

}
