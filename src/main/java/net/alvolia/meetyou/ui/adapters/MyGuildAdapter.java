/*
 * Lists the user's guilds, each with its name and either an expiry date or a notice that the fees
 * have expired. setArrayList copies the given entries into an internal list and does not notify,
 * so the caller must call notifyDataSetChanged afterwards. The first row gets "(主商会)" added to its
 * name.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilerix.ticommon.tiutil.TiDateFormatter;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.utils.ComparedDateUtil;

public class MyGuildAdapter extends BaseAdapter {

    private ArrayList<TiGuildInfo> guilds = new ArrayList<>();
    LayoutInflater inflater;


	public MyGuildAdapter(Context context) {
        inflater = LayoutInflater.from(context);
	}

    /**
     * Clears and refills instead of swapping the reference, so the caller's list is not shared. A
     * null argument leaves the list empty.
     */
    public void setArrayList(ArrayList<TiGuildInfo> guildInfos) {
        if (guilds.size() > 0) {
            guilds.clear();
        }
        if (guildInfos != null) {
            guilds.addAll(guildInfos);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public TiGuildInfo getItem(int position) {
        return guilds.get(position);
    }

    @Override
    public int getCount() {
        return guilds == null ? 0 : guilds.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null){
            convertView = inflater.inflate(R.layout.inflate_myguild,null);
        }
        TiGuildInfo tiGuildInfo = getItem(position);
        String guildName = tiGuildInfo.guildName;
        long expireDateTime = tiGuildInfo.expireDate;
        // A true result shows the expiry date; false shows the fee-overdue notice.
        Boolean result = ComparedDateUtil.isExpiredDate(expireDateTime);


        TextView tv_myguild_title = (TextView) convertView.findViewById(R.id.tv_myguild_title);
        TextView tv_myguild_date_content = (TextView) convertView.findViewById(R.id.tv_myguild_date_content);

        // Position 0 always gets the suffix, so the caller's list order decides which guild
        // carries it.
        if(position == 0){
            tv_myguild_title.setText(guildName+"(主商会)");
        }else{
            tv_myguild_title.setText(guildName);
        }

        if (result == true){
            // Formats year, month and day with Chinese unit characters and no zero padding for
            // month or day.
            String strDate = TiDateFormatter.format(expireDateTime,"yyyy年M月d日");

            tv_myguild_date_content.setText(strDate);
            // Both branches set text, size and color each time, so a reused row never keeps the
            // other branch's style.
            tv_myguild_date_content.setTextSize(TypedValue.COMPLEX_UNIT_SP,12f);
            tv_myguild_date_content.setTextColor(convertView.getResources().getColor(R.color.text2_color));
        }else{
            String str = "会费已过期,请及时缴费";
            tv_myguild_date_content.setText(str);
            tv_myguild_date_content.setTextSize(TypedValue.COMPLEX_UNIT_SP,13f);
            tv_myguild_date_content.setTextColor(convertView.getResources().getColor(R.color.red_toolbar));
        }

        return convertView;
    }

}
