package net.alvolia.meetyou.utils;

import static org.junit.Assert.*;

import com.brilerix.im.util.TiSortByName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import net.alvolia.meetyou.models.TiUserInfo;

import org.junit.Test;

public class PYDicTest {
    private static TiUserInfo user(String name) {
        TiUserInfo u = new TiUserInfo();
        u.setNickName(name);
        return u;
    }

    @Test
    public void namesAreIndexedAndSortedByPinyinWithOthersLast() {
        assertEquals('Z', PYDic.getChar('张'));
        assertEquals('B', PYDic.getChar('b'));
        assertEquals('#', PYDic.getChar('1'));
        assertEquals("ZS", PYDic.getIndexString("张三"));
        assertEquals("zhangsan", PYDic.getPYString("张三"));

        ArrayList<TiUserInfo> users = new ArrayList<TiUserInfo>(Arrays.asList(user("张三"), user("1号"), user("李四"), user("李明"), user("Amy")));
        Collections.sort(users, new TiSortByName());
        ArrayList<String> names = new ArrayList<String>();
        for (TiUserInfo u : users) names.add(u.nickName);
        assertEquals(Arrays.asList("Amy", "李明", "李四", "张三", "1号"), names);
    }
}
