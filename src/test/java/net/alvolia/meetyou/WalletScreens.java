/*
 * Shared steps for the wallet and reward tests. They cover logging in and launching, setting the
 * payment password through the app's own calls, and walking the wallet menu, password and
 * security-question screens. They also wait for text, dialogs and toasts. Every wait polls through
 * host.waitUntil with a timeout, so a screen that never reaches the expected state fails the test
 * instead of hanging. All helpers act on the one AppHost and on whatever activity is on top, so
 * they must be called in the order the app shows its screens.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiCallback;

import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.MyWalletActivity;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The wallet's screens as a user goes through them, for the wallet tests.
 */
abstract class WalletScreens {
    /**
     * Used both when picking questions on screen and in setPassword; answerQuestions picks
     * QUESTIONS[i] for card i.
     */
    static final String[] QUESTIONS = {"您母亲的姓名是？", "您父亲的生日是？", "您大学的学号是？"};
    final AppHost host = new AppHost();

    /**
     * Logs in before launching so the app starts signed in, then waits for the main frame and for
     * logon.
     */
    void launch(long mobile) throws Exception {
        Accounts.login(mobile);
        host.grantPermissions();
        host.launch();
        host.waitFor(MainFrameActivity.class, 15000);
        MyGuildsTest.waitLoggedOn(host);
    }

    /**
     * Sets the questions and the password through the app's own calls, as the setting screens do.
     */
    void setPassword(String password) throws Exception {
        // Question1 to Question3 hold QUESTIONS in order, and Answer1 to Answer3 hold the matching
        // answers.
        HashMap<String, String> qa = new HashMap<String, String>();
        for (int i = 0; i < 3; i++) qa.put("Question" + (i + 1), QUESTIONS[i]);
        qa.put("Answer1", "王芳");
        qa.put("Answer2", "19600101");
        qa.put("Answer3", "2008123456");
        HashMap<String, String> pw = new HashMap<String, String>();
        pw.put("Password", password);
        // The credential returned by the questions call is put into the password map, so the
        // questions call has to finish first. The password call must then answer TRUE.
        pw.put("PasswordCredential", WalletScreens.<String>call(cb -> BonusProcessor.setPaymentSecurityQuestionAndAnswer(qa, cb)));
        assertEquals(Boolean.TRUE, WalletScreens.<Boolean>call(cb -> BonusProcessor.setPassword(pw, cb)));
    }

    MyWalletActivity openWallet() {
        host.click(R.id.main_frame_tab_my);
        host.click(R.id.rl_my_wallet);
        return host.waitFor(MyWalletActivity.class, 5000);
    }

    /**
     * Opens the wallet's menu (again, until the password check has named the first item) and
     * takes the item.
     */
    void menu(final String item) {
        // A one-element array lets the polling lambda hand the found view back out.
        final TextView[] found = new TextView[1];
        // Each poll clicks the menu button again. If none of the three items reads the wanted
        // text, the popup is dismissed so the next poll starts from a fresh popup.
        host.waitUntil("menu item " + item, 10000, () -> {
            host.click(R.id.toolbar_right_image);
            PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
            for (int id : new int[] {R.id.setpaymentpw_tv, R.id.bill_recorde_tv, R.id.redPacket_recorde_tv}) {
                TextView tv = popup.getContentView().findViewById(id);
                if (tv.getText().toString().equals(item)) found[0] = tv;
            }
            if (found[0] == null) popup.dismiss();
            return found[0] != null;
        });
        found[0].performClick();
        host.pump();
    }

    void enterPassword(String password) {
        host.type(R.id.act_setpaypw_edit, password);
        host.click(R.id.act_setpaypw_next_bt);
    }

    /**
     * Picks the questions (when setting them) and types the answers, then presses the next button.
     */
    void answerQuestions(boolean pick, String... answers) {
        // Expects the three question cards to be the list's first three children.
        RecyclerView list = (RecyclerView) host.find(R.id.act_setpaysecquestion_rv);
        for (int i = 0; i < 3; i++) {
            View card = list.getChildAt(i);
            if (pick) {
                card.findViewById(R.id.inflate_question_content_tv).performClick();
                // Every option built by the adapter must match the pattern, and the one equal to
                // QUESTIONS[i] is clicked.
                ListView options = shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.popupwindow_security_question_lv);
                for (int p = 0; p < options.getAdapter().getCount(); p++) {
                    View option = options.getAdapter().getView(p, null, options);
                    TextView tv = option.findViewById(R.id.inflate_security_question_tv);
                    assertTrue("a question the app can check", tv.getText().toString().matches(".*(名字|姓名|生日|学号).*"));
                    if (tv.getText().toString().equals(QUESTIONS[i])) tv.performClick();
                }
            }
            ((TextView) card.findViewById(R.id.inflate_answer_content_edit)).setText(answers[i]);
            // Pumps after each card so its answer is applied before the next card is handled.
            host.pump();
        }
        host.click(R.id.act_setpaysecquestion_next_bt);
    }

    /**
     * The shown dialog that has the view.
     */
    Dialog waitDialog(int id) {
        // Waits for the latest dialog to be showing and to contain the view; a dialog without that
        // view keeps the wait going.
        host.waitUntil("a dialog", 10000, () -> visibleDialog() != null && visibleDialog().findViewById(id) != null);
        return visibleDialog();
    }

    static Dialog visibleDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Looks only at the latest dialog, so an earlier dialog that is still showing is never
        // returned.
        return d != null && d.isShowing() ? d : null;
    }

    void waitText(int id, String text) {
        // find can return null before the screen is laid out; the null check keeps polling instead
        // of throwing.
        host.waitUntil(text, 10000, () -> host.find(id) != null && ((TextView) host.find(id)).getText().toString().equals(text));
    }

    void waitText(Dialog dialog, int id, String text) {
        host.waitUntil(text, 10000, () -> ((TextView) dialog.findViewById(id)).getText().toString().equals(text));
    }

    void waitToast(String text) {
        host.waitUntil(text, 10000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Resetting after a match makes the next waitToast need a new toast rather than matching
        // this one again.
        ShadowToast.reset();
    }

    void waitShown(String text) {
        host.waitUntil(text, 10000, () -> shown(host.top().getWindow().getDecorView(), text));
    }

    static boolean shown(View v, String text) {
        // A depth-first search for an exact, whole-text match on shown views only, so hidden
        // copies of the text don't count.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (shown(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static TiRequest request(int event, String orderString) {
        // Puts the order string in header 7; WalletTest sends it with event 180 and an envelope's
        // order string.
        TiRequest r = new TiRequest((byte) 1);
        r.setEvent(event);
        r.addHeader((byte) 7, orderString);
        return r;
    }

    /**
     * Runs one of the app's wallet calls and waits for its answer.
     */
    @SuppressWarnings("unchecked")
    static <T> T call(Consumer<TiCallback<T>> call) throws Exception {
        // Each answer is wrapped in a one-slot array so a null answer can still be queued. The
        // wait lasts 10 seconds and fails the test if nothing arrives.
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<Object[]>(1);
        call.accept(t -> results.add(new Object[] {t}));
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", result);
        return (T) result[0];
    }
}
