/*
 * Score contribution from one user with id, score and time; fromUser carries no field id.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiScoreHistoryObj {
    /**来源用户ID*/
    @TiFieldAnnotation(id=1)
    public long fromId;
    
    /**来源用户信息*/
    public TiUserInfo fromUser;
    
    /**来源用户贡献*/
    @TiFieldAnnotation(id=2)
    public int score;
    
    
    @TiFieldAnnotation(id=3)
    public long datetime;
}
