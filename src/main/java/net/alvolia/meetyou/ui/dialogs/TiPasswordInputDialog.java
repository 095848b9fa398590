/*
 * Collects a six-digit payment password in a dialog. It shows the amount to pay or, when built
 * with errorState, a lockout notice with links to recover the password. onCreate looks up the
 * views, and setupListeners then picks the normal or error layout and wires clicks and a
 * TextWatcher on the PasswordInputView. The caller registers a TiCallback through setCallback,
 * which also raises the keyboard after 200 ms. When the sixth character is entered, the dialog
 * hides the keyboard, dismisses itself and hands the string to that callback.
 */
package net.alvolia.meetyou.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilerix.ticommon.tiutil.TiCallback;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.activities.AboutPaymentSecurityQuestionActivity;
import net.alvolia.meetyou.ui.controls.PasswordInputView;
import net.alvolia.meetyou.utils.AmountUtils;

public class TiPasswordInputDialog extends AlertDialog implements View.OnClickListener{
	
	private Context context;
	private int totalMoney;
	private String orderString;
	private TiCallback<String> callback;
	private TextView titleText;
	private TextView moneyText;
	private TextView forgetText;
	private TextView tipText;
	private TextView forgetLeftText;
	private TextView forgetRightText;
	private ImageView closeButton;
	private PasswordInputView passwordInput;
	private boolean errorState;
	private LinearLayout centerLayout;
	private LinearLayout bottomLayout;
	private Handler handler;
	public TiPasswordInputDialog(Context context, int money, String orderString, boolean errorState) {
		super(context, R.style.TiDialogGlobal);
		this.context = context;
		this.totalMoney = money;
		this.orderString = orderString;
		this.errorState = errorState;
		// Neither outside touches nor the back key close it. It closes only through the close
		// button, a forget link, or a full six-digit entry.
		setCanceledOnTouchOutside(false);  
		setCancelable(false);
		handler = new Handler();
        
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        final float dpi = context.getResources().getDisplayMetrics().density;
        p.width = (int)(250 * dpi);
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.dimAmount = 0.6f;
        getWindow().setAttributes(p);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Placeholder input view so the dialog window can take the soft keyboard
        setView(new EditText(getContext()));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_password_input);
		initViews();
		setupListeners();
	}

	private void initViews() {
		moneyText = (TextView) findViewById(R.id.tv_password_input_money);
		passwordInput = (PasswordInputView) findViewById(R.id.piv_password_input);
		forgetText = (TextView) findViewById(R.id.tv_password_input_forget);
		centerLayout = (LinearLayout) findViewById(R.id.ll_password_input_center);
		bottomLayout = (LinearLayout) findViewById(R.id.ll_password_input_bottom);
		titleText = (TextView) findViewById(R.id.tv_password_input_title);
		tipText = (TextView) findViewById(R.id.tv_password_input_tip);
		forgetLeftText = (TextView) findViewById(R.id.tv_password_input_forget_left);
		forgetRightText = (TextView) findViewById(R.id.tv_password_input_forget_right);
		closeButton = (ImageView) findViewById(R.id.iv_password_input_close);
	}
	
	private void setupListeners() {
		// The state is fixed at construction; the listeners below are wired the same way in both
		// states.
		if (errorState) {
			showErrorState();
		} else {
			showNormalState();
		}
		
		forgetText.setOnClickListener(this);
		forgetLeftText.setOnClickListener(this);
		forgetRightText.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		passwordInput.addTextChangedListener(textWatcher);
		passwordInput.setOnClickListener(this);
	}
	
	private void showErrorState() {
		closeButton.setVisibility(View.GONE);
		titleText.setVisibility(View.GONE);
		centerLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.VISIBLE);
		// The text is fixed. This dialog counts no attempts itself; the caller decides errorState.
		tipText.setText("您已经连续输入错误5次，请在10分钟以后重试或点击忘记密码找回");
		// Greyed with text2_color to match its disabled state.
		forgetRightText.setEnabled(false);
		forgetRightText.setTextColor(ContextCompat.getColor(context, R.color.text2_color));
	}
	
	private void showNormalState() {
		passwordInput.initTextLength();
		passwordInput = (PasswordInputView) findViewById(R.id.piv_password_input);
		closeButton.setVisibility(View.VISIBLE);
		centerLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.GONE);
		titleText.setText("请输入支付密码");
		tipText.setText("使用余额支付");
		// The currency sign followed by AmountUtils.getBanlanceString(totalMoney); totalMoney is
		// passed through as given to the constructor.
		moneyText.setText("￥" + AmountUtils.getBanlanceString(totalMoney));
	}
	
	@Override
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.iv_password_input_close:
			// The keyboard is hidden before dismiss because hideSoftInputFromWindow needs
			// passwordInput's window token, which the view holds only while its window is
			// attached.
			setIsShowKeyboard(false);
			dismiss();
			passwordInput.initTextLength();
			break;
		case R.id.piv_password_input:
			setIsShowKeyboard(true);
			break;
		case R.id.tv_password_input_forget:
		case R.id.tv_password_input_forget_left:
			setIsShowKeyboard(false);
			dismiss();
			// Starts the security-question screen and then finishes the host, so context must be
			// an Activity.
			AboutPaymentSecurityQuestionActivity.goToAboutPaymentSecurityQuestionActivity(view.getContext(), false, "");
			((Activity)context).finish();
			break;
		case R.id.tv_password_input_forget_right:
			showNormalState();
			break;
		}
	}

	/**
	 * true shows the keyboard for the password field. false hides it.
	 */
	public void setIsShowKeyboard(boolean isShow){
		if(isShow){
			// Focus comes first because showSoftInput works on the view that has focus.
			// SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
			passwordInput.setFocusable(true);    
			passwordInput.requestFocus();
			InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(passwordInput, InputMethodManager.SHOW_FORCED);
		} else {
			InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
		}
	}
	
	TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Runs on every change. When the text reaches exactly 6 chars, for example on the
			// sixth digit of 123456, the keyboard is hidden, the dialog is closed and
			// callback.process receives "123456". setCallback must have been called before this
			// point.
			if(s.length() == 6) {
				setIsShowKeyboard(false);
				dismiss();
				callback.process(s.toString());
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	public void setCallback(TiCallback<String> callback){
		this.callback = callback;


        // Deferred 200 ms on the handler. The dialog must be shown by then, because
        // setIsShowKeyboard uses passwordInput, which initViews assigns in onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setIsShowKeyboard(true);
            }
        }, 200);
	}
}
