/*
 * An EditText with a right-hand clear icon and a delayed background search over a user list.
 * Typing restarts a 300 ms timer. When the timer fires, it calls startSearchCallback and passes
 * the text to startSearch, which starts a SearchThread or points a running one at the new text.
 * The thread copies userList and matches each user by nickname, by PYDic index string, by PYDic
 * pinyin, or optionally by mobile number. It records highlight ranges in the static indexMap and
 * hands the matches to searchCallback. Clearing the text stops the thread and fires clearCallback.
 * The list and both search callbacks must be set before typing.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.utils.PYDic;

/**
 * 带有删除功能及搜索功能的 EditText
 */
public class ClearEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {
    /**
     * The thread copies this list at the start of each pass, so it must be non-null by then.
     */
    private ArrayList<TiUserInfo> userList;
    private SearchThread searchThread;
    private TiCallback<ArrayList<TiUserInfo>> searchCallback;
    private TiCallback<Boolean> clearCallback;
    private TiCallback<Boolean> startSearchCallback;
    private Drawable clearIcon;
    private boolean searchMobileNum;
    /**
     * Posted on the UI thread. It calls startSearchCallback without a null check.
     */
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            startSearchCallback.process(true);
            startSearch(getText().toString());
        }
    };

    /**
     * Static, so every instance shares it. Each new SearchThread clears it. It maps a nickname to
     * a two-element highlight range, so users with the same nickname share one entry.
     */
    public static HashMap<String, int[]> indexMap;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setSearchCallback(TiCallback<ArrayList<TiUserInfo>> callback) {
        searchCallback = callback;
    }

    private void init() {
        // Index 2 is the right-hand drawable from XML. Without one, a default icon is loaded.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.emotionstore_progresscancelbtn);
        }
        // Bounds are required because setClearIconVisible uses setCompoundDrawables, which draws
        // with the drawable's own bounds.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The icon is only attached while it is visible, so taps count only while it is shown.
        if (getCompoundDrawables()[2] != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Only the horizontal band of the icon is tested, not the vertical one. For
                // example, with width 600, right padding 20 and a 40 px icon, x must fall strictly
                // between 540 and 580.
                boolean touchable = event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth())
                        && (event.getX() < ((getWidth() - getPaddingRight())));
                if (touchable) {
                    // setText("") fires onTextChanged with empty text. That also cancels a pending
                    // search and, once a thread exists, fires clearCallback.
                    setText("");
                    if (searchThread != null) {
                        searchThread.finish();
                    }
                }
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // The icon shows only while the field is focused and not empty.
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearIcon : null;
        // Swaps only the right slot and keeps the other three drawables.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    private void startSearch(String condition) {
        if (condition == null || condition.isEmpty())
            return;

        // Locking on the thread object uses the same monitor as run() and finish(). The finished
        // check and the choice between a restart and a new thread therefore cannot interleave with
        // the thread marking itself done.
        if (searchThread == null) {
            searchThread = new SearchThread(condition);
            searchThread.start();
        } else {
            synchronized (searchThread) {
                if (searchThread.isFinished()) {
                    searchThread = new SearchThread(condition);
                    searchThread.start();
                } else {
                    // The running pass completes first. The do-while then sees restartFlag and
                    // runs a new pass with the new text.
                    searchThread.resetCondition(condition);
                }
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Non-empty text restarts the 300 ms timer, so typing "abc" quickly yields one search for
        // "abc". Empty text stops any thread and fires clearCallback. If no thread was ever
        // created, it only cancels the timer.
        setClearIconVisible(s.length() > 0);

        if (s.length() > 0) {
            removeCallbacks(searchRunnable);
            postDelayed(searchRunnable, 300);
        } else if (searchThread != null) {
            if (!searchThread.isFinished()) {
                searchThread.finish();
            }

            removeCallbacks(searchRunnable);
            if (clearCallback != null)
                clearCallback.process(true);
        } else {
            removeCallbacks(searchRunnable);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * 设置晃动动画
     */
    public void setShakeAnimation() {
        // Five cycles over the one-second animation.
        this.setAnimation(shakeAnimation(5));
    }

    /**
     * 晃动动画
     *
     * @param counts 1秒钟晃动多少次
     */
    public static Animation shakeAnimation(int counts) {
        // CycleInterpolator follows a sine over counts cycles, so the 10 px offset swings between
        // -10 and +10 px.
        Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
        translateAnimation.setInterpolator(new CycleInterpolator(counts));
        translateAnimation.setDuration(1000);
        return translateAnimation;
    }

    public void setOnClearCallback(TiCallback<Boolean> onClearCallback) {
        this.clearCallback = onClearCallback;
    }

    public ArrayList<TiUserInfo> getList() {
        return userList;
    }

    public void setList(ArrayList<TiUserInfo> _list) {
        userList = _list;
    }

    public void setOnStartSearch(TiCallback<Boolean> onStartSearch) {
        this.startSearchCallback = onStartSearch;
    }

    public void reset() {
        // Calls clearCallback without a null check, unlike onTextChanged.
        clearCallback.process(true);
    }

    public void setSearchMobileNum(boolean bool) {
        searchMobileNum = bool;
    }

    /**
     * restartFlag and finishedFlag are written under this thread's monitor in run() and finish().
     * startSearch reads isFinished() while holding the same lock.
     */
    private class SearchThread extends Thread {
        private ArrayList<TiUserInfo> snapshotUsers;
        private ArrayList<TiUserInfo> matchedUsers;
        private String upperCondition;
        private String lowerCondition;
        private boolean restartFlag;
        private boolean finishedFlag;

        public SearchThread(String condition) {
            // The upper-case form is compared with the nickname and index string, the lower-case
            // form with the pinyin string.
            upperCondition = condition.toUpperCase();
            lowerCondition = condition.toLowerCase();
            if (indexMap == null) {
                indexMap = new HashMap<String, int[]>();
            }
            // Runs on the caller's thread before start(), wiping ranges left by any earlier
            // search.
            indexMap.clear();
        }

        public void run() {
            long t = System.currentTimeMillis();
            System.out.println("Search Thread Started. ID: " + this.getId());

            // Each pass resets the flags and builds a fresh snapshot and result list. Another pass
            // runs only if resetCondition set restartFlag and finish() was not called.
            do {
                synchronized (this) {
                    restartFlag = false;
                    finishedFlag = false;
                    snapshotUsers = new ArrayList<TiUserInfo>();
                    matchedUsers = new ArrayList<TiUserInfo>();
                    snapshotUsers.addAll(userList);
                }

                for (TiUserInfo u : snapshotUsers) {
                    // Users with a negative gender are never matched.
                    if (u.gender < 0)
                        continue;
                    if (u.nickName != null) {
                        // The raw nickname is tested against the upper-cased text. For example,
                        // typing "abc" matches the nickname "ABC" here but not "abc".
                        if (u.nickName.contains(upperCondition)) {
                            matchedUsers.add(u);
                            // The range is start to start plus length. For example, nickname
                            // "XABCY" with text "abc" gives [1, 4].
                            int[] index = new int[]{u.nickName.indexOf(upperCondition), u.nickName.indexOf(upperCondition) + upperCondition.length()};
                            indexMap.put(u.nickName, index);
                            continue;
                        } else if (PYDic.getIndexString(u.nickName).contains(upperCondition)) {
                            matchedUsers.add(u);
                            // These positions are within the PYDic index string, not the nickname
                            // itself.
                            int[] index = new int[]{PYDic.getIndexString(u.nickName).indexOf(upperCondition), PYDic.getIndexString(u.nickName).indexOf(upperCondition) + upperCondition.length()};
                            indexMap.put(u.nickName, index);
                            continue;
                        } else if (PYDic.getPYString(u.nickName).contains(lowerCondition)) {
                            int[] index = new int[]{PYDic.getPYString(u.nickName).indexOf(lowerCondition), 0};
                            // A pinyin match at position 0 highlights the leading characters whose
                            // pinyin covers the search text.
                            if (index[0] == 0) {
                                matchedUsers.add(u);
                                index = getHighlightIndex(u.nickName, lowerCondition);
                                indexMap.put(u.nickName, index);

                            } else {
                                // Each character's pinyin is stripped off the front in turn. A
                                // match is accepted only when the text starts right at a character
                                // boundary. For example, if the per-character pinyin were "ab",
                                // "cd", "ef" and the text "cd", after i=0 the rest is "cdef", so
                                // the match starts at character 1.
                                String totalStr = PYDic.getPYString(u.nickName);
                                for (int i = 0; i < u.nickName.length(); i++) {
                                    String temp = ("" + u.nickName.charAt(i));
                                    String pyTemp = PYDic.getPYString(temp);
                                    totalStr = totalStr.substring(totalStr.indexOf(pyTemp) + pyTemp.length());

                                    if (totalStr.contains(lowerCondition)) {
                                        if (totalStr.indexOf(lowerCondition) == 0) {
                                            matchedUsers.add(u);
                                            String tempStr = u.nickName.substring(i + 1);
                                            index = getHighlightIndex(tempStr, lowerCondition);
                                            // The range was computed on the substring after
                                            // character i, so both ends are shifted by i + 1.
                                            index[0] = index[0] + i + 1;
                                            index[1] = index[1] + i + 1;
                                            indexMap.put(u.nickName, index);
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                            // A user whose pinyin contains the text leaves here even without a
                            // boundary match, so the mobile-number test is skipped for them.
                            continue;
                        } else {// 手机号
                            // A mobile-number match highlights the whole nickname, [0, length].
                            if (searchMobileNum) {
                                if (u.getMobileNo() != null && u.getMobileNo().toString().contains(upperCondition)) {
                                    matchedUsers.add(u);
                                    int[] index = new int[]{0, u.nickName.length()};
                                    indexMap.put(u.nickName, index);
                                    continue;
                                }
                            }
                        }
                    }
                    // Users that matched continue past this point. The finish request is therefore
                    // checked only after users that did not match.
                    synchronized (this) {
                        if (finishedFlag) {
                            restartFlag = false;
                            // Leaves the user loop. The do-while then ends because finishedFlag is
                            // set.
                            break;
                        }
                    }
                }
            }
            while (!finishedFlag && restartFlag);

            synchronized (this) {
                // Marked finished before the callback, so a search started from inside the
                // callback creates a new thread. The callback runs on this background thread.
                // A search ended by finish() delivers nothing.
                if (finishedFlag)
                    return;
                finishedFlag = true;
            }
            // Hands over the last pass's list without a null check on searchCallback.
            searchCallback.process(matchedUsers);

            System.out.println("Search Thread Finished. ID: " + this.getId() + " time: " + (System.currentTimeMillis() - t));
        }

        /**
         * Takes effect only when the current pass ends, since restartFlag is read by the do-while
         * condition.
         */
        public void resetCondition(String condition) {
            restartFlag = true;
            upperCondition = condition.toUpperCase();
            lowerCondition = condition.toLowerCase();
        }

        public boolean isFinished() {
            return finishedFlag;
        }

        /**
         * Stops the search within one more non-matching user and discards its results.
         */
        public void finish() {
            synchronized (this) {
                restartFlag = false;
                finishedFlag = true;
            }
        }
    }

    /**
     * Adds up each character's pinyin length until it covers the search text, then returns [0, i +
     * 1]. For example, lengths 2, 2, 2 and text length 3 give [0, 2]. If the total never covers
     * the text, the end stays 0.
     */
    private int[] getHighlightIndex(String name, String condition) {
        int[] index = new int[]{0, 0};
        int tempLength = 0;
        for (int i = 0; i < name.length(); i++) {
            String temp = ("" + name.charAt(i));
            String pyTemp = PYDic.getPYString(temp);
            tempLength = tempLength + pyTemp.length();
            if (condition.length() - tempLength <= 0) {
                index[1] = i + 1;
                break;
            }
        }
        return index;
    }
}
