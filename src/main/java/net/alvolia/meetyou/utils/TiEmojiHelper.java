/*
 * Replaces emoji and bracketed emotion codes in text with image spans. findEmoji scans the
 * characters once, tracking where a pending '[' tag starts and the previous code point. Single
 * code points are looked up in TiEmojiMap, bracket tags in TiEmotionMap, and keycap or flag pairs
 * as one combined key. Spans are set on the builder in place, so the returned builder is the one
 * passed in.
 */
package net.alvolia.meetyou.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

public class TiEmojiHelper {
    /**
     * Matches only the listed pairs of first and second code point. Any other pair returns false.
     */
    private static boolean isCombinedEmoji(int high, int low) {
        return (high == 0x23 && low == 0x20E3)  // #
                || (high == 0x30 && low == 0x20E3) // 0
                || (high == 0x31 && low == 0x20E3) // 1
                || (high == 0x32 && low == 0x20E3) // 2
                || (high == 0x33 && low == 0x20E3) // 3
                || (high == 0x34 && low == 0x20E3) // 4
                || (high == 0x35 && low == 0x20E3) // 5
                || (high == 0x36 && low == 0x20E3) // 6
                || (high == 0x37 && low == 0x20E3) // 7
                || (high == 0x38 && low == 0x20E3) // 8
                || (high == 0x39 && low == 0x20E3) // 9
                || (high == 0x1f1e8 && low == 0x1f1f3) // 中国
                || (high == 0x1f1e9 && low == 0x1f1ea)  // 德国
                || (high == 0x1f1ea && low == 0x1f1f8)  // 西班牙
                || (high == 0x1f1eb && low == 0x1f1f7)  // 法国
                || (high == 0x1f1ec && low == 0x1f1e7)  // 英国
                || (high == 0x1f1ee && low == 0x1f1f9)  // 意大利
                || (high == 0x1f1ef && low == 0x1f1f5)  // 日本
                || (high == 0x1f1f0 && low == 0x1f1f7)  // 韩国
                || (high == 0x1f1f7 && low == 0x1f1fa)  // 俄罗斯
                || (high == 0x1f1fa && low == 0x1f1f8); // 美国
    }

    /**
     * Null input gives null. Otherwise the whole string is scanned.
     */
    public static SpannableStringBuilder findEmoji(String src, Context context, int sizeDP){
        SpannableStringBuilder result = null;
        if(src != null){
            result = new SpannableStringBuilder(src);
            result = findEmoji(result,0,src.length(),context,sizeDP);
        }
        return result;
    }

    /**
     * Scans length chars from start, so start + length must not exceed the builder's length.
     */
    public static SpannableStringBuilder findEmoji(SpannableStringBuilder src,int start,int length,Context context,int sizeDP){
        if(src!=null) {
            ImageSpan emojiSpan;
            Integer iconResId;
            int codePoint;
            int last_high=0;
            int left_emotion=-1;
            boolean is_surrogate_pair;
            for (int i = start; i < start + length; i++) {
                // A high surrogate only clears the pending bracket. Its code point is resolved
                // when the low half arrives at the next index.
                if (Character.isHighSurrogate(src.charAt(i))) {
                    //is high surrogate
                    left_emotion = -1;
                } else {
                    // A low surrogate without its high half is skipped and leaves last_high
                    // unchanged.
                    if (Character.isLowSurrogate(src.charAt(i))) {
                        //low surrogate
                        if (i > 0 && Character.isSurrogatePair(src.charAt(i - 1), src.charAt(i))) {
                            // is surrogate pair
                            codePoint = Character.toCodePoint(src.charAt(i - 1), src.charAt(i));
                            is_surrogate_pair = true;
                        } else {
                            // low surrogate without high surrogate
                            continue;
                        }
                        left_emotion = -1;
                    } else {
                        // Each '[' restarts the pending tag, so in "[a[smile]" only "smile" is
                        // looked up.
                        if(src.charAt(i)=='['){
                            left_emotion = i;
                        }else if(left_emotion>=0&&src.charAt(i)==']'){
                            // The text between the brackets is the lookup key, and a hit spans
                            // from '[' through ']'. An unknown tag keeps left_emotion, so in
                            // "[x]y]" the second ']' tries the key "x]y".
                            CharSequence emotion_sub_string = src.subSequence(left_emotion+1,i);
                            iconResId = TiEmotionMap.getId(emotion_sub_string.toString());
                            if(iconResId!=null){
                                emojiSpan = createEmojiSpan(context, iconResId, sizeDP);
                                src.setSpan(emojiSpan,left_emotion,i+1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                left_emotion = -1;
                            }
                            last_high = 0;
                        }
                        // The bracket characters themselves also go through the single code point
                        // lookup below.
                        codePoint = src.charAt(i);
                        is_surrogate_pair = false;
                    }
                    iconResId = TiEmojiMap.getId(codePoint);
                    if (iconResId != null) {
                        emojiSpan = createEmojiSpan(context, iconResId, sizeDP);
                        // For a surrogate pair the span starts at the high half, so it covers both
                        // chars.
                        src.setSpan(emojiSpan, is_surrogate_pair ? i - 1 : i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        last_high = 0;
                    } else {
                        if (isCombinedEmoji(last_high, codePoint)) {
                            // keycap or flag made of two code points
                            iconResId = TiEmojiMap.getId((last_high << 16) | (codePoint & 0x0FFFF));
                            if (iconResId != null) {
                                emojiSpan = createEmojiSpan(context, iconResId, sizeDP);
                                // A keycap's first code point is a single char, so its pair spans
                                // two chars. A flag's two code points are both surrogate pairs, so
                                // its span covers four chars.
                                if (last_high <= 0xFF) {
                                    src.setSpan(emojiSpan, i - 1, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    src.setSpan(emojiSpan, i - 3, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                last_high = 0;
                            } else {
                                // On a miss, the second code point becomes the new candidate first
                                // half.
                                last_high = codePoint;
                            }
                        } else {
                            last_high = codePoint;
                        }
                    }
                }
            }
        }
        return src;
    }

    private static ImageSpan createEmojiSpan(Context context, int id, int sizeDP){
        Drawable draw = ContextCompat.getDrawable(context,id);
        float density = Consts.getDensity(context);
        // Example: 20 dp at density 3 gives a 60 px square.
        int sizePX = (int) (sizeDP*density);
        draw.setBounds(0,0,sizePX,sizePX);
        return new ImageSpan(draw);
    }
}
