/*
 * Drives a three-question security form for the payment password: positions 0 to 2 are question
 * cards and position 3 holds the next button. In set mode the user picks each card's question from
 * a drop-down of the questions not yet chosen. In verify mode the constructor preselects the given
 * questions in order. Question choices and validated answers live in two position-keyed maps
 * shared by every holder; each edit revalidates, stores or drops an answer, then rebinds the
 * button row so it enables once three questions and three answers exist. The button sends both
 * maps through BonusProcessor, and in set mode a returned credential is then used to set the
 * password.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilerix.ticommon.tiutil.TiCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.ui.activities.AboutPaymentPasswordActivity;
import net.alvolia.meetyou.ui.activities.MyWalletActivity;
import net.alvolia.meetyou.ui.dialogs.TiProgressDialog;

/**
 * 支付密保问题列表Adapter
 */
public class PaymentSecurityQuestionRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Created on the thread that builds the adapter; network callbacks post their UI work through
     * it, and showInput delays focusing with it.
     */
    private Handler handler = new Handler();
    /**
     * All questions as given to the constructor; availableQuestions is rebuilt from this array in
     * the same order.
     */
    private String[] questions;
    private TiProgressDialog progressDialog;
    /** 可选问题，即去掉已选中的剩余问题 */
    private String[] availableQuestions;
    /**
     * Keyed by card position 0 to 2; in set mode an absent position means that card has no
     * question chosen yet.
     */
    private HashMap<Integer, String> selectedQuestions; // 按顺序存选中的问题
    /**
     * Only answers that passed validation for their card's question type are kept, keyed by card
     * position, and updateButtonState counts them.
     */
    private HashMap<Integer, String> answers; // 存答案
    /**
     * The most recently opened drop-down, shared by all cards, so a click inside its list
     * dismisses that one.
     */
    private View popupView;
    private PopupWindow popupWindow;
    /**
     * True to set new questions and answers, false to verify existing ones; it decides whether
     * cards open a drop-down and which request the button sends.
     */
    private boolean isSetPassword;
    /**
     * Indexed by getQuestionType, so the string array needs at least four entries.
     */
    private String[] noticeTexts; // 提示文本
    /**
     * The new payment password, sent only in set mode after the questions are accepted.
     */
    private String password;

    /**
     * In verify mode each given question is stored at its own index, so questions[0] shows on card
     * 0; in set mode both maps start empty and every card shows the placeholder until chosen.
     */
    public PaymentSecurityQuestionRVAdapter(Context context, boolean isSetPassword, String[] questions, String password) {
        this.context = context;
        progressDialog = new TiProgressDialog(context, "");
        this.isSetPassword = isSetPassword;
        this.questions = questions;
        this.password = password;
        availableQuestions = this.questions.clone();
        noticeTexts = this.context.getResources().getStringArray(R.array.notice_on_question_array);
        selectedQuestions = new HashMap<>();
        answers = new HashMap<>();
        if (!this.isSetPassword) {
            for (int i = 0; i < this.questions.length; i++) {
                selectedQuestions.put(i, this.questions[i]);
            }
        }
    }

    /**
     * 更新可选问题
     */
    private void refreshAvailableQuestions() {
        // Sized by what remains: with six questions and cards 0 and 1 chosen, the array has four
        // slots, filled in the original order.
        availableQuestions = new String[questions.length - selectedQuestions.size()];
        int index = 0;
        for (String s : questions) {
            if (!selectedQuestions.containsValue(s)) {
                availableQuestions[index] = s;
                index++;
            }
        }
    }

    /**
     * 问题类型，0表示姓名，1表示生日，2表示号码，3表示无
     *
     * @param question 密保问题
     * @return 问题类型
     */
    private int getQuestionType(String question) {
        // Checked in this order, so a question containing both a name keyword and 生日 is type 0.
        if (question.contains("名字") || question.contains("姓名")) {
            return 0;
        } else if (question.contains("生日")) {
            return 1;
        } else if (question.contains("学号")) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * 获得提示文本
     *
     * @param question 密保问题
     * @return 提示文本
     */
    private String getNoticeForQuestion(String question) {
        // A question with none of the keywords gets noticeTexts[3].
        int type = getQuestionType(question);
        return noticeTexts[type];
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 inflates a question card and any other type the bottom button row; the type
        // comes from getItemViewType.
        RecyclerView.ViewHolder holder;
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.inflate_security_question_item, parent, false);
            holder = new QuestionHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.inflate_recyclerview_bottom_button, parent, false);
            holder = new NextButtonHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The button row is rebound through notifyItemChanged(3) whenever a choice or answer
        // changes, which reruns updateButtonState.
        if (holder instanceof NextButtonHolder) {
            ((NextButtonHolder) holder).updateButtonState();
        }
        // restoreStoredState must run first: it puts the stored question and answer back into a
        // recycled view, and refresh then revalidates that answer against the question.
        if (holder instanceof QuestionHolder) {
            ((QuestionHolder) holder).restoreStoredState();
            ((QuestionHolder) holder).refresh();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Three question cards at positions 0 to 2, then the button at 3; getItemCount fixes the
        // total at four.
        return position == 3 ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return 4;
    }

    private void refreshBottomButton() {
        notifyItemChanged(3);
    }

    /**
     * One question card; its handlers read the card's slot through getAdapterPosition, so stored
     * questions and answers follow the position, not the recycled view.
     */
    class QuestionHolder extends RecyclerView.ViewHolder {
        private TextView titleTv;
        private TextView contentTv;
        private EditText answerEdit;
        private TextView noticeTv;

        public QuestionHolder(View itemView) {
            super(itemView);
            titleTv = (TextView) itemView.findViewById(R.id.inflate_question_title_tv);
            contentTv = (TextView) itemView.findViewById(R.id.inflate_question_content_tv);
            // Only in set mode can the question text open the drop-down; in verify mode the
            // question is fixed.
            if (isSetPassword) {
                contentTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showQuestionPopup(v);
                    }
                });
            }
            answerEdit = (EditText) itemView.findViewById(R.id.inflate_answer_content_edit);
            // answerWatcher is a field initializer, which Java runs before this constructor body,
            // so it is already set here.
            answerEdit.addTextChangedListener(answerWatcher);
            noticeTv = (TextView) itemView.findViewById(R.id.inflate_question_notice_tv);
        }

        /**
         * Sets the title, fills the fixed question in verify mode, and once a real question is
         * shown displays its notice and revalidates the current answer.
         */
        public void refresh() {
            setTitleForPosition();
            if (!isSetPassword) {
                contentTv.setText(selectedQuestions.get(getAdapterPosition()));
            }
            // Skips empty text and the set-mode placeholder, which have no question type to check
            // against.
            if (contentTv.getText() != null && !contentTv.getText().toString().equals("")
                    && !contentTv.getText().toString().equals("请选择密保问题")) {
                showNoticeFor(contentTv.getText().toString());
            }
        }

        /**
         * In set mode a card with no stored question shows the placeholder.
         */
        private void restoreStoredState() {
            String question = selectedQuestions.get(getAdapterPosition());
            if (isSetPassword) {
                contentTv.setText(question != null ? question : "请选择密保问题");
            }
            // The watcher is detached while the stored answer is written, so setText does not
            // revalidate and rebind the button from inside a bind; an absent answer clears the
            // field, since HashMap.get gives null.
            answerEdit.removeTextChangedListener(answerWatcher);
            answerEdit.setText(answers.get(getAdapterPosition()));
            answerEdit.addTextChangedListener(answerWatcher);
        }

        /**
         * 给问题设置标题，即卡片第一个文本
         */
        private void setTitleForPosition() {
            // Only positions 0 to 2 reach here; any other position would keep the title as
            // inflated.
            switch (getAdapterPosition()) {
                case 0:
                    titleTv.setText("问题一");
                    break;
                case 1:
                    titleTv.setText("问题二");
                    break;
                case 2:
                    titleTv.setText("问题三");
                    break;
            }
        }

        /**
         * 显示提示文本
         *
         * @param text 问题
         */
        private void showNoticeFor(String text) {
            noticeTv.setVisibility(View.VISIBLE);
            noticeTv.setText(getNoticeForQuestion(text));
            // Revalidates the field against the question now shown, so switching to a question of
            // another type can drop an answer that was valid before.
            if (answerEdit.getText() != null) {
                validateAndStoreAnswer(answerEdit.getText().toString());
            } else {
                validateAndStoreAnswer(null);
            }
        }

        /**
         * Checks text against the rule for the card's question type, taken from the question text
         * on screen. A valid answer is stored and the notice gets the normal colour; otherwise any
         * stored answer for this position is removed and the notice turns red, except for empty
         * text, which keeps the normal colour. Type 3 has no check in the switch, so valid stays
         * false and nothing is stored.
         */
        private void validateAndStoreAnswer(String text) {
            boolean valid = false;
            if (text != null) {
                switch (getQuestionType(contentTv.getText().toString())) {
                    case 0: // 姓名
                        valid = isValidNameAnswer(text);
                        break;
                    case 1: // 生日
                        valid = isValidBirthdayAnswer(text);
                        break;
                    case 2: // 号码
                        valid = isValidNumberAnswer(text);
                        break;
                    case 3:
                        break;
                }
            }
            if (valid) {
                answers.put(getAdapterPosition(), text);
                noticeTv.setTextColor(context.getResources().getColor(R.color.text_color));
            } else {
                // 不允许输入空字符，也不提示
                if (text != null && text.equals("")) {
                    noticeTv.setTextColor(context.getResources().getColor(R.color.text_color));
                } else {
                    noticeTv.setTextColor(context.getResources().getColor(R.color.red));
                }
                // 曾经输入过合法答案后来改成非法答案时，需要删除已保存的答案
                if (answers.containsKey(getAdapterPosition())) {
                    answers.remove(getAdapterPosition());
                }
            }
        }

        /**
         * Two to nineteen characters from the CJK range U+4E00 to U+9FA5, with nothing else in the
         * text.
         */
        private String chineseNamePattern = "[\u4e00-\u9fa5]{2,19}";
        /**
         * Three to thirty-eight ASCII letters only, so "Li" and "Mary Ann" both fail.
         */
        private String englishNamePattern = "[A-Za-z]{3,38}";

        /**
         * The whole text must match one of the two patterns, since String.matches anchors at both
         * ends.
         */
        private boolean isValidNameAnswer(String text) {
            boolean valid;
            valid = text.matches(chineseNamePattern);
            if (!valid) {
                valid = text.matches(englishNamePattern);
            }
            return valid;
        }

        /**
         * Accepts exactly eight characters that parse as a real yyyyMMdd date earlier than now.
         * Non-lenient parsing rejects 20000230 instead of rolling it over to 1 March; 20000101
         * passes, a future date does not.
         */
        private boolean isValidBirthdayAnswer(String text) {
            boolean valid = false;
            if (text.length() == 8) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                sdf.setLenient(false);
                try {
                    Date d = sdf.parse(text);
                    if (d.before(new Date())) {
                        valid = true;
                    }
                } catch (ParseException e) {
                    valid = false;
                }
            }
            return valid;
        }

        /**
         * Two to sixteen ASCII digits and nothing else.
         */
        private String numberPattern = "[0-9]{2,16}";

        private boolean isValidNumberAnswer(String text) {
            return text.matches(numberPattern);
        }

        /**
         * Only afterTextChanged acts: each edit revalidates the answer and then rebinds the button
         * row.
         */
        private TextWatcher answerWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateAndStoreAnswer(s.toString());
                refreshBottomButton();
            }
        };

        private void showInput() {
            // Posting defers this until after popupWindow.dismiss() in the same click.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Focus is taken before showSoftInput, which opens the keyboard only for the
                    // view that has focus.
                    answerEdit.setFocusable(true);
                    answerEdit.requestFocus();
                    InputMethodManager inputManager = (InputMethodManager) answerEdit.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(answerEdit,  InputMethodManager.SHOW_FORCED);
                }
            }, 200);
        }

        /**
         * Builds a fresh popup each time and stores it in the adapter fields, which the option
         * click later dismisses.
         */
        private void showQuestionPopup(View view) {
            popupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_security_question_list, null);
            popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            ListView lv = (ListView) popupView.findViewById(R.id.popupwindow_security_question_lv);
            lv.setAdapter(new QuestionOptionAdapter());
            popupWindow.setFocusable(true);
            // Focusable, outside-touchable and a background drawable together let the popup close
            // on an outside tap or the back key.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.showAsDropDown(view, 0, 0);
        }

        /**
         * Lists availableQuestions as they stand when the popup is built; the click handler uses
         * the question captured for its row, not getItem.
         */
        class QuestionOptionAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                return availableQuestions.length;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Captured as final so the click handler picks exactly this row's question.
                final String questionString = availableQuestions[position];
                View childView = convertView;
                if (childView == null) {
                    childView = LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_security_question,
                            parent, false);
                }
                TextView tv = (TextView) childView.findViewById(R.id.inflate_security_question_tv);
                tv.setText(questionString);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Order matters: the choice is stored before availableQuestions is
                        // recomputed, so it drops out of later drop-downs, and before refresh, so
                        // the answer is revalidated against the new question; a question
                        // previously on this card is replaced and becomes available again.
                        contentTv.setText(questionString);
                        selectedQuestions.put(getAdapterPosition(), questionString);
                        refreshAvailableQuestions();
                        refresh();
                        showInput();
                        refreshBottomButton();
                        popupWindow.dismiss();
                    }
                });
                return childView;
            }
        }
    }

    /**
     * The bottom row; its button starts disabled and changes only when updateButtonState runs on
     * rebind.
     */
    class NextButtonHolder extends RecyclerView.ViewHolder {
        private Button nextButton;

        public NextButtonHolder(View itemView) {
            super(itemView);
            nextButton = (Button) itemView.findViewById(R.id.act_setpaysecquestion_next_bt);
            nextButton.setEnabled(false);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog stays up until the request's callback dismisses it.
                    progressDialog.show();
                    if (isSetPassword) {
                        submitSecuritySettings();
                    } else {
                        verifySecurityQuestions();
                    }
                }
            });
        }

        public void updateButtonState() {
            // Both maps must hold three entries; answers keeps only validated ones, so two valid
            // answers and one invalid keep the button off.
            if (selectedQuestions.size() == 3 && answers.size() == 3) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }
        }
    }

    /**
     * Sends the chosen questions and answers and gets back a credential string. A non-empty
     * credential triggers a second request carrying the new password with that credential, and its
     * boolean result leads either to MyWalletActivity or to a failure toast. Each ending path
     * dismisses the progress dialog.
     */
    private void submitSecuritySettings() {
        BonusProcessor.setPaymentSecurityQuestionAndAnswer(getHashMapFromHolder(), new TiCallback() {
            @Override
            public void process(Object o) {
                onCredentialReceived((String) o);
            }
            public void onCredentialReceived(final String passCredential) {
                // UI work is posted to handler so it runs on the thread that built the adapter,
                // whatever thread delivers the callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty credential counts as failure and skips the password
                        // request.
                        if (passCredential != null && passCredential.length() > 0) {
                            HashMap<String, String> temp = new HashMap<String, String>();
                            temp.put("Password", password);
                            temp.put("PasswordCredential", passCredential);

                            BonusProcessor.setPassword(temp, new TiCallback<Boolean>() {
                                @Override
                                public void process(final Boolean aBoolean) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            if (aBoolean) {
                                                HuiyouApplication.getInstance().shortToast("设置成功");
                                                Intent i = new Intent(context, MyWalletActivity.class);
                                                context.startActivity(i);
                                            } else {
                                                HuiyouApplication.getInstance().shortToast("设置失败");
                                            }
                                        }
                                    });

                                }
                            });

                        } else {
                            progressDialog.dismiss();
                            HuiyouApplication.getInstance().shortToast("设置失败");
                        }
                    }
                });
            }
        }
        );
    }

    /**
     * Checks the answers; a non-empty credential opens AboutPaymentPasswordActivity in
     * set-password state with it, while null or empty shows a failure toast.
     */
    private void verifySecurityQuestions() {
        BonusProcessor.checkSecurityQuestion(getHashMapFromHolder(), new TiCallback() {
            @Override
            public void process(Object o) {
                onCredentialReceived((String) o);
            }

            public void onCredentialReceived(final String passwordCredential) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (passwordCredential != null && passwordCredential.length() > 0) {
                            AboutPaymentPasswordActivity.goToAboutPaymentPasswordActivity(context, AboutPaymentPasswordActivity.SET_PASSWORD_STATE, passwordCredential);
                        } else {
                            HuiyouApplication.getInstance().shortToast("验证密保失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * Maps card positions 0 to 2 to Question1 to Question3 and Answer1 to Answer3; a missing
     * position gives a null value. The button calls this only when enabled, which needs three
     * entries in each map.
     */
    public HashMap<String, String> getHashMapFromHolder() {
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("Question1",selectedQuestions.get(0));
        map.put("Question2",selectedQuestions.get(1));
        map.put("Question3",selectedQuestions.get(2));

        map.put("Answer1",answers.get(0));
        map.put("Answer2",answers.get(1));
        map.put("Answer3",answers.get(2));

         return map;
    }
}
