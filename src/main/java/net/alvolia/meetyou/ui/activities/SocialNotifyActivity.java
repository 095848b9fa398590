/*
 * Lists the stored social notifications and lets the user clear them all. onCreate builds the
 * confirm dialog first, then the toolbar with a disabled clear button, then loads every stored
 * notification into the list the adapter shows. The clear button's enabled state follows whether
 * that list is empty. It is rechecked after loading, after a full clear and on each deleteCallback
 * from the adapter.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.db.TiSocialNotifyDb;
import net.alvolia.meetyou.models.TiSocialNotify;
import net.alvolia.meetyou.ui.adapters.SocialNotifyAdapter;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;

public class SocialNotifyActivity extends SwipeBackActivity {

    private SocialNotifyAdapter adapter;
    private TiToolbar toolbar;
    private RecyclerView recyclerView;
    private ArrayList<TiSocialNotify> notifyList;
    private TiDialogGlobal clearDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_notify);
        initDialog();
        initViews();
        initRecyclerView();
    }

    private void initDialog() {
        clearDialog = new TiDialogGlobal(this, TiDialogGlobal.ONLYTITLE);
        clearDialog.setTiDialogTitle("确定清空所有消息?");
        clearDialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDialog.dialogClose();
            }
        });
        clearDialog.setRightTextAndClickListener("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm runs the full clear, while cancel only closes the dialog.
                clearAllNotify();
            }
        });
    }

    private void initViews() {
        toolbar = (TiToolbar) findViewById(R.id.socialnotify_toolbar);
        toolbar.addRightView(TiToolbar.NORMALRIGHTTV);
        toolbar.setToolbarRightText("清空");
        // Starts disabled; checkToolbarEnable sets the real state once the list has been loaded.
        toolbar.setRightEnabled(false);
        toolbar.setToolbarRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDialog.show();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.socialnotify_recyclerview);
    }

    private void initRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // clearAllNotify later empties this same list object before telling the adapter that its
        // data changed.
        notifyList = TiSocialNotifyDb.readNotify(this, Long.MAX_VALUE);
        checkToolbarEnable();
        adapter = new SocialNotifyAdapter(this, notifyList, new deleteCallback() {
            @Override
            public void callback() {
                checkToolbarEnable();
            }
        });
        recyclerView.setAdapter(adapter);
    }


    private void clearAllNotify() {
        clearDialog.dialogClose();
        // Deletes from storage first, then empties the in-memory list and refreshes the adapter so
        // both agree. The clear button then turns off because the list size is 0.
        TiSocialNotifyDb.deleteAll(this);
        notifyList.clear();
        adapter.notifyDataSetChanged();
        checkToolbarEnable();
    }

    /**
     * Enables the clear button only when at least one notification is listed. It is also the
     * handler for deleteCallback from the adapter.
     */
    public void checkToolbarEnable() {
        if (notifyList.size() > 0) toolbar.setRightEnabled(true);
        else toolbar.setRightEnabled(false);
    }

    /**
     * Handed to SocialNotifyAdapter; the activity answers each callback by rechecking the clear
     * button.
     */
    public interface deleteCallback {
        void callback();
    }
}
