/*
 * Annotated record that nests a full user object, marked as field type Object, alongside a member
 * type and a status code.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiSubordinateInfo {
    @TiFieldAnnotation(id = 1, fieldtype = TiFieldAnnotation.TiFieldType.Object)
    public TiUserInfo userInfo;

    @TiFieldAnnotation(id = 2)
    public int memberType;

    @TiFieldAnnotation(id = 3)
    public int status;
}
