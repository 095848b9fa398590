/*
 * Annotated record of an order tied to a comment: amount, order string and an accepted flag.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiSocialOrder {
    @TiFieldAnnotation(id = 1)
    public long commentId;
    @TiFieldAnnotation(id = 2)
    public int amount;
    @TiFieldAnnotation(id = 3)
    public String orderString;
    @TiFieldAnnotation(id = 4)
    public boolean accepted;
}
