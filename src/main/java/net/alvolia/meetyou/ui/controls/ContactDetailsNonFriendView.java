/*
 * Shows the contact details of a user who is not yet a friend: phone, guilds, companies and
 * resource tags, plus a button to send a friend request. The constructor inflates the layout and
 * caches the views, and setData(TiUserInfo) fills them, then calls init() to attach the phone and
 * add-button handlers. All handlers read the shared userInfo field, so setData must run first. A
 * tapped resource tag fetches its detail from ServiceProcessor and shows it in a popup on
 * ContactDetailActivity. The add button starts CommonEditTextActivity for a result that comes back
 * to the host Activity.
 */
package net.alvolia.meetyou.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.im.model.TiLabelInfo;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiObjResource;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.ui.activities.CommonEditTextActivity;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.adapters.GuildsAdapter;
import net.alvolia.meetyou.ui.adapters.PersonalsetAdapter;
import net.alvolia.meetyou.ui.adapters.ShowCompanysAdapter;

public class ContactDetailsNonFriendView extends RelativeLayout {
    private TiUserInfo userInfo;
    private GuildsAdapter guildsAdapter;
    /**
     * Labels behind the tag layout. The tag click handler indexes this list by position, so it has
     * to match personalsetAdapter's items.
     */
    private ArrayList<TiLabelInfo> resourceLabels = new ArrayList<>();
    private ShowCompanysAdapter companysAdapter;
    private MyListView guildsList;
    private MyListView companysList;
    private RelativeLayout guildsEmptyView;
    private RelativeLayout companysRow;
    private RelativeLayout guildsRow;
    private Button addButton;
    private TextView phoneText;
    private RelativeLayout phoneRow;
    private ImageView avatarIcon;
    private FlowTagLayout tagLayout;
    private PersonalsetAdapter personalsetAdapter;
    /**
     * Bound to the constructing thread's looper, and used to bring resource results back to that
     * thread before touching views.
     */
    private Handler handler;
    private View guildsDivider;
    private View topDivider;
    private View bottomDivider;
    private TextView phoneLabel;

    public ContactDetailsNonFriendView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true makes the layout this view's children, so the lookups
        // below search it.
        LayoutInflater.from(context).inflate(R.layout.inflate_non_friend_contact_details, this, true);
        guildsAdapter = new GuildsAdapter(getContext());
        companysAdapter = new ShowCompanysAdapter(getContext());
        guildsList = (MyListView) findViewById(R.id.lv_contact_details_nonfriend_guilds);
        guildsList.setAdapter(guildsAdapter);
        companysList = (MyListView) findViewById(R.id.lv_contact_details_nonfriend_companys);
        companysList.setAdapter(companysAdapter);
        guildsEmptyView = (RelativeLayout) findViewById(R.id.rl_guilds_empty_view);
        companysRow = (RelativeLayout) findViewById(R.id.rl_contact_details_nonfriend_company);
        guildsRow = (RelativeLayout) findViewById(R.id.rl_contact_details_nonfriend_guilds);
        // While guildsAdapter is empty, this row is shown in place of the list.
        guildsList.setEmptyView(guildsEmptyView);

