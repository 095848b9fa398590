/*
 * Converts between plain objects and TiMessage header lists, using each public field's
 * TiFieldAnnotation id as the header type. getObject parses bytes, creates the target through its
 * no-arg constructor and assigns each header to the field registered under that header's id.
 * getMessage walks the same fields and emits one header per value or list element. Both methods
 * build and share the static _typeBuffer table for a class, and nested Object and ObjectArray
 * fields recurse through getBytes and getObject. Decoding failures yield null, while encoding
 * failures yield a bare message of type 1.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;

public class TiObjectConverter {
	// Data Type
	public static final String INTEGER = "java.lang.Integer";
	public static final String Int = "int";
	public static final String LONG = "java.lang.Long";
	public static final String Long = "long";
	public static final String BOOLEAN = "boolean";
	public static final String BYTEARRAY = "[B";
	public static final String STRING = "java.lang.String";
	public static final String ARRAYLIST = "java.util.ArrayList";
	// Buffer
	public static final HashMap<String, Field[]> _typeBuffer = new HashMap<String, Field[]>();

	// Convert Buffer to Generic Type
	@SuppressWarnings("unchecked")
	public static <E> E getObject(Class<E> type, byte[] buff) {
		// Stays null when parsing yields no message or a message without headers, so an empty
		// buffer decodes to null rather than to a default object.
		Object result = null;
		try {
			TiMessage message = TiMessageParser.parse(buff);
			if (message != null && message.getHeaders().size() != 0) {
				// Needs an accessible no-arg constructor; an InstantiationException or
				// IllegalAccessException here is caught at the end and returns null.
				result = type.newInstance();
				String key = type.getName();
				// The cache maps a class name to a 256-slot table indexed by annotation id; it is
				// a plain HashMap shared with getMessage by every caller.
				Field[] fields = _typeBuffer.get(key);
				if (fields == null) {
					fields = type.getFields();
					Field[] buffer = new Field[256];
					// Only public fields from getFields are seen, inherited ones included; if two
					// fields share an id, the later one in the array takes the slot.
					for (int i = 1; i <= fields.length; i++) {
						TiFieldAnnotation fieldMeta = fields[i - 1].getAnnotation(TiFieldAnnotation.class);
						if (fieldMeta != null) {
							// Masking folds the id into 0..255, so an id of -1 lands in slot 255
							// and can never index past the table.
							int id = fieldMeta.id() & 0xFF;
							buffer[id] = fields[i - 1];
						}
					}
					_typeBuffer.put(key, buffer);
					fields = buffer;
				}
				for (TiHeader header : message.getHeaders()) {
					if (header.getValue() == null) {
						continue;
					}
					// Header types are masked the same way, so a header finds the field that
					// getMessage wrote it from.
					int id = header.getType() & 0xFF;
					if (id >= fields.length) {
						continue;
					}
					Field field = fields[id];
					if (field == null) {
						continue;
					}
					TiFieldAnnotation fieldMeta = field.getAnnotation(TiFieldAnnotation.class);
					if (fieldMeta == null) {
						continue;
					}
					switch (field.getType().getName()) {
					case STRING:
						field.set(result, header.getString());
						break;
					case Int:
						field.setInt(result, header.getInt());
						break;
					case INTEGER:
						field.set(result, header.getInt());
						break;
					case Long:
						field.setLong(result, header.getLong());
						break;
					case LONG:
						field.set(result, header.getLong());
						break;
					case BOOLEAN:
						// Any header with a value marks the flag true; getMessage writes the
						// header only for true, so false travels as an absent header.
						field.setBoolean(result, header != null ? true : false);
						break;
					case BYTEARRAY:
						field.set(result, header.getValue());
						break;
					case ARRAYLIST:
						switch (fieldMeta.fieldtype()) {
						case BytesArray:
							// Repeated headers with the same id append in message order, reusing a
							// list the constructor already created or installing a new one.
							ArrayList<byte[]> bytesArray = (ArrayList<byte[]>) field.get(result);
							if (bytesArray == null) {
								bytesArray = new ArrayList<byte[]>();
								field.set(result, bytesArray);
							}
							bytesArray.add(header.getValue());
							break;
						case IntArray:
							ArrayList<Integer> intArray = (ArrayList<Integer>) field.get(result);
							if (intArray == null) {
								intArray = new ArrayList<Integer>();
								field.set(result, intArray);
							}
							intArray.add(header.getInt());
							break;
						case LongArray:
							ArrayList<Long> longArray = (ArrayList<Long>) field.get(result);
							if (longArray == null) {
								longArray = new ArrayList<Long>();
								field.set(result, longArray);
							}
							longArray.add(header.getLong());
							break;
						case ObjectArray:
							try {
								ArrayList<Object> objectArray = (ArrayList<Object>) field.get(result);
								if (objectArray == null) {
									objectArray = new ArrayList<Object>();
									field.set(result, objectArray);
								}

								// The element class is read from the field's generic argument, so
								// the field must be declared as ArrayList of a concrete class;
								// elements that decode to null, such as an encoded null with no
								// headers, are dropped.
								Object valueObj = getObject((Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0],
										header.getValue());
								if (valueObj != null)
									objectArray.add(valueObj);
							} catch (SecurityException e) {
								e.printStackTrace();
							}
							break;
						case StringArray:
							ArrayList<String> stringArray = (ArrayList<String>) field.get(result);
							if (stringArray == null) {
								stringArray = new ArrayList<String>();
								field.set(result, stringArray);
							}
							stringArray.add(header.getString());
							break;
						default:
							break;
						}
						break;
					default:
						// Special Data Type
						if (fieldMeta.fieldtype() == TiFieldAnnotation.TiFieldType.Object) {
							// The declared field type serves as the nested class, and the header
							// value is decoded recursively, giving null when that decode fails.
							field.set(result, getObject((Class) field.getGenericType(), header.getValue()));
						}
						break;
					}

				}
			}
		} catch (Exception e) {
			// Any failure, including one inside a nested field, discards the partly filled object.
			e.printStackTrace();
			return null;
		}
		return (E) result;
	}

	@SuppressWarnings("unchecked")
	public static byte[] getBytes(Object object) {
		// getMessage returns a message on every path, even for null input, so toBytes always has a
		// receiver.
		return getMessage(object).toBytes();
	}

	@SuppressWarnings("unchecked")
	public static TiMessage getMessage(Object object) {
		TiMessage result = null;
		// A null object encodes as an empty message of type 1, which getObject decodes back to
		// null.
		if (object == null) {
			return new TiMessage((byte) 1);
		}
		Class<?> type = object.getClass();
		String key = type.getName();
		Field[] fields = _typeBuffer.get(key);
		if (fields == null) {
			fields = type.getFields();
			Field[] buffer = new Field[256];
			for (int i = 1; i <= fields.length; i++) {
				TiFieldAnnotation fieldMeta = fields[i - 1].getAnnotation(TiFieldAnnotation.class);
				if (fieldMeta != null) {
					int id = fieldMeta.id() & 0xFF;
					buffer[id] = fields[i - 1];
				}
			}
			_typeBuffer.put(key, buffer);
			fields = buffer;
		}
		try {
			TiClassAnnotation classMeta = type.getAnnotation(TiClassAnnotation.class);
			// Initialize from Object Type
			if (classMeta != null) {
				// The class annotation id becomes the request type, with 1 used when the class
				// carries none.
				result = new TiRequest(classMeta.id());
			} else {
				// Unknown Object Type
				result = new TiRequest((byte) 1);
			}
			// Slots are visited in masked id order, so headers come out sorted by id rather than
			// by field declaration order.
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				if (field == null) {
					continue;
				}
				field.setAccessible(true);
				Object value = field.get(object);
				// Null fields are skipped, while primitive fields always box to a value, so an int
				// of 0 is still sent.
				if (value == null) {
					continue;
				}
				TiFieldAnnotation fieldMeta = field.getAnnotation(TiFieldAnnotation.class);
				if (fieldMeta == null) {
					continue;
				}
				switch (field.getType().getName()) {
				case STRING:
					((TiRequest) result).addHeader(new TiHeader(fieldMeta.id(), (String) value));
					break;
				case Int:
					((TiRequest) result).addHeader(new TiHeader(fieldMeta.id(), field.getInt(object)));
					break;
				case INTEGER:
					((TiRequest) result).addHeader(new TiHeader(fieldMeta.id(), (Integer) value));
					break;
				case Long:
					((TiRequest) result).addHeader(new TiHeader(fieldMeta.id(), field.getLong(object)));
					break;
				case LONG:
					((TiRequest) result).addHeader(new TiHeader(fieldMeta.id(), (Long) value));
					break;
				case BOOLEAN:
					// Only a true flag emits a header, and that header carries the int 1.
					if (field.getBoolean(object)) {
						((TiRequest) result).addHeader(new TiHeader(fieldMeta.id(), 1));
					}
					break;
				case BYTEARRAY:
					((TiRequest) result).addHeader(new TiHeader(fieldMeta.id(), (byte[]) value));
					break;
				case ARRAYLIST:
					switch (fieldMeta.fieldtype()) {
					case BytesArray:
						ArrayList<byte[]> bytesArray = (ArrayList<byte[]>) value;
						// Each list element becomes its own header under the field id; an empty
						// list emits nothing.
						for (byte[] data : bytesArray) {
							((TiRequest) result).addHeader(new TiHeader(fieldMeta.id(), data));
						}
						break;
					case IntArray:
						ArrayList<Integer> intArray = (ArrayList<Integer>) value;
						for (int data : intArray) {
							((TiRequest) result).addHeader(new TiHeader(fieldMeta.id(), data));
						}
						break;
					case LongArray:
						ArrayList<Long> longArray = (ArrayList<Long>) value;
						for (long data : longArray) {
							((TiRequest) result).addHeader(new TiHeader(fieldMeta.id(), data));
						}
						break;
					case ObjectArray:
						ArrayList<Object> objectArray = (ArrayList<Object>) value;
						for (Object data : objectArray) {
							((TiRequest) result).addHeader(new TiHeader(fieldMeta.id(), getBytes(data)));
						}
						break;
					case StringArray:
						ArrayList<String> stringArray = (ArrayList<String>) value;
						for (String data : stringArray) {
							((TiRequest) result).addHeader(new TiHeader(fieldMeta.id(), data));
						}
						break;
					default:
						break;
					}
					break;
				default:
					if (fieldMeta.fieldtype() == TiFieldAnnotation.TiFieldType.Object) {
						((TiRequest) result).addHeader(new TiHeader(fieldMeta.id(), getBytes(value)));
					}
					break;
				}
			}
		} catch (IllegalArgumentException e) {
			// Reflection failures replace the partly built request with a bare type-1 message;
			// other runtime exceptions reach the caller.
			e.printStackTrace();
			result = new TiMessage((byte) 1);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			result = new TiMessage((byte) 1);
		}
		return result;
	}
}
