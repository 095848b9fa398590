/*
 * Shows a guild's members in one of three modes (NOR, SHOWOFFLINE, SELECTOFFLINE) and lets the
 * user text offline members. onCreate reads the guild and mode from the intent, then loadMembers
 * fetches members through ServiceProcessor; for the offline modes loadOnlineMembers then fetches
 * online user ids through GroupProcessor and either records online members in onLineMap or drops
 * them from the list, and refreshMemberList rebuilds the adapter and search hooks. A SHOWOFFLINE
 * screen hands its member list through the static fields to a SELECTOFFLINE screen started for
 * result, which shares the selection through seletedMap and allSelectMap. When that child returns
 * RESULT_OK, the parent summarizes the selection in a dialog and can send the SMS request.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.network.GroupProcessor;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.ui.adapters.GuildMemberListAdapter;
import net.alvolia.meetyou.ui.controls.ClearEditText;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.ui.dialogs.TiProgressDialog;

/**
 * The public static maps and list are shared by every instance, so a parent screen and the child
 * it starts read and write the same selection and online data.
 */
public class GuildMembersWithTitleActivity extends SwipeBackActivity {
    //@formatter:off
    private   Handler               handler;
    /**
     * Shown in onCreate while members load, dismissed in refreshMemberList, and shown again by
     * sendSmsToMembers until the send answers.
     */
    private   TiProgressDialog      progressDialog;

    private   TiGuildInfo           guildInfo;
    private   GuildMemberListAdapter memberAdapter;
    /**
     * Replaced wholesale when members load; in SELECTOFFLINE it is also filtered in place, so the
     * adapter and search keep the same list object.
     */
    private   ArrayList<TiUserInfo> members;

    private   ClearEditText         searchEdit;
    private   ListView              listView;
    private   TiToolbar             toolbar;
    /**
     * Stays NOR (0) when the intent has no "OFFLINE" extra, which sends loadMembers down the plain
     * full-list path.
     */
    private   int                   state;

