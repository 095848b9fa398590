/*
 * Menu screen with four event entries, all handled by this activity's onClick, which routes them
 * by view id. Two entries open MySocialContentActivity with a socialType and a title extra, 6 for
 * events the user started and 7 for events the user joined. The other two open the barcode scanner
 * MipcaActivityCapture and ShowTicketActivity.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.alvolia.meetyou.R;

/**
 * @category <p>
 *           我的活动页面。</p> 
 */
public class MyEventActivity extends SwipeBackActivity implements View.OnClickListener
{  
	/**我发起的活动*/
	private TextView myActivityView;
	/**我参与的活动*/
	private TextView joinActivityView;
	/**扫描验票		*/
	private TextView scanTicketView;
	/**ticket查看本地列表*/
	private TextView showTicketView;
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_event);
				
		initFindView();
		initListener();
		loadData();
	}
	
    
	private void initFindView()
	{
		myActivityView=(TextView)findViewById(R.id.tv_event_myactivity);
		joinActivityView=(TextView)findViewById(R.id.tv_event_joinactivity);
		scanTicketView=(TextView)findViewById(R.id.tv_event_scan_ticket);
		showTicketView=(TextView) findViewById(R.id.tv_event_show_ticket);
		
	}
	
	
	private void initListener()
	{
		// Each entry uses this activity as its listener, so every tap is routed through onClick
		// below.
		myActivityView.setOnClickListener(this);
		joinActivityView.setOnClickListener(this);
		scanTicketView.setOnClickListener(this);
		showTicketView.setOnClickListener(this);
	}


	/** 暂无数据加载 */
	private void loadData()
	{
		
	}
	

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{		
		case R.id.tv_event_myactivity:
			Intent intent1=new Intent(v.getContext(), MySocialContentActivity.class);
			intent1.putExtra("socialType", 6); // 我发起的活动
			intent1.putExtra("title", "我发起的活动");// 标题
			v.getContext().startActivity(intent1);
			break;
		case R.id.tv_event_scan_ticket:					
			Intent intent=new Intent(this, MipcaActivityCapture.class);
			startActivity(intent);
			break;	
		case R.id.tv_event_joinactivity:
			Intent intent3=new Intent(v.getContext(), MySocialContentActivity.class);
			intent3.putExtra("socialType", 7); // 我参与的活动
			intent3.putExtra("title", "我参与的活动");// 标题		
			v.getContext().startActivity(intent3);
			break;
		case R.id.tv_event_show_ticket:
			Intent intent2=new Intent(this, ShowTicketActivity.class);
			startActivity(intent2);
			break;		
		// Any other view id is ignored.
		default:
			break;
		}
	}

	
	
	
}
