/*
 * Common read view of id, name, picture, region and industry, implemented by TiGuildInfo.
 */
package net.alvolia.meetyou.models;

import com.brilerix.im.model.TiLabelInfo;

public interface TiBasiceModel {
    public long getId();
    
    public String getName();
    
    public String getHeadPic();
    
    public String getRegion();
    
    public TiLabelInfo getIndustry();
}
