/*
 * Venue record encoded through TiFieldAnnotation ids. The ids do not follow declaration order,
 * since roomId is 1 and roomName 2, so a new field needs an unused id rather than the next
 * position.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class RoomInfo {
    /**赛事名称*/
    @TiFieldAnnotation(id=2)
    public String roomName;
    
    /**赛事ID*/
    @TiFieldAnnotation(id=1)
    public int roomId;
    
    /**地点所在省份*/
    @TiFieldAnnotation(id=3)
    public String roomProvince;
    
    /**会场城市*/
    @TiFieldAnnotation(id=4)
    public String roomCity;
    
    /**会场图片*/
    @TiFieldAnnotation(id=5)
    public String roomPic;
    
    /**赛馆描述*/
    @TiFieldAnnotation(id=6)
    public String roomDesc;

    //会员级别
    @TiFieldAnnotation(id=7)
    public int memberType;
}
