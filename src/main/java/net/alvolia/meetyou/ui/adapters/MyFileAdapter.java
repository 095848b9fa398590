/*
 * Shows the user's chat files with name, local size and source. In selection mode the user can
 * tick files with a checkbox. State 1 shows the checkboxes, and onCheckedChanged keeps
 * isCheckedMap (keyed by position) and SelectedFiles in step, then calls MyFileCallBack.onSucceed;
 * state 2 hides them and shows the look label. setSelectedFiles must be called before any box is
 * checked, because onCheckedChanged adds to and removes from that list. The source text comes from
 * a group name or a user nickname loaded through TiUserInfoMap.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.TiFileModel;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.FileUtils;

public class MyFileAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    private ArrayList<TiFileModel> files = new ArrayList<>();
    /**
     * Positions of checked rows. Only the keys matter, because unchecking removes the entry rather
     * than storing false.
     */
    public HashMap<Integer, Boolean> isCheckedMap;
    private LayoutInflater inflater;
    /**
     * Caller-supplied list of chosen files, kept by reference so the caller sees each selection
     * directly.
     */
    public ArrayList<TiFileModel> SelectedFiles;
    private Handler handler;
    private MyFileCallBack callback;
    private final Context context;
    /**
     * 1 selects checkbox mode and 2 selects browse mode with the look label. Any other value
     * leaves both controls as they were.
     */
    private int state;

    public MyFileAdapter(Context context, MyFileCallBack callback) {
        this.context = context;
        handler = new Handler();
        inflater = LayoutInflater.from(context);
        isCheckedMap = new HashMap<>();
        this.callback = callback;
    }

    public void setSelectedFiles(ArrayList<TiFileModel> selectedFiles) {
        this.SelectedFiles = selectedFiles;
    }

    /**
     * Stores the caller's list by reference and does not notify. The list must not be null,
     * because getCount reads its size.
     */
    public void setDatatoAdapter(ArrayList<TiFileModel> huiYouFiles) {
        files = huiYouFiles;
    }

    public void setStatetoAdapter(int state) {
        this.state = state;
    }

    public int getStatetoAdapter() {
        return state;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public TiFileModel getItem(int position) {
        return files.get(position);
    }

    /**
     * Holds the row's child views, found once per inflated row, so getView does not look them up
     * again on reuse.
     */
    public class ViewHolder {
        ImageView icon;
        TextView name;
        TextView size;
        TextView from;
        CheckBox checkBox;
        TextView look;

        public ViewHolder(View v) {
            icon = (ImageView) v.findViewById(R.id.iv_myfile_icon);
            name = (TextView) v.findViewById(R.id.tv_myfile_name);
            size = (TextView) v.findViewById(R.id.tv_myfile_size);
            from = (TextView) v.findViewById(R.id.tv_myfile_from);
            checkBox = (CheckBox) v.findViewById(R.id.cb_myfile);
            look = (TextView) v.findViewById(R.id.tv_myfile_look);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.inflate_myfile, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TiFileModel fileModel = files.get(position);
        // 1.设置文件名
        String filename = fileModel.fileName;
        // 2.设置文件大小
        File f = new File(Consts.getUserChatPath("files") + fileModel.fileUrl);
        // A one-element array lets the anonymous callbacks below write the source text, because
        // they can only capture effectively final locals.
        final String[] fileSource = {""};
        // A positive sourceId marks a group file: sessionId names the group and sourceId the
        // sender. Otherwise sessionId is the other user of a one-to-one chat.
        if(fileModel.sourceId > 0){
            //来自群文件
            TiGroupInfo groupInfo = TiGroupDb.getGroupInfo(context, fileModel.sessionId);
            if(groupInfo == null){
                // If the group is not in the local database, the general label "群聊" (group chat)
                // is used.
                fileSource[0] = "群聊";
            }else
            {
                TiUserInfoMap.load(fileModel.sourceId, new TiCallback() {
                    @Override
                    public void process(Object o) {
                        bindUser((TiUserInfo)o);
                    }
                    public void bindUser(TiUserInfo tiUserInfo) {
                        // The source reads as the sender's nickname, a dash, then the group name.
                        fileSource[0] = tiUserInfo.getNickName() + " - " + groupInfo.name;
                    }
                });
            }
        }else {
            //来自单聊
            TiUserInfoMap.load(fileModel.sessionId, new TiCallback() {
                @Override
                public void process(Object o) {
                    bindUser((TiUserInfo)o);
                }
                public void bindUser(TiUserInfo tiUserInfo) {
                    fileSource[0] = tiUserInfo.getNickName();
                }
            });
        }

        String fileSize = FileUtils.FormetFileSize(f.length());

        // 4.设置下载地址，点击的时候用
        String fileUrl = Consts.PREFIX_FILES_URL + fileModel.fileUrl;
        // This File, built from the download URL, is attached to the checkbox as tag_second.
        File file = new File(Environment.getExternalStorageDirectory() + fileUrl);

        holder.name.setText(filename);
        holder.size.setText(fileSize);
        holder.from.setText(fileSource[0]);
        // 状态为1显示checkBox，状态为2隐藏checkBox
        if (state == 1) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.look.setVisibility(View.GONE);
            // tag_first must be set before setChecked below, because the listener reads the
            // position from it whenever the restored state differs from the recycled box's.
            // Running it again here does no harm: the map put repeats, and the contains check
            // stops duplicates.
            holder.checkBox.setOnCheckedChangeListener(this);
            holder.checkBox.setTag(R.id.tag_first, position);
            holder.checkBox.setTag(R.id.tag_second, file);

            if (isCheckedMap != null && isCheckedMap.containsKey(position)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } else if (state == 2) {
            // The tag is set before setChecked(false) because a listener left over from state 1
            // still fires. It then removes this row's position from the map and its file from
            // SelectedFiles.
            holder.checkBox.setTag(R.id.tag_first, position);
            holder.checkBox.setChecked(false);
            holder.checkBox.setVisibility(View.GONE);
            holder.look.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The position comes from tag_first, set in getView.
            int positon = (Integer) buttonView.getTag(R.id.tag_first);
            TiFileModel file = files.get(positon);
            if (isChecked) {
                isCheckedMap.put(positon, isChecked);
                // The contains check keeps SelectedFiles free of duplicates when the same row is
                // checked again on rebinding.
                if (!SelectedFiles.contains(file)) {
                    SelectedFiles.add(file);
                }
            } else {
                isCheckedMap.remove(positon);
                SelectedFiles.remove(file);
            }
            // Runs after every change, both check and uncheck.
            callback.onSucceed();
    }
    /**
     * Passed in by the owner and called after each checkbox change.
     */
    public interface MyFileCallBack {
        public void onSucceed();
    }
}
