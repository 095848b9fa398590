/*
 * User profile model with numbered fields for the annotation-driven converter, plus unannotated
 * client-side state such as the index letter, the load flag and a click listener. Setters derive
 * secondary values: setNickName computes the index letter from the first character through PYDic,
 * and setMobileNo turns the text into a Long while keeping a display string. Getters supply
 * fallbacks, such as a generated nickname when the stored one is empty and full URLs built from
 * the Consts prefixes for avatar and card. TiBasiceModel is implemented by mapping id, name, head
 * picture, region and industry onto these fields.
 */
package net.alvolia.meetyou.models;

import android.view.View;

import com.brilerix.im.model.TiLabelInfo;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

import java.util.ArrayList;

import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.PYDic;

public class TiUserInfo implements TiBasiceModel {

    public static final int MALE = 1, FEMALE = 2, UNKNOWN = 0;

    /**
     * Indexed by gender code: slot 0 holds the unset label, and slots 1 and 2 are filled by the
     * static block below.
     */
    public static String[] Gender = new String[] {"未设置", null, null};

    static {
        Gender[MALE] = "男";
        Gender[FEMALE] = "女";
    }

    /**
     * The argument is a boxed Integer, so null throws on unboxing in the comparison. Any other
     * code, for example 7, gets the unset label in slot 0.
     */
    public static String getGender(Integer gender) {
        if (gender == MALE || gender == FEMALE)
            return Gender[gender];

        return Gender[UNKNOWN];
    }

    // keeps only the digits; a leading "+86" is dropped
    private static Long parseMobileNo(String mobileNo) {
        // "+86 139 1234 5678" gives 13912345678. If nothing is left, or more digits remain than a
        // long can hold, parseLong throws and the method returns null.
        String trimmed = mobileNo == null ? null : mobileNo.trim();
        if (trimmed != null && trimmed.length() > 0) {
            char[] digits = new char[trimmed.length()];
            int count = 0;
            int i = 0;
            // Only count moves the output position, so the three characters written here are
            // overwritten by the first digits kept; the real effect is that scanning starts after
            // the prefix.
            if (trimmed.startsWith("+86")) {
                digits[0] = '+';
                digits[1] = '8';
                digits[2] = '6';
                i = 3;
            }
            for (; i < trimmed.length(); i++) {
                // The bounds '/' and ':' admit exactly the characters '0' to '9'.
                if (trimmed.charAt(i) > '/' && trimmed.charAt(i) < ':') {
                    digits[count] = trimmed.charAt(i);
                    count++;
                }
            }
            String number = String.valueOf(digits, 0, count);
            try {
                return Long.parseLong(number);
            } catch (Exception e) {
            }
        }
        return null;
    }

    @TiFieldAnnotation(id = 1)
    public long userId;

    @TiFieldAnnotation(id = 2)
    public String nickName;

    /**
     * Starts as '*', but both constructors call setNickName, which replaces it with '#' or the
     * PYDic letter.
     */
    public Character nameIndex = '*';

    @TiFieldAnnotation(id = 3)
    public int gender;

    @TiFieldAnnotation(id = 4)
    public String pictureUrl;

    @TiFieldAnnotation(id = 5)
    public Long mobileNo;

    /**
     * Display form of the mobile number; it has no annotation id and is set only through
     * setMobileNo.
     */
    private String mobileString;

    @TiFieldAnnotation(id = 6)
    public String email;

    @TiFieldAnnotation(id = 7)
    public String homeTown;

    @TiFieldAnnotation(id = 8)
    public String resident;

    @TiFieldAnnotation(id = 9, fieldtype = TiFieldAnnotation.TiFieldType.ObjectArray)
    public ArrayList<TiGuildInfo> guilds;

    @TiFieldAnnotation(id = 10)
    public boolean isValidated;

    @TiFieldAnnotation(id = 11, fieldtype = TiFieldAnnotation.TiFieldType.Object)
    public TiLabelInfo industry;

    @TiFieldAnnotation(id = 12, fieldtype = TiFieldAnnotation.TiFieldType.ObjectArray)
    public ArrayList<TiLabelInfo> hobbys;

    @TiFieldAnnotation(id = 13, fieldtype = TiFieldAnnotation.TiFieldType.ObjectArray)
    public ArrayList<TiLabelInfo> resources;

    @TiFieldAnnotation(id = 14)
    public Long mainGuildId;

    @TiFieldAnnotation(id = 15)
    public String mainCompanyName;

