/*
 * Builds and parses the text payloads behind QR codes and web links: a vCard carrying a user id,
 * event check-in and ticket URLs, a user QR URL, and a room-binding link carrying the stored
 * credential. Each parser finds its marker with indexOf and takes the substring that follows, so
 * the marker constants and formats must stay identical on the building and parsing sides.
 */
package net.alvolia.meetyou.utils;

import com.brilerix.im.model.LoginInfo;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.RoomInfo;
import net.alvolia.meetyou.models.TiUserInfo;

public class TiH5UrlUtil {

    public final static String BEGIN_VCARD = "BEGIN:VCARD";
    public final static String END_VCARD = "END:VCARD";
    public final static String NAME = "FN";
    public final static String TITLE = "TITLE";
    public final static String ORG = "ORG";
    public final static String TEL_CELL = "TEL;CELL";
    public final static String EMAIL_WORK = "EMAIL;WORK";
    public final static String TIUSERID = "X-<TIUSERID>";
    /**
     * Each field line ends with CRLF, and the parsers rely on the id line being last, directly
     * before END:VCARD.
     */
    public final static String VCARD_URL = BEGIN_VCARD + "\r\n" +
            "FN:%s\r\n" +   //名字
            "TITLE:%s\r\n" + //主职
            "ORG:%s\r\n" +  //公司
            "TEL;CELL:%s\r\n" + //手机号
            "EMAIL;WORK:%s\r\n" +  //email
            "X-<TIUSERID>:%s\r\n" + //TiUserId
            END_VCARD;
    public final static String CHECK_IN_SOCIAL_EVENT_CONTENT_ID = "?eventid=";
    public final static String CHECK_IN_USER_ID = "&userid=";

    public static String getTiuserId(String url) {
        String id = "";
        if (url.contains(TIUSERID)) {
            // Skips the tag plus one colon, then trims the trailing CRLF, so
            // "X-<TIUSERID>:42\r\nEND:VCARD" gives "42". END:VCARD must follow the tag, or
            // substring throws.
            id = url.substring(url.indexOf(TIUSERID) + TIUSERID.length() + 1, url.indexOf(END_VCARD)).trim();
        }

        return id;
    }

    public static String getVCardUrlFromUser(TiUserInfo userInfo) {
        return String.format(VCARD_URL,
                userInfo.nickName,
                userInfo.mainCompanyTitle,
                userInfo.mainCompanyName,
                userInfo.getMobileNo() != null && userInfo.getMobileNo() > 0 ? userInfo.getMobileNo() : userInfo.contact,
                userInfo.email == null ? "" : userInfo.email,
                userInfo.getUserId());
    }

    public static long getUserIdFromVCardurl(String VCardUrl) {
        long userId = 0;
        String userIdStr = "";
        if (VCardUrl.contains(TIUSERID)) {
            // Subtracting 2 drops the CRLF before END:VCARD instead of trimming it, so the id line
            // must end in exactly \r\n.
            userIdStr = VCardUrl.substring(VCardUrl.indexOf(TIUSERID) + TIUSERID.length() + 1, VCardUrl.indexOf(END_VCARD) - 2);
        }
        // A missing tag leaves the string empty and the result 0; non-numeric text makes
        // Long.valueOf throw NumberFormatException.
        if (!userIdStr.trim().equals(""))
            userId = Long.valueOf(userIdStr);

        return userId;
    }

    public static String getTicketUrl(long activityId) {
        StringBuilder sb = new StringBuilder();
        sb.append(Consts.ACTIVITYCODE).append("activityid=").append(activityId);
        return sb.toString();
    }

    /**
     * 获取活动入场二维码转化的对应url
     */
    public static String getEventTicketUrl(long contentId, long fromId, long userId) {
        StringBuilder sb = new StringBuilder();
        sb.append(Consts.SOCIAL_EVENT_URL).append(CHECK_IN_SOCIAL_EVENT_CONTENT_ID);
        sb.append(contentId).append(CHECK_IN_USER_ID).append(userId);

        return sb.toString();
    }

    /**
     * 绑定智汇谷的链接
     */
    public static String getAddZhiHuiGuUrl() {
        StringBuilder sb = new StringBuilder();
        RoomInfo info = LoginInfo.getInstance().userInfo.roomInfo;
        // Appends roomId when room info exists, otherwise nothing, then appends the credential as
        // ctoken.
        sb.append(Consts.ADDZHUIHUITANG).append("roominfoid=").append(info != null && !info.equals("")?(Object) info.roomId:"")
                .append("&ctoken=").append((HuiyouApplication.getUserCredential()));
        return sb.toString();
    }


    public static long[] getEventCheckInUserId(String eventIdAndUserId) {
        long[] array = new long[2];
        if (eventIdAndUserId.contains(CHECK_IN_SOCIAL_EVENT_CONTENT_ID)) {
            // Reads the number between ?eventid= and &userid=, then everything after &userid=, so
            // "...?eventid=7&userid=9" returns {7, 9}. Text without ?eventid= returns {0, 0}.
            array[0] = Long.valueOf(eventIdAndUserId.substring(eventIdAndUserId.indexOf(CHECK_IN_SOCIAL_EVENT_CONTENT_ID) + CHECK_IN_SOCIAL_EVENT_CONTENT_ID.length(), eventIdAndUserId.indexOf(CHECK_IN_USER_ID)));
            array[1] = Long.valueOf(eventIdAndUserId.substring(eventIdAndUserId.indexOf(CHECK_IN_USER_ID) + CHECK_IN_USER_ID.length()));
        }

        return array;
    }

    public static String getUserQRUrl(long UserId){
        return Consts.CREATE_QR_CODE_URL + "id=" + UserId;
    }

    public static long getUserIdFromUserQRUrl(String qrUrl){
        // The extra 3 skips the "id=" written by getUserQRUrl, so a URL of that form for id 15
        // returns 15.
        String idStr = qrUrl.substring(qrUrl.indexOf(Consts.CREATE_QR_CODE_URL) + Consts.CREATE_QR_CODE_URL.length()+3);
        return Long.valueOf(idStr);
    }
}
