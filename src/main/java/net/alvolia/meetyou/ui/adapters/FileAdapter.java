package net.alvolia.meetyou.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilerix.im.db.TiMyFileDb;
import com.brilerix.im.model.TiFileModel;

import java.io.File;
import java.util.ArrayList;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiFileDescription;
import net.alvolia.meetyou.ui.activities.FileDetailActivity;
import net.alvolia.meetyou.ui.holders.FileHolder;
import net.alvolia.meetyou.utils.Consts;

/**
 * Lists the files received in chats (the my_files table), newest first. The list is read once,
 * when the adapter is created. A tap opens the file's detail screen.
 */
public class FileAdapter extends RecyclerView.Adapter<FileHolder> {

    private ArrayList<TiFileModel> files;

    public FileAdapter() {
        files = TiMyFileDb.getAll(HuiyouApplication.getInstance());
    }

    @Override
    public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One two-line text row: file name, then size.
        TextView row = new TextView(parent.getContext());
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        return new FileHolder(row);
    }

    @Override
    public void onBindViewHolder(FileHolder holder, int position) {
        final TiFileModel fileModel = files.get(position);
        // Downloaded files are kept under the chat "files" folder by their url.
        final File f = new File(Consts.getUserChatPath("files") + fileModel.fileUrl);
        ((TextView) holder.itemView).setText(fileModel.fileName + "\n"
                + Formatter.formatFileSize(holder.itemView.getContext(), f.length()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TiFileDescription desc = new TiFileDescription();
                desc.fileUrl = fileModel.fileUrl;
                desc.fileName = fileModel.fileName;
                desc.fileLength = (int) f.length();
                FileDetailActivity.startActivity(v.getContext(), desc, fileModel.sessionId, fileModel.sourceId);
            }
        });
    }

    @Override
    public int getItemCount() {
        return files.size();
    }
}
