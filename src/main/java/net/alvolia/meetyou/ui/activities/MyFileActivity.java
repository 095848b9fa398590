/*
 * Lists the user's stored chat files from TiMyFileDb and switches between a browse mode, where
 * tapping a row opens the file, and an edit mode, where tapping toggles a row's checkbox. The
 * toolbar's right button flips the mode by comparing its own label: the first press enters edit
 * mode, and the second deletes the selected files from both the database and disk, then reloads.
 * The selection list is shared by reference with MyFileAdapter, and the adapter's callback enables
 * or disables the right button as the selection changes.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.brilerix.im.db.TiMyFileDb;
import com.brilerix.im.model.TiFileModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.adapters.MyFileAdapter;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.OpenDocumentsUtil;

/**
 * 我的文件  聊天中响应的文件
 */
public class MyFileActivity extends SwipeBackActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
    private ListView listView;
    private ArrayList<TiFileModel> allFiles;
    private MyFileAdapter adapter;
    private TiToolbar toolbar;
    private ArrayList<TiFileModel> selectedFiles;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_file);
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView(){
        listView = (ListView)findViewById(R.id.lv_myfile);
        // The callBack field is initialised when the object is constructed, before onCreate runs,
        // so the adapter receives a non-null callback here.
        adapter = new MyFileAdapter(this,callBack);
        listView.setAdapter(adapter);
        toolbar = (TiToolbar)findViewById(R.id.tiToolbar);
    }
    private void initListener(){
        listView.setOnItemClickListener(this);
    }
    private void loadData(){

        // The adapter is handed the same selectedFiles instance. Later changes to that list are
        // visible to the adapter until it is replaced.
        allFiles = TiMyFileDb.getAll(this);
        adapter.setDatatoAdapter(allFiles);
        selectedFiles = new ArrayList<TiFileModel>();
        adapter.setSelectedFiles(selectedFiles);
        adapter.notifyDataSetChanged();
        toolbar.addRightView(TiToolbar.NORMALRIGHTTV);
        toolbar.setToolbarRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read from the button label. The button is disabled on entering edit
                // mode and stays disabled until the adapter callback sees a selection.
                if(toolbar.getToolbarRightText().equals("编辑")){
                    toolbar.setRightEnabled(false);
                    toolbar.setToolbarRightText("删除");
                    adapter.setStatetoAdapter(1);
                    adapter.notifyDataSetChanged();
                }else{
                    toolbar.setToolbarRightText("编辑");
                    if(selectedFiles.size()>0)
                    {
                        for (TiFileModel file:selectedFiles
                             ) {
                            // Each selected entry's row is deleted before its file. The file path
                            // is the per-user chat "files" directory with fileUrl appended, and a
                            // file already gone from disk is skipped.
                            TiMyFileDb.delete(MyFileActivity.this,(long) file.id);
                            File f = new File(Consts.getUserChatPath("files")+file.fileUrl);
                            if(f.exists()){
                                f.delete();
                            }
                        }
                    }

                    // Reloading from the database and installing a fresh selection list drops any
                    // references to deleted rows. State 2 takes the adapter out of edit mode.
                    allFiles = TiMyFileDb.getAll(MyFileActivity.this);
                    adapter.setDatatoAdapter(allFiles);
                    selectedFiles = new ArrayList<TiFileModel>();
                    adapter.setSelectedFiles(selectedFiles);
                    adapter.setStatetoAdapter(2);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The path is built for every tap but only used when the checkbox is hidden, that is, in
        // browse mode.
        File file = new File(Consts.getUserChatPath("files")+adapter.getItem(position).fileUrl);

        final CheckBox cb_myfile= (CheckBox) view.findViewById(R.id.cb_myfile);
        // A visible checkbox is what marks the row as being in edit mode here, not the toolbar
        // label.
        if (cb_myfile.getVisibility() == View.VISIBLE) {

            HashMap<Integer, Boolean> isCheckedMap = adapter.isCheckedMap;
            ArrayList<TiFileModel> files = adapter.SelectedFiles;
            
            if (cb_myfile.isChecked() == false) {
                Log.d("ZZZ", "false -->true");
               // Checking only records the position in the adapter's map. Unchecking removes both
               // the map entry and the model from the adapter's SelectedFiles list.
               isCheckedMap.put(position, true);
                cb_myfile.setChecked(isCheckedMap.get(position));
            } else {
                Log.d("ZZZ", "true--->false");
                isCheckedMap.remove(position);
                cb_myfile.setChecked(false);
                files.remove(adapter.getItem(position));
            }
            adapter.notifyDataSetChanged();
        } else {
            OpenDocumentsUtil openDocumentsUtil=new OpenDocumentsUtil();
            openDocumentsUtil.openFile(this,file);
        }
    }
    MyFileAdapter.MyFileCallBack callBack = new MyFileAdapter.MyFileCallBack() {
        @Override
        public void onSucceed() {
            // With any selection, the delete button is enabled. With none, it is disabled in edit
            // state 1 and enabled otherwise, so an empty edit can't be confirmed. Both branches
            // post to the UI thread.
            if (selectedFiles.size() > 0) {
                MyFileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toolbar.setRightEnabled(true);
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                MyFileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    if(adapter.getStatetoAdapter()==1){
                        toolbar.setRightEnabled(false);
                    }else{
                        toolbar.setRightEnabled(true);
                    }
                    adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };


}