    /**
     * Keyed by guildMemberId; it outlives a single screen and is cleared to null only by the
     * long-press dialog and by a SHOWOFFLINE screen's onDestroy.
     */
    public static HashMap<Integer,TiUserInfo> seletedMap;//选中的用户列表
    //《member.id，member》
    public static HashMap<Integer,TiUserInfo> onLineMap;//在线用户列表
    //保存组里面成员的信息，《title，[所有成员数量，当前选中的成员数量]》
    public   static HashMap<String,int[]>       allSelectMap;
    //传递成员列表
    public static ArrayList<TiUserInfo>       static_guildMembers;
    /**
     * Values carried by the "OFFLINE" extra; goToGuildMembersWithTitleActivity writes it and
     * initFindView reads it into state.
     */
    public  static final int  NOR  = 0, SHOWOFFLINE = 1, SELECTOFFLINE = 2;
    //@formatter:on

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guild_members_with_title);

        // Bytes written by goToGuildMembersWithTitleActivity from the guild found in the login
        // info.
        byte[] bytes = getIntent().getByteArrayExtra("TiGuildInfo");//"TiGuildInfo"获取公会列表这个信息
        guildInfo = TiObjectConverter.getObject(TiGuildInfo.class, bytes);
        // A null result means the bytes were absent or could not be converted, so the screen
        // closes at once with a retry toast.
        if (guildInfo != null) {
            this.handler = new Handler();
            // Must run before loadMembers, because initFindView sets state and the static maps
            // that decide which loading path is taken.
            initFindView();//初始化界面

            this.progressDialog = new TiProgressDialog(GuildMembersWithTitleActivity.this, "");//加载动画
            this.progressDialog.show();
            loadMembers();//加载组成员
        } else {
            finish();
            HuiyouApplication.getInstance().shortToast("请重试");
        }
    }

    /**
     * 初始化界面
     */
    private void initFindView() {
        toolbar = (TiToolbar) this.findViewById(R.id.act_guildmemberswithtitle_toolbar);
        searchEdit = (ClearEditText) this.findViewById(R.id.filter_edit);
        listView = (ListView) this.findViewById(R.id.act_guildmemberswithtitle_list);

        // Without this extra none of the shared static maps are reset or created.
        if (getIntent().hasExtra("OFFLINE")) {//OFFLINE，初始化的模式
            state = this.getIntent().getIntExtra("OFFLINE", NOR);
            // SHOWOFFLINE empties onLineMap so members marked online for an earlier guild do not
            // carry over; loadOnlineMembers fills it again.
            if (state == SHOWOFFLINE) {//显示离线
                //清除map
                if (onLineMap == null) {
                    onLineMap = new HashMap<>();
                } else {
                    onLineMap.clear();
                }

            } else if (state == SELECTOFFLINE) {//选择离线
                // An existing selection is kept so a reopened selection screen extends it, while
                // the per-title counts always start over.
                if (seletedMap == null)
                    seletedMap = new HashMap<>();
                allSelectMap = new HashMap<>();
                if (getIntent().hasExtra("SELECTEDUSER")) {
                    // Preselects the member long-pressed on the parent screen; a guildMemberId of
                    // 0 is not added.
                    TiUserInfo u = TiObjectConverter.getObject(TiUserInfo.class, getIntent().getByteArrayExtra("SELECTEDUSER"));
                    if (u.guildMemberId != 0)
                        seletedMap.put(u.guildMemberId, u);
                }
                // checkToolbarEnable reads seletedMap.size(), so this call has to come after the
                // map is created above.
                setupOfflineSelectToolbar();//增加离线
            }
        }
    }

    /**
     * 加载组所有成员信息
     */
    private void loadMembers() {
        // Reuses the list passed by the parent instead of going to the network, keeping only
        // members the parent's onLineMap did not mark online; e.g. 5 members with 2 online leaves
        // 3 rows.
        if (state == SELECTOFFLINE && static_guildMembers != null) {
            //使用上一页传来的成员列表，排除在线成员
            members = new ArrayList<>();
            for (TiUserInfo u : static_guildMembers) {
                if (!onLineMap.containsKey(u.guildMemberId))
                    members.add(u);
            }
            // Cleared after use so a later screen opened without a handed-over list fetches
            // members itself.
            static_guildMembers = null;
            refreshMemberList();

        } else //加载所有了的成员
            ServiceProcessor.getGuildMembers(guildInfo.guildId, new TiCallback<ArrayList<TiUserInfo>>() {
                @Override
                public void process(ArrayList<TiUserInfo> tiUserInfos) {
                    // Results are posted through handler, which was created on the main thread in
                    // onCreate, so the list and views are touched on the UI thread.
                    onMembersReceived(tiUserInfos);
                }

                public void onMembersReceived(final ArrayList<TiUserInfo> tiUserInfos) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (tiUserInfos != null) {
                                // NOR shows every member straight away; the offline modes must
                                // first learn who is online before refreshing.
                                if (state == NOR) {//正常不做处理
                                    members = tiUserInfos;
                                    refreshMemberList();//刷新列表
                                } else {//显示线下和选择线下，需要判断在线
                                    members = tiUserInfos;
                                    loadOnlineMembers();//加载组的在线成员列表
                                }
                            } else {
                                // A null member list is treated as a failed load: toast, then
                                // close.
                                HuiyouApplication.getInstance().shortToast("请重试");
                                finish();
                            }
                        }
                    });
                }
            });
    }

    /**
     * 加载群的在线成员信息
     */
    private void loadOnlineMembers() {
        //获取群成员在线信息
        GroupProcessor.getGroupMembers(guildInfo.guildId, new TiCallback<ArrayList<Long>>() {
            @Override
            public void process(ArrayList<Long> longs) {
                onOnlineListReceived(longs);
            }

            public void onOnlineListReceived(final ArrayList<Long> onlineList) {
                if (onlineList != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // SHOWOFFLINE keeps the full list and only marks online members: user
                            // ids from the server are matched to members by userId and stored
                            // under guildMemberId, e.g. online ids {7, 9} with only user 7 in the
                            // guild marks just that member.
                            if (state == SHOWOFFLINE) {
                                HashMap<Long, TiUserInfo> tempList = new HashMap<>();
                                //查看人员是否在列表中
                                for (TiUserInfo u : members) {
                                    tempList.put(u.userId, u);
                                }
                                for (Long l : onlineList) {
                                    if (tempList.get(l) != null) {
                                        onLineMap.put(tempList.get(l).guildMemberId, tempList.get(l));
                                    }
                                }

                            } else if (state == SELECTOFFLINE) {
                                //查看人员是否在列表中
                                final HashMap<Long, TiUserInfo> tempMap = new HashMap<>();
                                // SELECTOFFLINE drops online members: only the keys of tempMap are
                                // checked, so any member whose userId appears in the online list
                                // is left out of tempList.
                                ArrayList<TiUserInfo> tempList = new ArrayList<>();
                                for (Long l : onlineList) {
                                    tempMap.put(l, TiUserInfoMap.get(l));
                                }
                                for (TiUserInfo u : members) {
                                    if (!tempMap.containsKey(u.userId))
                                        tempList.add(u);
                                }
                                // Copies back into the same list object rather than assigning
                                // tempList, so other holders of members see the filtered rows.
                                members.clear();
                                members.addAll(tempList);
                            }
                            // Both offline branches end here, which also dismisses the loading
                            // dialog.
                            refreshMemberList();
                        }
                    });
                } else {
                    // A null online list is handled like a failed member load: toast and finish on
                    // the UI thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            HuiyouApplication.getInstance().shortToast("请重试");
                            finish();
                        }
                    });
                }
            }
        });
    }
    /**
     * 刷新成员列表
     */
    private void refreshMemberList() {
        // Ends the loading animation shown in onCreate once rows are ready.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();//取消动画
        // The title shows how many members are listed after filtering, e.g. 3 in SELECTOFFLINE
        // with 2 of 5 online.
        toolbar.setMidTitle(getString(R.string.guild_member_number, members.size()));
        // A new adapter is built on each refresh and given state so rows can follow the current
        // mode.
        memberAdapter = new GuildMemberListAdapter(this, members, guildInfo.guildId, state);
        memberAdapter.setLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean flag = false;
                // Only a tagged row whose member is not in onLineMap opens the offline dialog;
                // returning false otherwise leaves the long press unhandled.
                if (v.getTag() != null && !onLineMap.containsKey(((TiUserInfo) v.getTag()).guildMemberId)) {
                    showOfflineMemberDialog((TiUserInfo) v.getTag());//显示离线用户
                    flag = true;
                }
                return flag;
            }
        });
        listView.setAdapter(memberAdapter);
        // Seeds the per-title counts for the member preselected in initFindView, once the adapter
        // can resolve that member's title.
        if (state == SELECTOFFLINE && getIntent().hasExtra("SELECTEDUSER")) {
            //列表更新之后，对于单例map做同步处理
            TiUserInfo u = TiObjectConverter.getObject(TiUserInfo.class, getIntent().getByteArrayExtra("SELECTEDUSER"));
            if (u.guildMemberId != 0) {
                String title = memberAdapter.getGuildTitle(u);
                if (allSelectMap.containsKey(title)) {
                    int[]temp = new int[2];
                    temp[0]++;
                    temp[1]++;
                } else {
                    // The first entry for a title records one member counted and one selected in
                    // slots 0 and 1.
                    int[]temp = {1,1};
                    allSelectMap.put(title, temp);
                }
            }
        }
        // When a search starts, the current list is handed to the search box while holding the
        // members lock.
        searchEdit.setOnStartSearch(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {
                synchronized (members) {
                    searchEdit.setList(members);
                }
            }
        });
        // Results replace the adapter data on the UI thread and scroll back to the first row.
        searchEdit.setSearchCallback(new TiCallback<ArrayList<TiUserInfo>>() {
            @Override
            public void process(ArrayList<TiUserInfo> searchResult) {
                onSearchResultReceived(searchResult);
            }

            public void onSearchResultReceived(final ArrayList<TiUserInfo> list) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        memberAdapter.setDataToAdapter(list);
                        listView.setSelection(0);
                    }
                });
            }
        });
        // Clearing the search box puts the full member list back into the adapter.
        searchEdit.setOnClearCallback(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        memberAdapter.setDataToAdapter(members);
                        listView.setSelection(0);
                    }
                });
            }
        });
    }
    /**
     * The finish button returns RESULT_OK with no intent data; the selection itself travels to the
     * parent through the static seletedMap.
     */
    private void setupOfflineSelectToolbar() {
        toolbar.addRightView(TiToolbar.NORMALRIGHTTV);
        toolbar.setMidTitle("离线成员");
        checkToolbarEnable();
        toolbar.setToolbarRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
    /**
     * 根据选中数量更新完成按钮
     */
    private void checkToolbarEnable() {
        // Example: 3 selected gives an enabled "完成(3)"; an empty selection gives a disabled "完成".
        toolbar.setRightEnabled(seletedMap.size() > 0);
        toolbar.setToolbarRightText(seletedMap.size() > 0 ? "完成(" + seletedMap.size() + ")" : "完成");
    }

    /**
     * Adjusts only slot 1, the selected count, of the member's title group by one; seletedMap is
     * not changed here, so the toolbar reflects whatever the map already holds.
     */
    public void checkAllSelect(TiUserInfo u, boolean isRemove) {
        String title = memberAdapter.getGuildTitle(u);
        // Expects allSelectMap to already have an entry for this title.
        int[] temp = allSelectMap.get(title);
        if (isRemove)
            temp[1]--;
        else
            temp[1]++;
        checkToolbarEnable();
        memberAdapter.notifyDataSetChanged();
    }
    /**
     * 全选或取消全选某头衔下的成员
     */
    public void setAllSelectMap(String title, boolean isAllSelect) {
        // Select all adds every member under the title to seletedMap and sets slot 1 to their
        // number, e.g. 4 members under the title gives 4.
        if (isAllSelect) {
            int count = 0;
            for (TiUserInfo u : members) {
                String t = memberAdapter.getGuildTitle(u);
                if (t.equals(title)) {
                    count++;
                    seletedMap.put(u.guildMemberId, u);
                }
            }
            int[] temp = allSelectMap.get(title);
            temp[1] = count;
        } else {
            // Deselect removes only members of this title, so selections under other titles
            // remain.
            for (TiUserInfo u : members) {
                String t = memberAdapter.getGuildTitle(u);
                if (t.equals(title) && seletedMap.containsKey(u.guildMemberId)) {
                    seletedMap.remove(u.guildMemberId);
                }
            }
            allSelectMap.get(title)[1] = 0;
        }
        checkToolbarEnable();
        memberAdapter.notifyDataSetChanged();
    }
    /**
     * 离线操作响应
     */
    private void showOfflineMemberDialog(final TiUserInfo u) {
        // Offers three actions for one offline member: cancel, choose more offline members, or
        // text this member.
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.TiDialogGlobal).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        TiDialogGlobal.initAlertDialog(dialog);
        dialog.show();
        // The custom layout is set on the dialog's window after show(), once the window exists.
        dialog.getWindow().setContentView(R.layout.dialog_invitation);
        ((TextView) dialog.getWindow().findViewById(R.id.dialog_content_tv)).setText(getString(R.string.dialog_offline_content, u.getNickName()));

        dialog.getWindow().findViewById(R.id.dialog_invitationgroupmember_cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().findViewById(R.id.dialog_invitationgroupmember_more_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Dropping the old selection lets the child screen create a fresh seletedMap
                // holding only u; the member list goes along through static_guildMembers, and the
                // child is started for result with request code 100.
                seletedMap = null;
                static_guildMembers = new ArrayList<>();
                static_guildMembers.addAll(members);
                GuildMembersWithTitleActivity.goToGuildMembersWithTitleActivity(GuildMembersWithTitleActivity.this, guildInfo.guildId, SELECTOFFLINE, u);
            }
        });
        dialog.getWindow().findViewById(R.id.dialog_invitationgroupmember_sendsms_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ArrayList<Integer> temp = new ArrayList<>();
                // A guildMemberId of 0 is not added, so the id list sent may be empty.
                if (u.guildMemberId != 0) temp.add(u.guildMemberId);
                sendSmsToMembers(temp);
            }
        });
    }
    /**
     * 已选择离线
     */
    private void showSelectedMembersDialog() {
        // Same three actions as the single-member dialog, but the text names the current selection
        // from the static seletedMap.
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.TiDialogGlobal).create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        TiDialogGlobal.initAlertDialog(dialog);
        dialog.show();
        dialog.getWindow().setContentView(R.layout.dialog_invitation);
        ((TextView) dialog.getWindow().findViewById(R.id.dialog_content_tv)).setText(getString(R.string.dialog_offline_content, buildSelectedNamesText()));

        dialog.getWindow().findViewById(R.id.dialog_invitationgroupmember_cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().findViewById(R.id.dialog_invitationgroupmember_more_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                static_guildMembers = new ArrayList<>();
                static_guildMembers.addAll(members);
                // Passing no user leaves the existing seletedMap in place, so the child screen
                // continues the current selection.
                GuildMembersWithTitleActivity.goToGuildMembersWithTitleActivity(GuildMembersWithTitleActivity.this, guildInfo.guildId, SELECTOFFLINE, null);
            }
        });
        dialog.getWindow().findViewById(R.id.dialog_invitationgroupmember_sendsms_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Texts only selected members that are in this screen's list, skipping a
                // guildMemberId of 0.
                if (seletedMap != null) {
                    ArrayList<Integer> temp = new ArrayList<>();
                    for (TiUserInfo u : members) {
                        if (u.guildMemberId != 0 && seletedMap.containsKey(u.guildMemberId)) {
                            temp.add(u.guildMemberId);
                        }
                    }
                    sendSmsToMembers(temp);
                }
            }
        });
    }

    /**
     * Joins at most three selected nicknames with "、", removes the final separator, and adds the
     * total when more than three are selected; e.g. 5 selected A, B, C… gives "A、B、C等5个人", while 2
     * selected gives "A、B".
     */
    private String buildSelectedNamesText() {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (TiUserInfo u : members) {
            if (!seletedMap.containsKey(u.guildMemberId)) continue;
            sb.append(u.getNickName() + "、");
            // The check comes after appending, so the loop stops once the third name is in.
            if (count == 2) break;
            count++;
        }
        sb.replace(sb.lastIndexOf("、"), sb.lastIndexOf("、") + 1, "");
        if (seletedMap.size() > 3) {
            sb.append("等" + seletedMap.size() + "个人");
        }
        return sb.toString();
    }

    /**
     * Sends one service request addressed to the guild, with one header per member id; the
     * progress dialog stays up until a response or timeout.
     */
    private void sendSmsToMembers(ArrayList<Integer> guildMembersId) {
        progressDialog.show();
        TiRequest req = new TiRequest(TiRequestMethod.Service);
        req.addHeader(TiHeaderType.To, guildInfo.guildId);
        req.setEvent(134);
        for (Integer memberId : guildMembersId) {
            req.addHeader((byte) 9, memberId.intValue());
        }
        TiBroadcast broadcast = TiBroadcast.create(req);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, final TiResponse rsp) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success closes the screen; on failure the screen stays so the user can
                        // retry.
                        if (rsp.getResponseCode() == TiResponseCode.OK) {
                            HuiyouApplication.getInstance().shortToast("发送成功");
                            finish();
                        } else {
                            HuiyouApplication.getInstance().shortToast("发送失败,请重试");
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        HuiyouApplication.getInstance().shortToast("发送失败,请重试");
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                });
            }
        });
        broadcast.sendRequest();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 matches the one used in goToGuildMembersWithTitleActivity, and
        // RESULT_OK comes from the child's finish button.
        if (resultCode == RESULT_OK && requestCode == 100) {
            showSelectedMembersDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // Only a SHOWOFFLINE screen clears the shared selection and member list; a closing
        // SELECTOFFLINE child leaves seletedMap for its parent's dialog to read.
        if(state == SHOWOFFLINE){
            if (seletedMap != null) {
                seletedMap = null;
            }
            if (static_guildMembers != null) {
                static_guildMembers = null;
            }
        }

    }

    /**
     * Looks up the guild by id in the logged-in user's guild list and opens nothing if the list is
     * null or has no match.
     */
    public static void goToGuildMembersWithTitleActivity(Context context, long guildId, int offlineState, TiUserInfo u) {
        if (LoginInfo.getInstance().userInfo.guilds != null) {
            TiGuildInfo g = null;
            for (TiGuildInfo member : LoginInfo.getInstance().userInfo.guilds) {
                if (member.guildId == guildId) {
                    g = member;
                    break;
                }
            }
            if (g != null) {
                Intent intent = new Intent(context, GuildMembersWithTitleActivity.class);
                intent.putExtra("TiGuildInfo", TiObjectConverter.getBytes(g));
                intent.putExtra("OFFLINE", offlineState);
                // SELECTOFFLINE is started for result (request 100) and casts context to Activity,
                // so callers in that mode must pass an Activity.
                if (offlineState == GuildMembersWithTitleActivity.SELECTOFFLINE) {
                    if (u != null)
                        intent.putExtra("SELECTEDUSER", TiObjectConverter.getBytes(u));
                    ((Activity) context).startActivityForResult(intent, 100);
                } else
                    context.startActivity(intent);
            }
        }
    }

}
