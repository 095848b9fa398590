/*
 * Orders TiUserInfo by nameIndex, with '#' after every other index. Equal indexes are then
 * compared by nickName, character by character, using PYDic.getKey values, and a name that is a
 * prefix of the other sorts first.
 */
package com.brilerix.im.util;

import java.util.Comparator;

import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.utils.PYDic;

public class TiSortByName implements Comparator<TiUserInfo> {
    @Override
    public int compare(TiUserInfo lhs, TiUserInfo rhs) {
        if (lhs.nameIndex == rhs.nameIndex) {
            for (int i = 0; i < lhs.nickName.length(); i++) {
                // lhs has run past the end of rhs, so rhs is a prefix of lhs and lhs sorts after
                // it.
                if (rhs.nickName.length() <= i) {
                    return 1;
                }
                int lhsNum = PYDic.getKey(lhs.nickName.charAt(i));
                int rhsNum = PYDic.getKey(rhs.nickName.charAt(i));
                if (lhsNum > rhsNum) {
                    return 1;
                }
                if (lhsNum < rhsNum) {
                    return -1;
                }
            }
            // Every shared position compared equal, so the shorter name sorts first; for example,
            // length 2 sorts before length 3.
            return lhs.nickName.length() < rhs.nickName.length() ? -1 : (lhs.nickName.length() == rhs.nickName.length() ? 0 : 1);
        }
        else if(lhs.nameIndex > rhs.nameIndex)
            return (rhs.nameIndex == '#') ? -1 : 1;

        return (lhs.nameIndex == '#') ? 1 : -1;
    }
}
