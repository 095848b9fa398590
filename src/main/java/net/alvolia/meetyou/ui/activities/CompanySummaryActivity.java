/*
 * Shows one company: its name from the TiUserCompany passed in the intent, then a description
 * fetched asynchronously by id that fills the summary text and a thumbnail grid.
 * goToCompanySummaryActivity serializes the company to bytes, and onCreate converts it back and
 * closes if that yields null. Tapping a thumbnail opens ImagePagerActivity at that picture.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiCompanyDescription;
import net.alvolia.meetyou.models.TiUserCompany;
import net.alvolia.meetyou.ui.controls.MyGridView;
import net.alvolia.meetyou.ui.controls.MyImageView;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.utils.Consts;

public class CompanySummaryActivity extends SwipeBackActivity{
    private TextView titleView;
    private MyGridView picturesGrid;
    private TiToolbar toolbar;
    private PictureAdapter pictureAdapter;
    private TiUserCompany userCompany;
    private TiCompanyDescription companyDescription;
    private Handler handler;
    private TextView summaryView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_summary);
        // The key must match the one written in goToCompanySummaryActivity.
        userCompany = TiObjectConverter.getObject(TiUserCompany.class, getIntent().getByteArrayExtra("USERCOMPANY"));
        handler = new Handler();
        // A missing or unconvertible extra closes the screen before any view is looked up.
        if (userCompany == null) {
            finish();
            return;
        }
        initFindView();
        initListener();
        showCompany();
    }

    private void initFindView() {
        toolbar = (TiToolbar) findViewById(R.id.act_companysummary_toolbar);
        titleView = (TextView) findViewById(R.id.act_companysummary_title);
        summaryView = (TextView) findViewById(R.id.act_companysummary_summary_tv);
        picturesGrid = (MyGridView) findViewById(R.id.act_companysummary_picture_gridview);
    }

    private void initListener() {

    }

    private void showCompany() {
        titleView.setText(userCompany.companyName);
        // The adapter starts with no URLs, so the grid is empty until the description arrives.
        pictureAdapter = new PictureAdapter();
        picturesGrid.setAdapter(pictureAdapter);

        loadDescription(userCompany.descriptionId);
    }

    /**
     * Sends a service request whose event header and extra header carry the values shown, the
     * latter holding descId. The reply is handled in the broadcast event below.
     */
    private void loadDescription(long descId) {
        TiRequest req = new TiRequest(TiRequestMethod.Service);
        req.addHeader(TiHeaderType.Event, 161);
        req.addHeader((byte) 9, descId);

        TiBroadcast trans =  TiBroadcast.create(req);
        trans.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                // Only replies carrying a Description header are used. Other replies and timeOut
                // leave the screen showing just the name.
                if (rsp.getHeader(TiHeaderType.Description) != null) {
                    companyDescription = TiObjectConverter.getObject(TiCompanyDescription.class, rsp.getHeader(TiHeaderType.Description).getValue());
                    // Conversion runs on the callback thread, and the view updates are posted to
                    // the main thread through the handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A header that does not convert leaves the views unchanged.
                            if (companyDescription == null) {
                                return;
                            }
                            summaryView.setText(companyDescription.description);
                            summaryView.invalidate();
                            pictureAdapter.setDatatoAdapter(companyDescription.picUrls);
                            pictureAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void timeOut(TiBroadcast trans) {

            }
        });
        trans.sendRequest();
    }

    /**
     * Serializes the company under the key onCreate reads and starts the screen without expecting
     * a result.
     */
    public static void goToCompanySummaryActivity(Context context,TiUserCompany userCompany) {
        Intent i = new Intent(context, CompanySummaryActivity.class);
        i.putExtra("USERCOMPANY",TiObjectConverter.getBytes(userCompany));
        context.startActivity(i);
    }

    /**
     * Holds the list reference from setDatatoAdapter. A null list gives zero cells.
     */
    class PictureAdapter extends BaseAdapter{
        private ArrayList<String> picUrls;
        public void setDatatoAdapter(ArrayList<String> picUrls) {
            this.picUrls = picUrls;
        }
        @Override
        public int getCount() {
            return  picUrls == null ? 0 : picUrls.size();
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
            if (convertView == null) {
                convertView = new MyImageView(parent.getContext());
            }
            if (position == 0) {
                ImageLoader.getInstance().cancelDisplayTask((MyImageView) convertView);
            }
            // Each cell loads a thumbnail whose URL is the thumbnail prefix plus the stored
            // picture name.
            ImageLoader.getInstance().displayImage(Consts.PREFIX_IMAGES_THUMB_URL + picUrls.get(position), (MyImageView) convertView, Consts.THUMB_IMGOPTION);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the whole list and the tapped index so the pager opens at that
                    // picture.
                    Intent i = new Intent(CompanySummaryActivity.this, ImagePagerActivity.class);
                    i.putExtra("_url_list", picUrls);
                    i.putExtra("position", position);
                    startActivity(i);
                }
            });
            return convertView;
        }
    }
}
