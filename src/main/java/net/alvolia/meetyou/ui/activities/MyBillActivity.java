/*
 * Shows the bill screen from activity_my_bill and attaches a click listener to the
 * recharge-and-withdrawal row, whose onClick has an empty body.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import net.alvolia.meetyou.R;

public class MyBillActivity extends SwipeBackActivity
{

	/** 充值与提现				*/
	private RelativeLayout rechargeLayout;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_bill);
		initFindView();

	}


	private void initFindView()
	{

		rechargeLayout = (RelativeLayout) findViewById(R.id.act_mybill_rechargeandwithdrawals_rl);
		rechargeLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
			}
		});
	}
}