        addButton = (Button) findViewById(R.id.btn_context_details_add);
        phoneText = (TextView) findViewById(R.id.tv_contact_detail_phone_content);
        phoneRow = (RelativeLayout) findViewById(R.id.rl_contact_detail_phone);
        avatarIcon = (ImageView) findViewById(R.id.iv_contact_detail_pic);
        tagLayout = (FlowTagLayout) findViewById(R.id.flowTagLayout);
        tagLayout.setRightToLeft(true);
        // This adapter is attached to tagLayout only in setData.
        personalsetAdapter = new PersonalsetAdapter<>(getContext(), true);
        handler = new Handler();
        topDivider = findViewById(R.id.v2);
        guildsDivider = findViewById(R.id.v7);
        bottomDivider = findViewById(R.id.v9);
        phoneLabel = (TextView) findViewById(R.id.tv_contact_detail_phone);
    }


    /**
     * Fills the rows from data and keeps it in userInfo for the handlers, then calls init().
     * Calling it again overwrites the rows, except that resource labels are replaced only when the
     * new user has some.
     */
    public void setData(TiUserInfo data) {
        userInfo = data;

        // A positive mobile number shows the mobile label and dial icon. Otherwise a non-null
        // contact string shows the phone label without the icon. Otherwise the hidden placeholder
        // is shown. With mobile 0 and contact "010-1234", the second branch runs, and init() keeps
        // the row disabled.
        if (userInfo.getMobileNo() != null&&userInfo.getMobileNo()>0) {
            phoneLabel.setText("手机:");
            avatarIcon.setVisibility(View.VISIBLE);
            phoneText.setText(userInfo.getMobileNo().toString());
        } else {
            if (userInfo.contact != null) {
                phoneLabel.setText("电话:");
                avatarIcon.setVisibility(View.GONE);
                phoneText.setText(userInfo.contact);
            } else {
                phoneLabel.setText("手机:");
                avatarIcon.setVisibility(View.VISIBLE);
                phoneText.setText("隐藏");
            }
        }

        // Unlike the friend view, the guild row shows whenever the list is non-empty. A missing or
        // non-positive mainGuildId only changes the ordering.
        if (userInfo.guilds != null && userInfo.guilds.size() > 0) {
            guildsRow.setVisibility(View.VISIBLE);
            if (userInfo.mainGuildId != null && userInfo.mainGuildId > 0) {
                // main guild first, then the remaining guilds
                ArrayList<TiGuildInfo> guildInfos = new ArrayList<TiGuildInfo>();
                for (TiGuildInfo tiGuildInfo : userInfo.guilds) {
                    if (tiGuildInfo.getId() == userInfo.mainGuildId.longValue()) {
                        guildInfos.add(tiGuildInfo);
                        // The first match only, so the main guild appears once. If no guild has
                        // that id, the list simply starts with the rest.
                        break;
                    }
                }

                for (TiGuildInfo tiGuildInfo : userInfo.guilds) {
                    // Adds the rest in original order, skipping every entry with the main id. Ids
                    // [4, 2, 8] with mainGuildId 2 become [2, 4, 8].
                    if (tiGuildInfo.getId() != userInfo.mainGuildId.longValue()) {
                        guildInfos.add(tiGuildInfo);
                    }
                }

                guildsAdapter.setDatatoguildsAdapter(guildInfos);
            } else {
                // Without a main guild id, the user's list is passed through as is.
                guildsAdapter.setDatatoguildsAdapter(userInfo.guilds);
            }
            guildsAdapter.notifyDataSetChanged();
            guildsDivider.setVisibility(View.VISIBLE);
        } else {
            guildsRow.setVisibility(View.GONE);
            guildsDivider.setVisibility(View.GONE);
        }

        // Attached before the labels are filled, so the layout reflects the adapter's current
        // contents.
        tagLayout.setAdapter(personalsetAdapter);

        if (userInfo.companys != null && userInfo.companys.size() > 0) {
            companysRow.setVisibility(View.VISIBLE);
            companysAdapter.setDatatocompanysAdapter(userInfo.companys);
            companysAdapter.notifyDataSetChanged();
            topDivider.setVisibility(View.VISIBLE);
        } else {
            companysRow.setVisibility(View.GONE);
            topDivider.setVisibility(View.GONE);
        }


        // Depends on both divider states set above. The bottom divider hides only when both the
        // guild and company sections are hidden.
        if(guildsDivider.getVisibility()==View.GONE&&topDivider.getVisibility()==View.GONE){
            bottomDivider.setVisibility(View.GONE);
        }else{
            bottomDivider.setVisibility(View.VISIBLE);
        }

        if(userInfo.resources!=null&&userInfo.resources.size()>0){
            resourceLabels = userInfo.resources;
            personalsetAdapter.clearAndAddAll(resourceLabels);
        }

        tagLayout.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onItemClick(FlowTagLayout parent, final View view, final int position) {
                // Asynchronous detail fetch keyed by user id and the tapped label's id. The label
                // name is read again at the same position when the result comes back.
                ServiceProcessor.getResourceDetail(userInfo.getId(), resourceLabels.get(position).labelId, new TiCallback() {
                    @Override
                    public void process(Object result) {
                        showResource((TiObjResource) result);
                    }

                    public void showResource(final TiObjResource resource) {
                        // Posting moves the popup call onto the handler's looper, whatever thread
                        // runs the callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Any host other than ContactDetailActivity drops the result.
                                if (getContext() instanceof ContactDetailActivity) {
                                    ((ContactDetailActivity) getContext()).showResourcePopuWindow(view, resource, resourceLabels.get(position).labelName);
                                }
                            }
                        });
                    }
                });
            }
        });

        init();
    }

    /**
     * Handlers read userInfo when clicked, so this runs only after setData has stored it.
     */
    public void init() {
        // Dialing needs a positive mobile number. A contact string alone leaves the row disabled,
        // and a disabled view does not deliver the clicks of listeners attached earlier.
        if (userInfo.getMobileNo() != null&&userInfo.getMobileNo()>0) {
            phoneRow.setEnabled(true);
            avatarIcon.setEnabled(true);
            avatarIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // ACTION_DIAL only fills in the dialer; the call is not placed. NEW_TASK
                    // allows starting from a non-Activity context.
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + userInfo.getMobileNo()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            });

            phoneRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Row taps reuse the icon's dial listener.
                    avatarIcon.performClick();
                }
            });
        } else {
            phoneRow.setEnabled(false);
            avatarIcon.setEnabled(false);
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initDialog();

            }
        });
    }


    /**
     * Opens the text-edit screen with a title, a default greeting and the addContact flag. The
     * result is delivered to the host Activity's onActivityResult with request code 100, so the
     * context must be an Activity.
     */
    private void initDialog() {
        Intent intent = new Intent(getContext(), CommonEditTextActivity.class);
        intent.putExtra("title", "添加联系人");
        intent.putExtra("defaultValue", "聊一聊?加个好友吧");
        intent.putExtra("addContact", true);
        ((Activity) getContext()).startActivityForResult(intent, 100);
    }
}
