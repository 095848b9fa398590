/*
 * Shows one event's ticket: title, time range, location, sponsor nickname, the logged-in user as
 * registrant, and a QR image of the ticket link. The event arrives through the static field event,
 * which the caller sets before starting this screen; onCreate takes it and clears the field. A
 * recreated screen gets the event back through onRetainCustomNonConfigurationInstance instead. The
 * link comes from TiH5UrlUtil using the content id, sponsor id and current user id.
 */
package net.alvolia.meetyou.ui.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.im.model.LoginInfo;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.utils.CreateCaptureUtil;
import net.alvolia.meetyou.utils.DateFormatter;
import net.alvolia.meetyou.utils.TiH5UrlUtil;

public class MyEventTicketActivity extends SwipeBackActivity{
	
	private TiSocialContent _eventContent;
	private TextView titleView;
	private TextView timeView;
	private TextView locationView;
	private TextView sponsorView;
	private TextView registrantView;
	private ImageView ticketImage;
	private String url;
	
	
	public static TiSocialContent event;//要显示门票的活动，在 onCreate 中取出后置空
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The field is already empty when the screen is recreated (after a rotation, say), so a
		// recreated screen takes the event from the one it replaces.
		_eventContent=savedInstanceState==null?event:(TiSocialContent)getLastCustomNonConfigurationInstance();
		// Clearing it means a later launch must set event again, or the screen would have no event
		// to show.
		event=null;
		setContentView(R.layout.activity_my_event_ticket);
		titleView=(TextView)findViewById(R.id.act_myeventticket_title);
		timeView=(TextView)findViewById(R.id.act_myeventticket_time);
		locationView=(TextView)findViewById(R.id.act_myeventticket_location);
		sponsorView=(TextView)findViewById(R.id.act_myeventticket_sponsor);			
		registrantView=(TextView)findViewById(R.id.act_myeventticket_rigist);
		ticketImage=(ImageView)findViewById(R.id.act_myeventticket_ticket);
		
		titleView.setText(_eventContent.event.subject);
		timeView.setText("时间: "+DateFormatter.getTimestamp(_eventContent.event.startDate)
				+" - "+DateFormatter.getTimestamp(_eventContent.event.endDate));
		locationView.setText("地点: "+_eventContent.event.location);
		// The sponsor's nickname is looked up in TiUserInfoMap by the content's fromId converted
		// to a Long.
		sponsorView.setText("主办方: "+TiUserInfoMap.get(Long.valueOf(_eventContent.getFromId())).getNickName());
		registrantView.setText("报名方: "+LoginInfo.getInstance().userInfo.getNickName());
		url=TiH5UrlUtil.getEventTicketUrl(_eventContent.contentId,_eventContent.getFromId(),LoginInfo.getInstance().userId);
		// The QR image is drawn at 200 by 200 pixels from the same link stored in url.
		Bitmap bitmap =CreateCaptureUtil.createQRImage(url, 200, 200);
		ticketImage.setImageBitmap(bitmap);
		
		
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Handed back to the next instance after a configuration change, where onCreate reads it
		// when savedInstanceState is not null.
		return _eventContent;
	}
	public static void EventCheckIn(String url){
		
	}

}
