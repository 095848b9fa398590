/*
 * Guild membership record holding the guild id, name, title, picture and certification expiry,
 * plus the member's company, title, name, leader flag, region and industry. It implements
 * TiBasiceModel so a guild can be shown through that common view.
 */
package net.alvolia.meetyou.models;

import com.brilerix.im.model.TiLabelInfo;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiGuildInfo implements TiBasiceModel {
    /** 公会ID*/
    @TiFieldAnnotation(id=1)
    public long guildId;
    
    /** 公会名称*/
    @TiFieldAnnotation(id=2)
    public String guildName;
    
    /** 公会标题*/
    @TiFieldAnnotation(id=3)
    public String guildTitle;
    
    /** 公会图片*/
    @TiFieldAnnotation(id=4)
    public String guildPicutureUrl;

    /** 公会认证过期时间*/
    @TiFieldAnnotation(id=5)
    public long expireDate;
    
    /** 公会用户所在公司名称*/
    @TiFieldAnnotation(id=6)
    public String companyName;
    
    /** 公会用户所在公司职位*/
    @TiFieldAnnotation(id=7)
    public String companyTitle;
    
    /** 公会用户姓名*/
    @TiFieldAnnotation(id=8)
    public String name;
    
    /** 公会用户是否是领袖*/
    @TiFieldAnnotation(id=9)
    public boolean isLeader;
    
    /** 公会用户居住或学习地点*/
    @TiFieldAnnotation(id=10)
    public String region;
    
    /** 公会用户所属行业*/
    @TiFieldAnnotation(id=11)
    public TiLabelInfo industry;
    
    @Override
    public long getId(){
        return guildId;
    }
    
    /**
     * Returns the guild's name, not the member's name field.
     */
    @Override
    public String getName(){
        return guildName;
    }
    
    /**
     * The head picture is the guild picture URL.
     */
    @Override
    public String getHeadPic(){
        return guildPicutureUrl;
    }

    /**
     * Region and industry come from the member fields.
     */
    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public TiLabelInfo getIndustry() {
        return industry;
    }
}
