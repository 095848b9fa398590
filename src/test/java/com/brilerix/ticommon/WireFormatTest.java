/*
 * Checks the byte format of messages and objects and the hex helper, mostly by round trips. Each
 * message built with TiRequest and its toBytes() is read back with the one-shot
 * TiMessageParser.parse or with a streaming parser from TiMessageParser.create(). Objects go
 * through TiObjectConverter.getBytes and getObject.
 */
package com.brilerix.ticommon;

import static org.junit.Assert.*;

import com.brilerix.im.model.TiContactObj;
import com.brilerix.im.model.TiURLMessageInfo;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class WireFormatTest {
    @Test
    public void messageSplitAcrossReadsIsParsedOnceWhole() throws Exception {
        TiRequest req = new TiRequest((byte) 112);
        req.addHeader((byte) 1, 42L);
        req.setEvent(7);
        req.setCsquence(0);
        byte[] bytes = req.toBytes();
        // The expected bytes open with 0x70 (type 112), then 0x16: the 22 bytes that follow. 42
        // appears as ...2A and event 7 as ...07.
        assertEquals("7016" + "0108000000000000002A" + "100400000007" + "FE0400000000", TiHelperHex.getHexString(bytes));

        TiMessageParser parser = TiMessageParser.create();
        // The first 5 bytes do not finish a message, so the parser keeps them and returns nothing.
        // The second read completes exactly one message.
        assertTrue(parser.read(Arrays.copyOfRange(bytes, 0, 5)).isEmpty());
        ArrayList<TiMessage> out = parser.read(Arrays.copyOfRange(bytes, 5, bytes.length));
        assertEquals(1, out.size());
        assertEquals(42L, out.get(0).getHeader((byte) 1).getLong());
        assertEquals(7, out.get(0).getEvent());
    }

    @Test
    public void emptyBodyStaysTheBody() throws Exception {
        TiRequest req = new TiRequest((byte) 1);
        req.addHeader((byte) 7, 9L);
        // An empty body is still a body. It must come back as "" rather than be lost, through both
        // parsing paths below.
        req.setBody("");
        TiMessage back = TiMessageParser.parse(req.toBytes());
        assertEquals("", back.getBody().getString());
        // The streaming parser must agree with the one-shot parse on the same bytes.
        assertEquals("", TiMessageParser.create().read(req.toBytes()).get(0).getBody().getString());
    }

    @Test
    public void headerPast127BytesUsesTwoLengthBytes() {
        char[] text = new char[300];
        Arrays.fill(text, 'x');
        TiRequest req = new TiRequest((byte) 1);
        req.addHeader((byte) 10, new String(text));
        byte[] bytes = req.toBytes();
        // A 300-character header pushes the message past 127 bytes. The length byte after the type
        // then reads 0x81 instead of holding the length itself.
        assertEquals((byte) 0x81, bytes[1]);
        TiMessage back = TiMessageParser.parse(bytes);
        assertEquals(new String(text), back.getHeader((byte) 10).getString());
    }

    @Test
    public void objectWithAllFieldsEmptyDecodesAsNull() {
        // An object whose fields are all unset decodes to null, not to an empty instance.
        assertNull(TiObjectConverter.getObject(TiURLMessageInfo.class, TiObjectConverter.getBytes(new TiURLMessageInfo())));

        TiContactObj contact = new TiContactObj();
        contact.userId = 5L;
        // 13800000000 is beyond the int range, so it needs a long literal.
        contact.mobileNo = 13800000000L;
        TiContactObj back = TiObjectConverter.getObject(TiContactObj.class, TiObjectConverter.getBytes(contact));
        assertEquals(5L, back.userId);
        assertEquals(Long.valueOf(13800000000L), back.mobileNo);
    }

    @Test
    public void hexIsReadInEitherCaseAndMalformedIsNull() {
        assertArrayEquals(new byte[]{(byte) 0xAB, 0x01}, TiHelperHex.getBytes("aB01"));
        // An odd number of digits ("abc") gives null, as do non-hex characters ("zz"). A null
        // array gives "" rather than null.
        assertNull(TiHelperHex.getBytes("abc"));
        assertNull(TiHelperHex.getBytes("zz"));
        assertEquals("", TiHelperHex.getHexString(null));
    }
}
