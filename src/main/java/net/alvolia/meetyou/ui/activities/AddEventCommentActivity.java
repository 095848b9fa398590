/*
 * Shows the participants of one event so the user can rate them, for the content id passed in the
 * CONTENTID extra. onCreate asks SocialWorker.getEventStatus to fill eventUsers and report a
 * status. Only a status of 4 leads to initView, posted to the main thread, which builds the list
 * adapter and the toolbar action. The toolbar button opens a popup with a single action that calls
 * the adapter's allFiveEvaluation.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiSocialContentEventUser;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.adapters.AddEventCommentAdapter;
import net.alvolia.meetyou.ui.controls.TiToolbar;

public class AddEventCommentActivity extends SwipeBackActivity {
    /**
     * The same key is used by the launcher and by onCreate.
     */
    public static final String CONTENTID = "CONTENTID";
    private AddEventCommentAdapter commentAdapter;
    private Handler handler;
    private long contentId;
    /**
     * This same list is filled by getEventStatus and then handed to the adapter.
     */
    private ArrayList<TiSocialContentEventUser> eventUsers;
    private PopupWindow popupWindow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addeventcomment);
        handler = new Handler();
        // Without an id nothing is requested and initView never runs, so the screen stays as the
        // bare layout.
        contentId = getIntent().getLongExtra(CONTENTID, -1);
        if (contentId != -1) {
            eventUsers = new ArrayList<>();
            SocialWorker.getEventStatus(contentId, eventUsers, new TiCallback() {
                @Override
                public void process(Object o) {
                    onEventStatusChanged((Integer) o);
                }

                public void onEventStatusChanged(Integer status) {
                    // A null status, or any status other than 4, leaves the screen without list or
                    // toolbar action.
                    if (status != null)
                        if (status == 4)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    initView();
                                }
                            });
                }
            });
        }
    }

    private void initView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.act_addeventcomment_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        commentAdapter = new AddEventCommentAdapter(contentId, eventUsers);
        recyclerView.setAdapter(commentAdapter);

        TiToolbar toolbar = (TiToolbar) findViewById(R.id.act_addeventcomment_toolbar);
        toolbar.addRightView(TiToolbar.NORMALRIGHTIMG);
        toolbar.setRightEnabled(true);
        toolbar.setToolbarRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });
    }

    private void showPopupMenu(View view) {
        // Each tap builds a fresh popup and replaces the field.
        popupWindow = null;
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_popupwindow_contact_information, null);
        TextView tv_add_delete = (TextView) contentView.findViewById(R.id.tv_add_delete);
        TextView tv_shielding_ornot = (TextView) contentView.findViewById(R.id.tv_shielding_ornot);
        // The shared popup layout has a second entry, which is hidden here so only one action
        // remains.
        tv_shielding_ornot.setVisibility(View.GONE);
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable together with outside touch lets a tap outside the popup close it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(view, 0, 0);
        tv_add_delete.setText("对未评价的人全部好评");
        tv_add_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commentAdapter is set, because initView creates it before attaching this toolbar
                // listener.
                commentAdapter.allFiveEvaluation();
                popupWindow.dismiss();
            }
        });
    }

    public static void goToAddEventCommentActivity(Context context, long contentId) {
        Intent i = new Intent(context, AddEventCommentActivity.class);
        i.putExtra(CONTENTID, contentId);
        // Starts the activity without expecting a result.
        context.startActivity(i);
    }
}
