/*
 * Plain holder for one row of the my_files table, filled by TiMyFileDb.getAll.
 */
package com.brilerix.im.model;

public class TiFileModel {
	public int id;
	public long dateTime;
	public long sessionId;
	public long sourceId;
	public String fileName;
	public String fileUrl;
}
