/*
 * File attachment descriptor with URL, name and int length, plus a decoder that never returns
 * null.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class TiFileDescription {
    /**文件URL*/
    @TiFieldAnnotation(id=1)
    public String fileUrl;
    
    /**文件名*/
    @TiFieldAnnotation(id=2)
    public String fileName;
    
    /**文件大小*/
    @TiFieldAnnotation(id=3)
    public int fileLength;
    
    /**
     * Decodes with TiObjectConverter; when data is null, decoding throws or yields null, it
     * returns an entry with empty strings and length 0, and any exception is dropped.
     */
    public static TiFileDescription getObj(byte[] data){
        TiFileDescription result = null;
        if(data!=null){
            try{
                result = TiObjectConverter.getObject(TiFileDescription.class, data);
            } catch (Exception e){
            }
        }
        if(result == null){
            result = new TiFileDescription();
            result.fileUrl = "";
            result.fileName = "";
            result.fileLength = 0;
        }
        return result;
    }
}
