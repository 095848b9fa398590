/*
 * Lists the companies on the user's card, one row each with the fixed label "单位: ", the company
 * name and the company title. It reads TiGuildInfo entries, using their companyName and
 * companyTitle fields. The data list is swapped in whole by the setter and read by getCount,
 * getItem and getView.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiGuildInfo;

public class MyCardCompanyAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    public MyCardCompanyAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        companies = new ArrayList<>();
    }

    /**
     * Starts empty but can be set to null, which getCount handles by reporting 0.
     */
    ArrayList<TiGuildInfo> companies;

    /**
     * Replaces the list reference without notifying observers, so the view refreshes only after
     * notifyDataSetChanged or a new layout pass.
     */
    public void setDatatoCompanyAdapter(ArrayList<TiGuildInfo> companies) {

        this.companies = companies;
    }

    @Override
    public int getCount() {
        return companies == null ? 0 : companies.size();
    }

    @Override
    public TiGuildInfo getItem(int position) {
        return companies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflated without a parent. A recycled view is filled again below rather than
            // inflated.
            convertView = inflater.inflate(R.layout.inflate_my_information, null);
        }
        final TiGuildInfo companyInfo = getItem(position);

        String enterprince = companyInfo.companyName;
        String title = companyInfo.companyTitle;

        // The company name goes into the view with id tv_mycard_name_content, and the fixed label
        // goes into tv_mycard_name.
        TextView tv_mycard_enterprise_content = (TextView) convertView.findViewById(R.id.tv_mycard_name_content);
        TextView tv_mycard_title_content = (TextView) convertView.findViewById(R.id.tv_mycard_title_content);


        TextView tv_mycard_name = (TextView) convertView.findViewById(R.id.tv_mycard_name);

        tv_mycard_name.setText("单位: ");
        tv_mycard_enterprise_content.setText(enterprince);
        tv_mycard_title_content.setText(title);

        return convertView;
    }
}
