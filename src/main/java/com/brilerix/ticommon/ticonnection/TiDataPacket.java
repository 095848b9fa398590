package com.brilerix.ticommon.ticonnection;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * One queued send. With TLS, buffer holds ciphertext and sourceBuffer holds the plaintext being
 * wrapped.
 */
public class TiDataPacket {
	ByteBuffer buffer;
	ByteBuffer sourceBuffer;
	Runnable successCallback;
	Runnable failedCallback;
	String logTag;

	public static TiDataPacket create(ByteBuffer bf, Runnable sendSuccess, Runnable sendFailed, String logTag){
		return new TiDataPacket(bf, sendSuccess, sendFailed, logTag);
	}
	
	private TiDataPacket(ByteBuffer bf, Runnable sendSuccess, Runnable sendFailed, String logTag){
		this.buffer = bf;
		this.successCallback = sendSuccess;
		this.failedCallback = sendFailed;
		this.logTag = logTag;		
	}
	
	public boolean isFinished() {
		if(sourceBuffer == null){
			return !buffer.hasRemaining();
		}else{
			return !buffer.hasRemaining() && !sourceBuffer.hasRemaining();
		}		
	}
	
	public boolean isEmpty(){
		return buffer == null && sourceBuffer == null;
	}
	
	public void clear(){
		buffer = null;
		sourceBuffer = null;
	}

	/**
	 * On the first call the plaintext moves to sourceBuffer and buffer becomes the shared
	 * sendBuffer, starting empty. Each call moves unsent ciphertext to the front and wraps more
	 * after it. For example, 100 bytes left at position 4000 are copied to 0..99 and new output
	 * starts at 100. Whatever the status, the buffer is then flipped for writing.
	 */
	public void process(SSLEngine engine, ByteBuffer sendBuffer) throws SSLException {
		if(sourceBuffer == null){
			sourceBuffer = buffer;
			buffer = sendBuffer;
			buffer.limit(buffer.position());
		}
		int remaining = buffer.remaining();
		if(buffer.position() > 0 && buffer.hasRemaining()) {
			System.arraycopy(buffer.array(), buffer.position(), buffer.array(), 0, remaining);
		}
		buffer.position(remaining);
		buffer.limit(buffer.capacity());
		SSLEngineResult result = engine.wrap(sourceBuffer, buffer);
		switch(result.getStatus()) {
		case OK:
			buffer.flip();
			break;
		default:
			buffer.flip();
			break;
		}			
	}
	
	public void afterWrite(SSLEngine engine) {
		int remaining = buffer.remaining();
		if(buffer.position() > 0 && buffer.hasRemaining()) {
			System.arraycopy(buffer.array(), buffer.position(), buffer.array(), 0, remaining);
		}
		buffer.limit(remaining);
		buffer.position(0);
	}
}
