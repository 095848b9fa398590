/*
 * Shows a friend's contact details and wires up their actions. The constructor inflates the layout
 * and looks up each row. setData(TiUserInfo) fills the rows from the user and ends by calling
 * init(), which attaches the phone, QR-code and card click handlers. Every click handler reads the
 * shared userInfo field when it fires, so setData must run before any row or button is clicked.
 * Guilds and companies go through their list adapters, and resource labels go through
 * PersonalsetAdapter into a FlowTagLayout. Tapping a label fetches its details from
 * ServiceProcessor and shows them in a popup on ContactDetailActivity.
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
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiObjResource;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.activities.MyInformationSquarecodeActivity;
import net.alvolia.meetyou.ui.adapters.GuildsAdapter;
import net.alvolia.meetyou.ui.adapters.PersonalsetAdapter;
import net.alvolia.meetyou.ui.adapters.ShowCompanysAdapter;
import net.alvolia.meetyou.utils.TiH5UrlUtil;

public class ContactDetailsFriendView extends RelativeLayout {
    private TiUserInfo userInfo;
    private TextView emailText;
    private RelativeLayout emailRow;
    private ImageView emailIcon;
    private TextView phoneText;
    private TextView phoneLabel;
    private RelativeLayout phoneRow;
    private ImageView phoneIcon;
    private GuildsAdapter guildsAdapter;
    private ShowCompanysAdapter companysAdapter;
    private MyListView guildsList;
    private RelativeLayout guildsRow;
    private MyListView companysList;
    private RelativeLayout companysRow;
    private RelativeLayout guildsEmptyView;
    private TextView hometownText;
    private TextView addressText;
    private TextView industryText;
    private final Button sendMsgButton;
    /**
     * Labels behind the tag layout. The tag click handler indexes this list by the tapped
     * position, so it has to hold the same items, in the same order, as personalsetAdapter.
     */
    private ArrayList<TiLabelInfo> resourceLabels = new ArrayList<TiLabelInfo>();
    private RelativeLayout codeRow;
    /**
     * Vcard URL computed in setData. init() attaches the QR-code row handler only when this is
     * non-null.
     */
    private String url;
    /**
     * Bound to the looper of the thread that constructs the view. Resource results are posted
     * through it before they touch any views.
     */
    private Handler handler;
    private FlowTagLayout tagLayout;
    private PersonalsetAdapter personalsetAdapter;
    private View companysDivider;
    private View guildsDivider;
    private View bottomDivider;
    private RelativeLayout cardRow;

    public ContactDetailsFriendView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true makes the layout this view's children, so the
        // findViewById calls below search it.
        LayoutInflater.from(context).inflate(R.layout.inflate_friend_contact_details, this, true);
        emailText = (TextView) findViewById(R.id.tv_friend_email_content);
        emailRow = (RelativeLayout) findViewById(R.id.rl_friend_email);
        emailIcon = (ImageView) findViewById(R.id.iv_friend_eamil);
        phoneText = (TextView) findViewById(R.id.tv_friend_phone_content);
        phoneLabel = (TextView) findViewById(R.id.tv_friend_phone);
        phoneRow = (RelativeLayout) findViewById(R.id.rl_friend_phone);
        phoneIcon = (ImageView) findViewById(R.id.iv_friend_phone);
        guildsAdapter = new GuildsAdapter(getContext());
        companysAdapter = new ShowCompanysAdapter(getContext());
        guildsList = (MyListView) findViewById(R.id.lv_friend_guilds);
        guildsRow = (RelativeLayout) findViewById(R.id.rl_friend_guilds);
        companysList = (MyListView) findViewById(R.id.lv_friend_companys);
        companysRow = (RelativeLayout) findViewById(R.id.rl_friend_companys);
        guildsList.setAdapter(guildsAdapter);
        companysList.setAdapter(companysAdapter);
        guildsEmptyView = (RelativeLayout) findViewById(R.id.rl_guilds_empty_view);
        // While guildsAdapter is empty, the list shows this row instead of list items.
        guildsList.setEmptyView(guildsEmptyView);
        hometownText = (TextView) findViewById(R.id.tv_friend_hometown_content);
        addressText = (TextView) findViewById(R.id.tv_friend_address_content);
        industryText = (TextView) findViewById(R.id.tv_friend_industry_content);
        sendMsgButton = (Button) findViewById(R.id.btn_friend_send_msg);
        codeRow = (RelativeLayout) findViewById(R.id.rl_friend_code);
        handler = new Handler();
        sendMsgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads userInfo at click time, so it depends on setData having run. It then
                // finishes the hosting screen, which requires the constructor's context to be an
                // Activity.
                ChatActivity.startChat(v.getContext(),userInfo.userId);
                ((Activity) context).finish();
            }
        });
        tagLayout = (FlowTagLayout) findViewById(R.id.flowTagLayout);
        tagLayout.setRightToLeft(true);
        // This adapter is attached to tagLayout only in setData, so no tags appear before then.
        personalsetAdapter = new PersonalsetAdapter<>(getContext(), true);
        companysDivider=findViewById(R.id.v5);
        guildsDivider=findViewById(R.id.v6);
        bottomDivider=findViewById(R.id.v20);
        cardRow=(RelativeLayout)findViewById(R.id.rl_friend_card);
    }

    /**
     * Opens a mail composer through ACTION_SENDTO with a mailto: URI, so only apps that handle
     * mailto links are offered. The subject and body extras are empty strings.
     */
    public void sendEmail(final Context context, String mail) {

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + mail));
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        context.startActivity(intent);

    }

    /**
     * Fills every row from data and keeps it in userInfo for the click handlers. Calling it again
     * replaces the shown values, except in the cases noted below where a row keeps its old
     * content.
     */
    public void setData(TiUserInfo data) {
        userInfo = data;

        // Three cases. A positive mobile number is shown with the mobile label and the dial icon.
        // Otherwise a non-null contact string is shown with the phone label and no icon. Otherwise
        // the hidden placeholder is shown. For example, a mobile of 0 with contact "010-1234"
        // takes the second branch. init() then leaves that row disabled, because dialing needs a
        // positive mobile number.
        if (userInfo.getMobileNo() != null&&userInfo.getMobileNo()>0) {
            phoneLabel.setText("手机:");
            phoneIcon.setVisibility(View.VISIBLE);
            phoneText.setText(userInfo.getMobileNo().toString());
        } else {
            if (userInfo.contact != null) {
                phoneLabel.setText("电话:");
                phoneIcon.setVisibility(View.GONE);
                phoneText.setText(userInfo.contact);
            } else {
                phoneLabel.setText("手机:");
                phoneIcon.setVisibility(View.VISIBLE);
                phoneText.setText("隐藏");
            }
        }

        // A null or whitespace-only email shows the "none" text instead of a blank row.
        emailText.setText(((userInfo.email == null) || (userInfo.email.trim().length() == 0)) ? "无" : userInfo.email);

        // Same blank test as above. Listeners from an earlier call stay attached, but a disabled
        // view does not deliver clicks, so the else branch is enough to stop mailing.
        if (userInfo.email!=null&&!userInfo.email.trim().isEmpty()) {
            emailRow.setEnabled(true);
            emailIcon.setEnabled(true);
            emailIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEmail(getContext(), userInfo.email);
                }
            });
            emailRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards row taps to the icon, so the mailto logic lives in one listener.
                    emailIcon.performClick();
                }
            });
        } else {
            emailRow.setEnabled(false);
            emailIcon.setEnabled(false);
        }

        // Guilds are shown only when a positive mainGuildId is set. Users without one get no guild
        // row even if their list has guilds.
        if (userInfo.guilds != null && userInfo.mainGuildId != null && userInfo.mainGuildId > 0 && userInfo.guilds.size() > 0) {
            guildsRow.setVisibility(View.VISIBLE);

            // main guild first, then the remaining guilds
            ArrayList<TiGuildInfo> guildInfos = new ArrayList<TiGuildInfo>();
            for (TiGuildInfo tiGuildInfo : userInfo.guilds) {
                if (tiGuildInfo.getId() == userInfo.mainGuildId.longValue()) {
                    guildInfos.add(tiGuildInfo);
                    // Stops after the first match, so the main guild is added at most once. If no
                    // guild has that id, the list starts with the others.
                    break;
                }
            }

            for (TiGuildInfo tiGuildInfo : userInfo.guilds) {
                // Keeps the remaining guilds in their original order while skipping every entry
                // with the main id. For ids [3, 7, 9] with mainGuildId 7, the adapter receives [7,
                // 3, 9].
                if (tiGuildInfo.getId() != userInfo.mainGuildId.longValue()) {
                    guildInfos.add(tiGuildInfo);
                }
            }

            guildsAdapter.setDatatoguildsAdapter(guildInfos);
            guildsAdapter.notifyDataSetChanged();
            guildsDivider.setVisibility(View.VISIBLE);
        } else {
            guildsRow.setVisibility(View.GONE);
            guildsDivider.setVisibility(View.GONE);
        }

        hometownText.setText(userInfo.homeTown);
        addressText.setText(userInfo.resident);

        if (userInfo.companys != null && userInfo.companys.size() > 0) {
            companysRow.setVisibility(View.VISIBLE);
            companysAdapter.setDatatocompanysAdapter(userInfo.companys);
            companysAdapter.notifyDataSetChanged();
            companysDivider.setVisibility(View.VISIBLE);
        } else {
            companysRow.setVisibility(View.GONE);
            companysDivider.setVisibility(View.GONE);
        }
        // Reads the two dividers set just above, so it must come after both blocks. The bottom
        // divider shows when at least one of the guild or company sections is visible.
        if(companysDivider.getVisibility()==View.GONE&&guildsDivider.getVisibility()==View.GONE){
            bottomDivider.setVisibility(View.GONE);
        }else{
            bottomDivider.setVisibility(View.VISIBLE);
        }

        // When industry is null, the text view keeps whatever it showed before.
        if (userInfo.industry != null) {
            industryText.setText(userInfo.industry.labelName);
        }

        url = TiH5UrlUtil.getVCardUrlFromUser(userInfo);
        tagLayout.setAdapter(personalsetAdapter);
        // With no resources, resourceLabels and the adapter keep their previous contents, so a
        // click handler may still index the older list.
        if(userInfo.resources!=null&&userInfo.resources.size()>0){
            resourceLabels = userInfo.resources;
            personalsetAdapter.clearAndAddAll(resourceLabels);
        }

        tagLayout.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onItemClick(FlowTagLayout parent, final View view, final int position) {
                // Fetches the tapped label's detail asynchronously. The label id is taken from
                // resourceLabels at the tapped position, and the same position is read again for
                // the label name once the result arrives.
                ServiceProcessor.getResourceDetail(userInfo.getId(), resourceLabels.get(position).labelId, new TiCallback() {
                    @Override
                    public void process(Object result) {
                        showResource((TiObjResource) result);
                    }

                    public void showResource(final TiObjResource resource) {
                        // Posts to the handler so the popup is shown on the handler's looper,
                        // whatever thread delivers the callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The popup is shown only when the hosting context is a
                                // ContactDetailActivity. Under any other host the result is
                                // dropped.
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
     * Attaches the click handlers that depend on userInfo and url, so it runs at the end of
     * setData.
     */
    private void init() {
        // Uses the same positive-mobile test as setData. A number of 0 or null disables both the
        // row and the icon.
        if (userInfo.getMobileNo() != null&&userInfo.getMobileNo()>0)
        {
            phoneRow.setEnabled(true);
            phoneIcon.setEnabled(true);
            phoneRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    phoneIcon.performClick();
                }
            });
            phoneIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call. NEW_TASK lets the start work from a non-Activity context.
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + userInfo.getMobileNo()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            });
        } else {
            phoneRow.setEnabled(false);
            phoneIcon.setEnabled(false);
        }

        // When url is null, no handler is attached here, and a handler from an earlier setData
        // stays in place.
        if (url != null) {
            codeRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getContext(), MyInformationSquarecodeActivity.class);
                    i.putExtra("URL", url);
                    i.putExtra("title","联系人资料");
                    // Opens the code screen with the vcard URL. The transition override that
                    // follows requires the context to be an Activity.
                    getContext().startActivity(i);
                    ((Activity)getContext()).overridePendingTransition(R.anim.anim_in, R.anim.exit_in);
                }
            });
        }

        // The card row gets a handler only when cardUrl is set. Its extra is read through
        // getCard(), not the field itself.
        if(userInfo.cardUrl!=null){
            cardRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getContext(), MyInformationSquarecodeActivity.class);
                    i.putExtra("CARDURL", userInfo.getCard());
                    i.putExtra("title","联系人资料");
                    getContext().startActivity(i);
                    ((Activity)getContext()).overridePendingTransition(R.anim.anim_in, R.anim.exit_in);
                }
            });
        }
    }


}
