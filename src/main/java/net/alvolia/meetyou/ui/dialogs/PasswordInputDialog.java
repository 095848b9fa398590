/*
 * Runs a modal payment-password dialog that shows the amount due, collects a six-character
 * password and submits it with an order string through BonusProcessor. The constructor stores the
 * amount, order string and starting flag and sizes the dimmed window. onCreate binds the views and
 * opens either the locked layout or the input layout. When the input reaches six characters the
 * text watcher sends the payment: success hides the keyboard and dismisses, while failure fetches
 * the error count and switches to the error or locked layout. Network results are posted through a
 * Handler made in onCreate, so every view change runs on the thread that built the dialog.
 */
package net.alvolia.meetyou.ui.dialogs;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.text.DecimalFormat;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.ui.activities.AboutPaymentPasswordActivity;
import net.alvolia.meetyou.ui.controls.PasswordInputView;

public class PasswordInputDialog extends AlertDialog implements
		View.OnClickListener {

	private Context context;
	private PasswordInputView passwordInput;
	private Handler handler;
	private boolean errorState;
	private TextView tipText;
	private TextView forgetText;
	private LinearLayout centerLayout;
	private LinearLayout bottomLayout;
	private TextView forgetLeftText;
	private TextView forgetRightText;
	private ImageView closeButton;
	private TextView titleText;
	private TextView moneyText;

	private double totalMoney;
	private String orderString;

	/**
	 * Passing isErrorState as true opens straight into the locked layout. Back and outside touches
	 * are disabled, so within this class the dialog closes only through the close button, the two
	 * forget links or a successful payment.
	 */
	public PasswordInputDialog(Context context, double totalMoney,
			String orderString, boolean isErrorState) {
		super(context, R.style.TiDialogGlobal);

		this.context = context;
		this.totalMoney = totalMoney;
		this.orderString = orderString;
		errorState = isErrorState;

		setCanceledOnTouchOutside(false);
		setCancelable(false);

		WindowManager.LayoutParams p = new WindowManager.LayoutParams();

		float density = context.getResources().getDisplayMetrics().density;

		// The width is 250 density-independent pixels turned into pixels; for example, a density
		// of 2.0 gives 500 px.
		p.width = (int) (250 * density);
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.dimAmount = 0.6f;

		getWindow().setAttributes(p);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_password_input);

		initFindView();
		initDialogState();
	}

	private void initFindView() {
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

	private void initDialogState() {
		// The Handler must exist before the text watcher is attached below, because every callback
		// posts to it; it binds to the thread that runs onCreate.
		handler = new Handler();

		if (errorState)
			showLockedState();
		else
			showInputState();

		// All four clickable views share this dialog's onClick, which tells them apart by view id.
		forgetText.setOnClickListener(this);
		forgetLeftText.setOnClickListener(this);
		forgetRightText.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		// 添加输入框的监听事件
		passwordInput.addTextChangedListener(textWatcher);
	}

	/**
	 * The remaining tries shown are 5 - errorCount; for example, 3 errors shows 2. The right link
	 * is re-enabled in the normal colour so the user can go back to the input layout, while the
	 * close button stays hidden.
	 */
	private void showErrorState(int errorCount) {
		closeButton.setVisibility(View.GONE);
		centerLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.VISIBLE);
		titleText.setText("密码错误");
		tipText.setText("支付密码输入错误，还可以重试" + (5 - errorCount) + "次");
		forgetRightText.setEnabled(true);
		forgetRightText.setTextColor(ContextCompat.getColor(context,
				R.color.text_color));
	}

	/**
	 * The title is hidden as well, and the right link is disabled and greyed, so it cannot lead
	 * back to input; only the forget links lead out of this layout.
	 */
	private void showLockedState() {
		closeButton.setVisibility(View.GONE);
		titleText.setVisibility(View.GONE);
		centerLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.VISIBLE);
		tipText.setText("您已经连续输入错误5次，请在10分钟以后重试或点击忘记密码找回");
		forgetRightText.setEnabled(false);
		forgetRightText.setTextColor(ContextCompat.getColor(context,
				R.color.text2_color));
	}

	/**
	 * Resets the password box, restores the close button and input area, and re-renders the
	 * amount; it is reached from onCreate and from the right link on the error layout.
	 */
	private void showInputState() {

		// 将输入框的长度清空为0
		passwordInput.initTextLength();
		passwordInput = (PasswordInputView) findViewById(R.id.piv_password_input);
		closeButton.setVisibility(View.VISIBLE);
		centerLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.GONE);
		titleText.setText("请输入支付密码");
		tipText.setText("使用余额支付");

		DecimalFormat decimalFormat = new DecimalFormat(
				context.getString(R.string.money_format));
		// The amount is formatted with the pattern stored in R.string.money_format and prefixed
		// with the yuan sign.
		moneyText.setText("￥" + decimalFormat.format(totalMoney));
	}

	/**
	 * Builds the request parameters: the entered text as Password, a fixed OrderType of "1", and
	 * the order string from the constructor.
	 */
	private HashMap<String, String> buildPayParams() {
		HashMap<String, String> map = new HashMap<>();
		map.put("Password", passwordInput.getText().toString());
		map.put("OrderType", "1");
		map.put("OrderString", orderString);

		return map;
	}

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// onTextChanged runs on every edit, so a send happens each time the length becomes
			// exactly six, including after a deletion and retyping of the sixth character.
			if (s.length() == 6) {
				BonusProcessor.sendPayByPassword(buildPayParams(),
						new TiCallback<Boolean>() {
							@Override
							public void process(final Boolean aBoolean) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// The keyboard is hidden with the dialog window's token,
										// so this happens before dismiss.
										if (aBoolean) {
											setIsShowKeyboard(false);
											dismiss();
										} else {
											// On failure a second request fetches the current
											// error count, and its result is posted back to the
											// handler again.
											BonusProcessor
													.getPassWordErrorCounts(new TiCallback() {
														@Override
														public void process(
																Object o) {
															handleErrorCounts((TiMessage) o);
														}

														public void handleErrorCounts(
																final TiMessage tiMessage) {
															handler.post(new Runnable() {
																@Override
																public void run() {
																	if (tiMessage != null) {
																		// Header 0x01 is read as the error count. Header
																		// 0x02 is divided by 1000 and then by 60 with
																		// integer truncation; for example, 90000 gives 1 and
																		// 59999 gives 0.
																		int errorCount = tiMessage
																				.getHeader(
																						(byte) 0x01)
																				.getInt();
																		int time = (int) tiMessage
																				.getHeader(
																						(byte) 0x02)
																				.getLong()
																				/ 1000 / 60;
																		// Five or more errors with time above zero show the
																		// locked layout. With time at zero the call
																		// showErrorState(1) shows 4 retries. Below five
																		// errors the remaining count is shown. A null reply
																		// leaves the dialog as it is, with the six
																		// characters still entered.
																		if (errorCount >= 5) {
																			if (time > 0)
																				showLockedState();
																			else
																				showErrorState(1);
																		} else {
																			showErrorState(errorCount);
																		}
																	}
																}
															});
														}
													});
										}
									}
								});
							}
						});
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * The close button hides the keyboard, dismisses and clears the input. Both forget links open
	 * the change-password screen. The right link returns to the input layout and then falls into
	 * default, which only breaks.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_password_input_close:
			setIsShowKeyboard(false);
			dismiss();
			passwordInput.initTextLength();
			break;
		case R.id.tv_password_input_forget:
		case R.id.tv_password_input_forget_left:
			setIsShowKeyboard(false);
			dismiss();
			AboutPaymentPasswordActivity.goToAboutPaymentPasswordActivity(
					context, AboutPaymentPasswordActivity.CHANGE_PASSWORD_STATE, null);
			break;
		case R.id.tv_password_input_forget_right:
			showInputState();
		default:
			break;
		}
	}

	/**
	 * 显示或者隐藏键盘
	 * 
	 * @param isShow
	 */
	public void setIsShowKeyboard(boolean isShow) {
		if (isShow) {
			InputMethodManager inputManager = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Showing targets the password view with SHOW_FORCED, while hiding uses the window
			// token of the dialog's decor view.
			inputManager.showSoftInput(passwordInput,
					InputMethodManager.SHOW_FORCED);
		} else {
			InputMethodManager inputManager = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}
	}
}
