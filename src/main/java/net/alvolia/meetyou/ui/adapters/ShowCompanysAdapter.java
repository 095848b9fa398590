/*
 * Lists a user's companies with name and title, in rows built from the guild list layout. The
 * picture icon appears only for companies with a non-zero descriptionId, and tapping it opens that
 * company's summary.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserCompany;
import net.alvolia.meetyou.ui.activities.CompanySummaryActivity;

//公司资料适配器
public class ShowCompanysAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	ArrayList<TiUserCompany> companies;
	public ShowCompanysAdapter(Context context) {
		super();
		this.context = context;
		inflater=LayoutInflater.from(context);
		companies = new ArrayList<TiUserCompany>();
	}
	/**
	 * Keeps the caller's list as is and does not refresh; a null list makes the count zero.
	 */
	public void setDatatocompanysAdapter(ArrayList<TiUserCompany> companyInfos){
		companies=companyInfos;
	}
	@Override
	public int getCount() {
		return companies==null?0:companies.size();
	}

	@Override
	public TiUserCompany getItem(int position) {
		return companies.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=inflater.inflate(R.layout.inflate_newguilds, null);
		}
		TiUserCompany tiCompanyInfo = getItem(position);
		String companyName=tiCompanyInfo.companyName;
		String companyTitle=tiCompanyInfo.companyTitle;
		
		TextView tvCompanysName=(TextView)convertView.findViewById(R.id.tv_guilds_name);
		ImageView ivCompanysOPic=(ImageView)convertView.findViewById(R.id.iv_guilds_guild_pic);
		TextView tvCompanysTitle_content=(TextView)convertView.findViewById(R.id.tv_guilds_title_content);
		// Visibility is set both ways because rows are reused, and a reused row could otherwise
		// keep a hidden icon.
		if (tiCompanyInfo.descriptionId==0) {
			ivCompanysOPic.setVisibility(View.GONE);
		}else {
			ivCompanysOPic.setVisibility(View.VISIBLE);
		}
		tvCompanysName.setText(companyName);
		tvCompanysTitle_content.setText(companyTitle);
		// A new listener per bind ties the icon to the current position. The company is read from
		// the list when tapped, so it follows any list set since.
		ivCompanysOPic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CompanySummaryActivity.goToCompanySummaryActivity(context, companies.get(position));
			}
		});
		return convertView;
	}

}
