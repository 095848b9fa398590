/*
 * Turns raw bytes into TiMessage objects with a byte-at-a-time state machine. Each message is an
 * id byte, a one- or two-byte length, then type-length-value headers until the declared content
 * length is used up. The instance read methods keep partial state in fields and return the
 * messages completed so far. The static parse runs the same machine on local variables and returns
 * only the first complete message. Header type -1 becomes the body; other types go through
 * addHeader.
 */
package com.brilerix.ticommon.timessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class TiMessageParser {
	private ArrayList<TiMessage> messages;

	/**
	 * Value buffer of the header being filled, sized once its length is known.
	 */
	private byte[] data;
	private TiMessage currentMessage = null;
	/**
	 * Bytes left in the current message's content: null until the length byte is read, negative
	 * while a second length byte is pending; headerRemain follows the same scheme for one value.
	 */
	private Integer remaining;
	private TiHeader currentHeader;
	private Integer headerRemain;
	private int copyLength;

	private TiMessageParser() {
		messages = new ArrayList<TiMessage>();
	}

	public static TiMessageParser create() {
		return new TiMessageParser();
	}

	public ArrayList<TiMessage> read(ByteBuffer buffer) throws TiMessageParseException {
		return this.read(buffer.array(), buffer.limit());
	}

	public ArrayList<TiMessage> read(byte[] bytes) throws TiMessageParseException {
		return this.read(bytes, bytes.length);
	}

	/**
	 * Returns only the first message completed by this call; bytes of an unfinished message stay
	 * in the parser's state.
	 */
	public TiMessage readToTiMessage(byte[] bytes) throws TiMessageParseException {
		ArrayList<TiMessage> arrayList = read(bytes, bytes.length);
		if (arrayList != null && arrayList.size() > 0) {
			return arrayList.get(0);
		} else {
			return null;
		}

	}

	// Incremental parser: state is kept between calls so messages may span several buffers
	public ArrayList<TiMessage> read(byte[] buffer, int bufferLimitLength) throws TiMessageParseException {
		int i = 0;

		// The limit becomes the last valid index and i starts at -1, so the increment at the top
		// visits indexes 0 through limit-1.
		for (i = -1, bufferLimitLength--; bufferLimitLength > i;) {
			i++;
			
			if (currentMessage == null) {
				if ((((int) buffer[i]) & 0xFF) >= 0xF0) {
					currentMessage = new TiResponse(buffer[i]);
				} else {
					currentMessage = new TiRequest(buffer[i]);
				}

				this.remaining = null;
				this.currentHeader = null;
			} else if (this.remaining == null) {
				this.remaining = (int) buffer[i];
				currentMessage.setLength((int) this.remaining);
			} else if (this.remaining < 0) {
				// A negative first length byte selects the two-byte form, whose low 7 bits are the
				// high byte. Example: 0x81 then 0x2C gives (1 << 8) | 0x2C = 300.
				this.remaining = (this.remaining.byteValue() & 0x7F);
				this.remaining = ((this.remaining << (byte) 8) | (buffer[i] & 0xFF));
				currentMessage.setLength((int) this.remaining);

			} else if (this.remaining > 0) {
				if (this.currentHeader == null) {
					this.currentHeader = new TiHeader(buffer[i]);
					this.headerRemain = null;
					this.remaining--;
				} else if (this.headerRemain == null) {
					this.headerRemain = (int) buffer[i];
					this.remaining--;

					// A negative header length waits for its second byte; a value longer than the
					// bytes left in the message is rejected.
					if (this.headerRemain < 0) {

					} else if (this.headerRemain <= this.remaining) {
						this.data = new byte[this.headerRemain];

					} else {
						throw new TiMessageParseException();
					}
				} else if (this.headerRemain < 0) {
					this.headerRemain = (this.headerRemain.byteValue() & 0x7F);
					this.headerRemain = (this.headerRemain << (byte) 8) | (buffer[i] & 0xFF);
					this.remaining--;

					if (this.headerRemain <= this.remaining) {
						this.data = new byte[this.headerRemain];
					} else {
						throw new TiMessageParseException();
					}
				} else if (this.headerRemain >= 0) {
					// copyLength is the smaller of the bytes left in this buffer and the bytes
					// still missing, so one value can be filled over several calls at offset
					// data.length - headerRemain.
					this.copyLength = (bufferLimitLength - i + 1);
					if (this.headerRemain < this.copyLength) {
						this.copyLength = this.headerRemain;
					}

					System.arraycopy(buffer, i, this.data, this.data.length - this.headerRemain, this.copyLength);
					this.headerRemain -= this.copyLength;
					this.remaining -= copyLength;
					// Skips the copied bytes, less one for the loop's increment. With a
					// zero-length value copyLength is 0, so i steps back and the same byte is read
					// again as the next header's type.
					i += (this.copyLength - 1);
                    
                    if (this.headerRemain == 0) {
						// Type -1 (0xFF) marks the body; other types, including the -2 sequence
						// header, go through addHeader, which routes them.
						if (this.currentHeader.getType() == (byte) -1) {
							currentMessage.setBody(new TiBody(this.data));
							this.currentHeader = null;
						} else {
							this.currentHeader.setValue(this.data);
                            this.currentMessage.addHeader(this.currentHeader);
							this.currentHeader = null;
						}
					}
				}
			}

			if (this.remaining != null && this.remaining == 0) {
				// a header still open here is empty; an empty body is still the body
				if (this.currentHeader != null) {
					this.currentHeader.setValue(new byte[0]);
					if (this.currentHeader.getType() == (byte) -1) {
						this.currentMessage.setBody(new TiBody(new byte[0]));
					} else {
						this.currentMessage.addHeader(this.currentHeader);
					}
				}

				this.messages.add(currentMessage);
				this.currentMessage = null;
				this.remaining = null;
			}
		}

		// When messages were completed, a fresh list replaces the field so the caller keeps the
		// returned one; otherwise the parser's own empty list is returned.
		ArrayList<TiMessage> result = messages;

		if (messages.size() > 0) {
			messages = new ArrayList<TiMessage>();
		}

		return result;
	}

	public static TiMessage parse(byte[] bytes) {
		return parse(bytes, bytes.length);
	}

	public static TiMessage parse(byte[] buffer, int bufferLimitLength) {
		int i = 0;
		TiMessage message = null;
		TiMessage currentMessage = null;
		Integer remaining = null;
		TiHeader currentHeader = null;
		Integer headerRemain = null;
		byte[] data = null;
		int copyLength = 0;
		for (i = -1, bufferLimitLength--; bufferLimitLength > i;) {
			i++;

			if (currentMessage == null) {
				if ((((int) buffer[i]) & 0xFF) >= 0xF0) {
					currentMessage = new TiResponse(buffer[i]);
				} else {
					currentMessage = new TiRequest(buffer[i]);
				}

				remaining = null;
				currentHeader = null;
			} else if (remaining == null) {
				remaining = (int) buffer[i];
			} else if (remaining < 0) {
				remaining = (remaining.byteValue() & 0x7F);
				remaining = ((remaining << (byte) 8) | (buffer[i] & 0xFF));
			} else if (remaining > 0) {
				if (currentHeader == null) {
					currentHeader = new TiHeader(buffer[i]);
					headerRemain = null;
					remaining--;
				} else if (headerRemain == null) {
					headerRemain = (int) buffer[i];
					remaining--;

					if (headerRemain < 0) {

					} else if (headerRemain <= remaining) {
						data = new byte[headerRemain];
					} else {
						// A header longer than the rest of the message ends parsing with null,
						// since message is set only once a message completes.
						return message;
					}
				} else if (headerRemain < 0) {
					headerRemain = (headerRemain.byteValue() & 0x7F);
					headerRemain = (headerRemain << (byte) 8) | (buffer[i] & 0xFF);
					remaining--;

					if (headerRemain <= remaining) {
						data = new byte[headerRemain];
					} else {
						return message;
					}
				} else if (headerRemain >= 0) {
					copyLength = (bufferLimitLength - i + 1);
					if (headerRemain < copyLength) {
						copyLength = headerRemain;
					}

					System.arraycopy(buffer, i, data, data.length - headerRemain, copyLength);
					headerRemain -= copyLength;
					remaining -= copyLength;
					i += (copyLength - 1);
                    
                    if (headerRemain == 0) {
						if (currentHeader.getType() == (byte) -1) {
							currentMessage.setBody(new TiBody(data));
							currentHeader = null;
						} else {
							currentHeader.setValue(data);
                            currentMessage.addHeader(currentHeader);
							currentHeader = null;
						}
					}
				}
			}

			if (remaining != null && remaining == 0) {
				if (currentHeader != null) {
					currentHeader.setValue(new byte[0]);
					if (currentHeader.getType() == (byte) -1) {
						currentMessage.setBody(new TiBody(new byte[0]));
					} else {
						currentMessage.addHeader(currentHeader);
					}
				}

				message = currentMessage;
				// Stops at the first complete message and ignores any later bytes; running out of
				// bytes first also returns null.
				break;
			}
		}

		return message;
	}

	/**
	 * Dropping the current message resets parsing: the next byte is read as an id, which also
	 * clears remaining and the current header.
	 */
	public void clear() {
		this.messages = new ArrayList<TiMessage>();
		this.currentMessage = null;
	}
}
