/*
 * Shows the members of one guild grouped by their title in that guild, lets the user select or
 * deselect members one at a time or a whole title at once, and returns the selection to the caller
 * as a JSON array. onCreate reads the guild id, loadGuildMembers fetches the members
 * asynchronously and posts the result to the main thread, and showMembers builds a
 * TitleGroupAdapter. That adapter splits the members into list rows of at most five per title, and
 * each row is a TitleSectionView holding a MemberGridAdapter grid. The static guildId and
 * selectedMembers outlive the activity, so reopening the same guild keeps the earlier selection.
 * titleCounts holds the per-title total and selected counts, and the search field swaps in a
 * filtered list and regroups it.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.ui.controls.ClearEditText;
import net.alvolia.meetyou.ui.controls.MyGridView;
import net.alvolia.meetyou.ui.controls.MyImageView;
import net.alvolia.meetyou.ui.controls.TiToolbar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunitiesManagerForChoseActivity extends SwipeBackActivity{
    private ListView listView;
    private TitleGroupAdapter groupAdapter;
    private ArrayList<TiUserInfo> members;
    private TiToolbar toolbar;
    /**
     * Static, so it outlives this activity instance; onCreate compares the incoming id with it to
     * decide whether the saved selection still applies, and clearGuildId resets it to 0.
     */
    private static long guildId;
    private ArrayList<String> titles;
    /**
     * Parallel to titles: index i of both lists describes the same list row, whose header text is
     * titles[i] and whose grid members are groupedMembers[i].
     */
    private ArrayList<ArrayList<TiUserInfo>> groupedMembers;
    private Handler handler;
    /**
     * Keyed by guildMemberId and static, so it survives between launches for the same guild. Null
     * means not yet built, and initSelection then preselects every member.
     */
    private static HashMap<Integer, TiUserInfo> selectedMembers;
    /**
     * For each title, element 0 is how many members of the current, possibly filtered, list carry
     * it and element 1 is how many of those are selected. setData rebuilds it.
     */
    private HashMap<String, int[]> titleCounts;
    private ClearEditText searchEdit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communities_manager_for_chose);
        handler =new Handler();
        long newGuildId =  getIntent().getLongExtra("guildid", 0);
        // A different guild id discards the previous selection, and the same id keeps it. A
        // missing extra reads as 0, which loadGuildMembers rejects.
        if (newGuildId != guildId) {
            selectedMembers = null;
            guildId = newGuildId;
        }
        initFindView();
        loadGuildMembers();
    }

    private void initFindView() {
        toolbar = (TiToolbar) findViewById(R.id.act_communitiesmanagerforchose_toolbar);
        toolbar.addRightView(TiToolbar.NORMALRIGHTTV);
        toolbar.setToolbarRightClickListener(toolbarClickListener);
        // selectedMembers may still be null here, for example on a fresh guild, which leaves the
        // button disabled with the prompt text.
        updateConfirmButton();
        listView = (ListView) findViewById(R.id.act_communitiesmanagerforchose_lv);
        searchEdit = (ClearEditText) findViewById(R.id.filter_edit);
    }

    private void updateConfirmButton() {
        // With 3 members selected the right button is enabled and its label ends in "(3)". With an
        // empty or null map it is disabled.
        if (selectedMembers != null && selectedMembers.size() > 0) {
            toolbar.setRightEnabled(true);
            toolbar.setToolbarRightText("确定(" + selectedMembers.size() + ")");
        }else{
            toolbar.setRightEnabled(false);
            toolbar.setToolbarRightText("请选择");
        }
    }

    private void loadGuildMembers() {
        // Id 0 means the extra was absent, so the screen shows a toast and closes before any
        // request is sent.
        if (guildId == 0) {
            HuiyouApplication.getInstance().shortToast("请重试");
            finish();
            return;
        }
        ServiceProcessor.getGuildMembers(guildId, new TiCallback() {
            @Override
            public void process(Object o) {
                handleMembers((ArrayList<TiUserInfo>) o);
            }

            public void handleMembers(final ArrayList<TiUserInfo> tiUserInfos) {
                // The callback may arrive off the main thread. The handler was created in
                // onCreate, so the Runnable runs on the main thread where the views can be
                // touched.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result counts as a failure: the screen shows a toast and closes.
                        if (tiUserInfos != null) {
                            members = tiUserInfos;
                            showMembers();
                        } else {
                            HuiyouApplication.getInstance().shortToast("请重试");
                            finish();
                        }
                    }
                });
            }
        });
    }

    private void showMembers() {
        // The title shows the full member count, taken before any search filter replaces members.
        toolbar.setMidTitle("商会成员("+members.size()+")");
        // Must exist before the adapter is built, because the adapter's constructor calls setData,
        // which clears it. initSelection must also run first, because countMember reads
        // selectedMembers.
        titleCounts = new HashMap<String, int[]>();
        initSelection();
        groupAdapter = new TitleGroupAdapter();
        listView.setAdapter(groupAdapter);
        setupFilter();
    }

    private void setupFilter() {
        // Private copy of the full list. members is later replaced by search results or cleared,
        // and the clear callback restores it from this copy.
        final ArrayList<TiUserInfo> guildMembers = new ArrayList<TiUserInfo>();
        guildMembers.addAll(members);
        searchEdit.setOnStartSearch(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {
                synchronized (guildMembers) {
                    // Gives the search control the full member list to search, not the currently
                    // shown subset.
                    searchEdit.setList(guildMembers);
                }
            }
        });
        searchEdit.setSearchCallback(new TiCallback() {
            @Override
            public void process(Object o) {
                handleSearchResult((ArrayList<TiUserInfo>) o);
            }

            public void handleSearchResult(final ArrayList<TiUserInfo> list) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The filtered list becomes members, and setData regroups it and recounts
                        // titleCounts for the visible members only. selectedMembers is untouched,
                        // so selections made before filtering are kept.
                        members = list;
                        groupAdapter.setData();
                        groupAdapter.notifyDataSetChanged();
                        // Scrolls back to the top after regrouping so the first group is visible.
                        listView.setSelection(0);
                    }
                });
            }
        });
        searchEdit.setOnClearCallback(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Refills members in place from the copy taken in setupFilter, then
                        // regroups.
                        members.clear();
                        members.addAll(guildMembers);
                        groupAdapter.setData();
                        groupAdapter.notifyDataSetChanged();
                        listView.setSelection(0);
                    }
                });
            }
        });
    }

    private void initSelection() {
        // Runs only when no selection exists for this guild, so every member starts selected. A
        // reopened screen for the same guild keeps the previous map.
        if (selectedMembers == null) {
            selectedMembers = new HashMap<Integer, TiUserInfo>();
            for (TiUserInfo u : members) {
                selectedMembers.put(u.guildMemberId, u);
            }
        }
        updateConfirmButton();
    }

    /**
     * Flips one member in or out of the selection and adjusts the selected count of that member's
     * title so the select-all label stays right. notifyDataSetChanged rebinds the rows, which
     * reread selectedMembers to draw the marks.
     */
    private void toggleMember(TiUserInfo u) {
        // The entry exists because setData counted every member currently shown, and only shown
        // members can be clicked.
        int[] temp = titleCounts.get(getGuildTitle(u));
        if (selectedMembers.containsKey(u.guildMemberId)) {
            selectedMembers.remove(u.guildMemberId);
            temp[1]--;
        }else{
            selectedMembers.put(u.guildMemberId, u);
            temp[1]++;
        }
        updateConfirmButton();
        groupAdapter.notifyDataSetChanged();
    }

    /**
     * Applies to members of this title in the current, possibly filtered, list only; same-title
     * members hidden by a filter keep their state. true selects them all and false removes them.
     */
    private void toggleTitle(String title, boolean isAllSelect){
        int count = 0;
        for (TiUserInfo u : members) {
            String tempTitle = getGuildTitle(u);
            if (title.equals(tempTitle)) {
                if (isAllSelect) {
                    selectedMembers.put(u.guildMemberId, u);
                    count++;
                }else{
                    selectedMembers.remove(u.guildMemberId);
                }
            }
        }
        // For example, selecting all of a title with 4 visible members sets the count to 4, which
        // equals the total, so the label switches to the deselect text. Deselecting sets it to 0.
        titleCounts.get(title)[1] = count;
        updateConfirmButton();
        groupAdapter.notifyDataSetChanged();
    }

    /**
     * Sends every selected member, including ones hidden by a search filter, as an object with
     * userid and mobileno. Order follows the HashMap, not the list.
     */
    private void confirmSelection() {
        JSONArray jsonArray = new JSONArray();
        for (TiUserInfo userInfo : selectedMembers.values()) {
            long userId=userInfo.userId;
            // A null mobile number is sent as 0.
            long mobileNo=userInfo.getMobileNo()==null ? 0 :userInfo.getMobileNo();
            JSONObject jsonObject=new JSONObject();
            try {
                jsonObject.put("userid", userId);
                jsonObject.put("mobileno",mobileNo);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent();
        i.putExtra("result", jsonArray.toString());
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Grid of avatar cells for one section row. Its list is the owning TitleSectionView's list,
     * which bind refills in place before notifying.
     */
    class MemberGridAdapter extends BaseAdapter{
        private ArrayList<TiUserInfo> members;

        private MemberGridAdapter(ArrayList<TiUserInfo> members) {
            this.members = members;
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.inflate_guildmember, viewGroup, false);
            }
            final TiUserInfo u = members.get(i);
            MyImageView iv_img = (MyImageView)view.findViewById(R.id.iv_img);
            TextView tv_chat_set_name = (TextView)view.findViewById(R.id.tv_chat_set_name);
            View offLineSigh = view.findViewById(R.id.offline_background_sigh);
            ImageView offLineImg = (ImageView)view.findViewById(R.id.offline_selected_img);
            tv_chat_set_name.setText(u.getNickName());
            String url = u.getAvatar(true);
            // The tag holds the URL last requested for this recycled view. A pending load for a
            // different URL is cancelled so an old image cannot land on the new member.
            if(iv_img.getTag() != null && !iv_img.getTag().equals(url)){
                ImageLoader.getInstance().cancelDisplayTask(iv_img);
            }
            // A load starts only when the URL differs from the tag, so rebinding the same member
            // after notifyDataSetChanged does not flash the default head.
            if (url != null && url.length() > 0) {
                if(iv_img.getTag() == null || !url.equals(iv_img.getTag())){
                    iv_img.setImageResource(R.drawable.img_defaulthead_nor);
                    ImageLoader.getInstance().displayImage(url, iv_img);
                    iv_img.setTag(url);
                }
            } else {
                // With no avatar URL the default head is shown and the tag is cleared, so a later
                // member with a URL in this recycled view triggers a load.
                iv_img.setImageDrawable(ContextCompat.getDrawable(viewGroup.getContext(), R.drawable.img_defaulthead_nor));
                iv_img.setTag(null);
            }

            // Selected members get the bordered background and the two overlay views. Unselected
            // ones get a white background with the overlays hidden.
            if (selectedMembers.containsKey(u.guildMemberId)) {
                iv_img.setBackgroundResource(R.drawable.background_outoffline_borderline);
                offLineSigh.setVisibility(View.VISIBLE);
                offLineImg.setVisibility(View.VISIBLE);
            }else{
                iv_img.setBackgroundResource(R.color.white);
                offLineSigh.setVisibility(View.GONE);
                offLineImg.setVisibility(View.GONE);
            }
            // The listener is replaced on each bind so it always toggles the member currently
            // shown in this cell.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleMember(u);
                }
            });
            return view;
        }
    }
    /**
     * One list row: an optional title header with a select-all toggle above a grid of up to five
     * members.
     */
    class TitleSectionView extends RelativeLayout{
        public TitleSectionView(Context context) {
            super(context);
            this.context = context;
            // Created before initFindView and kept for the view's life; bind refills this same
            // list, which the grid adapter reads.
            members = new ArrayList<TiUserInfo>();
            initFindView();
        }
        private Context context;
        private TextView titleView;
        private MyGridView memberGrid;
        private MemberGridAdapter memberAdapter;
        private ArrayList<TiUserInfo> members;
        private TextView selectAllView;

        private void initFindView() {
            LayoutInflater.from(context).inflate(R.layout.item_guildmemberswithtitle, this, true);
            titleView = (TextView) findViewById(R.id.item_guildtitle_tv);
            selectAllView = (TextView) findViewById(R.id.item_guildtitle_allselect);
            memberGrid = (MyGridView) findViewById(R.id.item_guildmembers_gridview);
        }

        private void bind(final String title, ArrayList<TiUserInfo> list){
            // A null title marks a continuation row of a title with more than five members, so the
            // header and toggle are hidden.
            if (title == null) {
                titleView.setVisibility(GONE);
                selectAllView.setVisibility(GONE);
            }else{
                titleView.setVisibility(VISIBLE);
                titleView.setText(title);
                selectAllView.setVisibility(GONE);
                setAllSelectTv(title);
            }

            members.clear();
            members.addAll(list);
            // The grid adapter is created once per section view. Later binds of a recycled view
            // only refill the shared list and notify.
            if (memberAdapter == null) {
                memberAdapter = new MemberGridAdapter(members);
                memberGrid.setAdapter(memberAdapter);
            }else{
                memberAdapter.notifyDataSetChanged();
            }
        }

        private void setAllSelectTv(final String title) {
            selectAllView.setVisibility(VISIBLE);
            // The array comes from titleCounts, which setData filled for every shown title. The
            // click handler reads it at click time, so it sees the counts toggleMember and
            // toggleTitle have updated.
            final int[] temp = titleCounts.get(title);
            // When every member of the title is selected the label offers deselect-all, and
            // otherwise select-all.
            if (temp[1] == temp[0]) {//全选了
                selectAllView.setText("取消全选");
            }else{
                selectAllView.setText("全选");
            }
            selectAllView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // true, meaning select all, when some member is unselected; false when all are
                    // selected.
                    toggleTitle(title, temp[1] != temp[0]);
                }
            });
        }
    }
    /**
     * One list row per entry in titles. Its constructor assigns the outer titles and
     * groupedMembers lists.
     */
    class TitleGroupAdapter extends BaseAdapter{

        private TitleGroupAdapter() {
            titles = new ArrayList<String>();
            groupedMembers = new ArrayList<ArrayList<TiUserInfo>>();
            setData();
        }
        /**
         * Walks members in order and starts a new row when a member's title differs from the
         * previous member's, or a continuation row with a null title when the current row already
         * holds five. Only adjacent same-title members share a row. For titles A×6 then B: rows
         * ["A": 5], [null: 1], ["B": 1].
         */
        public void setData(){
            titles.clear();
            groupedMembers.clear();
            titleCounts.clear();
            if (members.size() > 0) {
                String t = getGuildTitle(members.get(0));
                titles.add(t);
                groupedMembers.add(new ArrayList<TiUserInfo>());
                groupedMembers.get(0).add(members.get(0));
                countMember(members.get(0));
                if (members.size() > 1) {
                    for (int i = 1; i < members.size(); i++) {
                        TiUserInfo tempUser = members.get(i);
                        String title = getGuildTitle(tempUser);
                        String lastTitle = getGuildTitle(members.get(i-1));
                        if (!title.equals(lastTitle)) {
                            titles.add(title);
                            groupedMembers.add(new ArrayList<TiUserInfo>());
                        }
                        // A row just opened for a new title has size 0, so this only fires within
                        // one title, for example on its sixth member.
                        if (groupedMembers.get(groupedMembers.size()-1).size() == 5) {
                            titles.add(null);
                            groupedMembers.add(new ArrayList<TiUserInfo>());
                        }
                        groupedMembers.get(groupedMembers.size() - 1).add(tempUser);
                        countMember(tempUser);
                    }
                }
            }
        }

        /**
         * Adds one to the title's total and, if the member is in selectedMembers, one to its
         * selected count. It creates the entry on first sight of the title.
         */
        private void countMember(TiUserInfo u) {
            String tempTitle = getGuildTitle(u);
            int[] temp;
            if (titleCounts.containsKey(tempTitle)) {
                temp = titleCounts.get(tempTitle);
                temp[0]++;
            }else{
                temp = new int[2];
                temp[0]=1;
                titleCounts.put(tempTitle, temp);
            }
            if (selectedMembers.containsKey(u.guildMemberId)) {
                temp[1]++;
            }
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Section views are recycled; bind refreshes header, toggle and grid for the new
            // position.
            if (view == null) {
                view = new TitleSectionView(viewGroup.getContext());
            }
            ((TitleSectionView)view).bind(titles.get(position), groupedMembers.get(position));
            return view;
        }
    }
    /**
     * Right toolbar button. It can only be pressed when updateConfirmButton has enabled it, that
     * is with a non-empty selection.
     */
    private View.OnClickListener toolbarClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            confirmSelection();
        }
    };
    /**
     * After this, any nonzero id counts as a new guild in onCreate, so the saved selection is
     * dropped on the next launch.
     */
    public static void clearGuildId() {
        guildId = 0;
    }
    /**
     * Started for a result, so the JSON string arrives in the caller's onActivityResult with
     * request code 100. The context must be an Activity for the cast to succeed.
     */
    public static void goToCommunitiesManagerForChose(Context context,long guildId) {
        Intent i = new Intent(context,CommunitiesManagerForChoseActivity.class);
		i.putExtra("guildid",guildId);
        ((Activity)context).startActivityForResult(i,100);
    }
    /**
     * Takes the title from the user's guild entry whose id matches the current guildId; if several
     * match, the last wins. A missing or blank title falls back to a fixed default label.
     */
    private String getGuildTitle(TiUserInfo u) {
        String title = "";
        if (u.guilds != null) {
            for (TiGuildInfo guild : u.guilds) {
                if (guild.getId() == guildId) {
                    title = guild.guildTitle;
                }
            }
        }
        if (title.trim().equals("")) {
            title = "会员";
        }
        return title;
    }
}
