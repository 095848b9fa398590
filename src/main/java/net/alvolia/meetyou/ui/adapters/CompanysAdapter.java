/*
 * Lists the user's companies with name and title; tapping a row opens AddBusinessCardActivity,
 * passing that company object and its list position.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserCompany;
import net.alvolia.meetyou.ui.activities.AddBusinessCardActivity;

public class CompanysAdapter extends BaseAdapter {
    private Context context;
    /**
     * Package-private, and replaced as a whole by setDatatocompanysAdapter.
     */
    ArrayList<TiUserCompany> companys;
    private LayoutInflater inflater;

    public CompanysAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        companys = new ArrayList<TiUserCompany>();
    }


    public void setDatatocompanysAdapter(ArrayList<TiUserCompany> companyInfos) {
        // Keeps the caller's list by reference rather than copying it; null is allowed and gives a
        // count of 0. No change notification is sent here.
        companys = companyInfos;
    }

    @Override
    public int getCount() {
        return companys == null ? 0 : companys.size();
    }

    @Override
    public TiUserCompany getItem(int position) {
        return companys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.inflate_companys, null);
        }
        final TiUserCompany tiCompanyInfo = getItem(position);
        String companyName = tiCompanyInfo.companyName;
        String companyTitle = tiCompanyInfo.companyTitle;
        TextView tv_companys_name = (TextView) convertView.findViewById(R.id.tv_companys_name);
        TextView tv_companys_title_content = (TextView) convertView.findViewById(R.id.tv_companys_title_content);
        ImageView view = (ImageView) convertView.findViewById(R.id.iv_companys_right);
        RelativeLayout rl_companys = (RelativeLayout) convertView.findViewById(R.id.rl_companys);

        tv_companys_name.setText(companyName);
        tv_companys_title_content.setText(companyTitle);
        // Set on every bind because rows are recycled; the listener captures this row's company
        // and position, so a reused view never opens an earlier item.
        rl_companys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the activity from the adapter's stored context, not the context of the
                // clicked view.
                AddBusinessCardActivity.goToAddBusinessCardActivity(CompanysAdapter.this.context, tiCompanyInfo, position);

            }
        });
        return convertView;
    }

}