    @TiFieldAnnotation(id = 16)
    public String mainCompanyTitle;

    @TiFieldAnnotation(id = 17)
    public boolean isLeader;

    @TiFieldAnnotation(id = 18)
    public int score;

    @TiFieldAnnotation(id = 19)
    public String mainCompanyAddress;

    @TiFieldAnnotation(id = 20)
    public long mainCompanyDescId;

    @TiFieldAnnotation(id = 21, fieldtype = TiFieldAnnotation.TiFieldType.ObjectArray)
    public ArrayList<TiUserCompany> companys;

    @TiFieldAnnotation(id = 22)
    public int guildMemberId;

    @TiFieldAnnotation(id = 23)
    public String contact;

    @TiFieldAnnotation(id = 24)
    public String cardUrl;

    @TiFieldAnnotation(id = 25, fieldtype = TiFieldAnnotation.TiFieldType.Object)
    public RoomInfo roomInfo;

    /**
     * From here on the fields carry no TiFieldAnnotation id.
     */
    public String desc;

    /**
     * Its sign decides placement in TiUserInfoMap.put: positive goes to List, negative to
     * BlockList, and zero to neither.
     */
    public int type;

    public boolean isOfficer;

    public int status;

    public long dateTime;

    public long eventIndex;

    /**
     * TiUserInfoMap sets this true for placeholder users built on a cache miss, and false for
     * anonymous ids and for profiles fetched from the service.
     */
    public boolean needLoad;

    public Long recordId;

    public View.OnClickListener clickListener;

    /**
     * Calling setNickName(null) leaves nickName as "" and nameIndex as '#'.
     */
    public TiUserInfo() {
        setNickName(null);
    }

    public TiUserInfo(final String nickName) {
        setNickName(nickName);
    }

    public String getGender() {
        return getGender(gender);
    }

    /**
     * A null or empty nickName falls back to a label built from the id; id 42 gives "社群家#42".
     */
    public String getNickName() {
        if (this.nickName != null && !this.nickName.isEmpty())
            return this.nickName;

        return "社群家#" + userId;
    }

    /**
     * Null or empty input stores "" rather than null and sets the index to '#'. Otherwise the
     * index comes from PYDic for the first character.
     */
    public void setNickName(final String nickName) {
        if (nickName != null && !nickName.isEmpty()) {
            this.nickName = nickName;
            if (nickName.length() > 0)
                this.nameIndex = PYDic.getChar(nickName.charAt(0));
        } else {
            this.nickName = "";
            this.nameIndex = '#';
        }
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(final long userId) {
        this.userId = userId;
    }

    public String getMobileString() {
        return this.mobileString;
    }

    public Long getRecordId() {
        return this.recordId;
    }

    public Long getMobileNo() {
        return this.mobileNo;
    }

    /**
     * mobileString takes the raw text first. If parsing succeeds, both fields are replaced, so
     * "+86 139 1234 5678" stores 13912345678 and its string form. If parsing fails, mobileNo keeps
     * its previous value and mobileString keeps the raw text.
     */
    public void setMobileNo(final String mobileNo) {
        this.mobileString = mobileNo;
        Long value = parseMobileNo(mobileNo);
        if (value != null) {
            this.mobileNo = value;
            this.mobileString = value.toString();
        }
    }

    public String getAvatar(boolean needThumb) {
        if (pictureUrl == null || pictureUrl.isEmpty())
            return null;

        if (pictureUrl.startsWith("content://"))
            return pictureUrl;

        return (needThumb ? Consts.PREFIX_AVATAR_THUMB_URL : Consts.PREFIX_AVATAR_IMAGE_URL) + pictureUrl;
    }

    /**
     * Follows the same rules as getAvatar, but with the files prefix and no thumbnail choice.
     */
    public String getCard() {
        if (cardUrl == null || cardUrl.isEmpty())
            return null;

        if (cardUrl.startsWith("content://"))
            return cardUrl;

        return Consts.PREFIX_FILES_URL + cardUrl;
    }

    @Override
    public long getId() {
        return getUserId();
    }

    @Override
    public String getName() {
        return getNickName();
    }

    /**
     * The head picture is always the thumbnail form.
     */
    @Override
    public String getHeadPic() {
        return getAvatar(true);
    }

    @Override
    public String getRegion() {
        return resident;
    }

    @Override
    public TiLabelInfo getIndustry() {
        return industry;
    }
}
