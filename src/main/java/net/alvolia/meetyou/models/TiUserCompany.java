/*
 * Annotated record for one company entry of a user; TiUserInfo keeps a list of these in companys.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiUserCompany {
    @TiFieldAnnotation(id = 1)
    public String companyName;
    @TiFieldAnnotation(id = 2)
    public String companyTitle;
    @TiFieldAnnotation(id = 3)
    public String address;
    @TiFieldAnnotation(id = 4)
    public long descriptionId;
}
