/*
 * Base for file message rows. A subclass picks the left or right layout through initLeft or
 * initRight, and setValue then fills in the file name and a size in KB or MB. The constructor
 * inflates nothing, so one of the init methods must run before setValue.
 */
package com.brilerix.im.ui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiFileDescription;

public class Item_Chat_Message_File extends RelativeLayout {
	public static final float MILLION = 1024 * 1024;

    private ImageView image;
    private TextView text;
    private TextView descText;
    @SuppressWarnings("unused")
	private boolean left;

    public Item_Chat_Message_File(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void initLeft() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_chat_message_file_left, this);
        text = (TextView) findViewById(R.id.chat_message_file_text);
        descText = (TextView) findViewById(R.id.chat_message_file_desc);
        image = (ImageView) findViewById(R.id.chat_message_file_image);
        left = true;
    }

    @SuppressWarnings("unused")
	protected void initRight() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_chat_message_file_right, this);
        text = (TextView) findViewById(R.id.chat_message_file_text);
        descText = (TextView) findViewById(R.id.chat_message_file_desc);
        image = (ImageView) findViewById(R.id.chat_message_file_image);
        left = false;
    }

    public void setValue(TiFileDescription file) {
        if (file.fileUrl != null) {
        	 text.setText(file.fileName);
        } else {
        	String name = file.fileName;
        	// For a local path only the part after the last slash is shown, so
        	// "/sdcard/docs/a.pdf" becomes "a.pdf". fileName must not be null on this branch.
        	if (file.fileName.lastIndexOf("/") >= 0) {
        		name = file.fileName.substring(file.fileName.lastIndexOf("/") + 1, file.fileName.length());
        	}
        	text.setText(name);
        }
        // Formats with at least one integer digit and exactly one decimal.
        DecimalFormat df = new DecimalFormat("##0.0");
        String desc = "";
        // The test is strictly greater than 1 MiB. 1572864 bytes gives "1.5MB", exactly 1048576
        // gives "1024.0KB", and 512 gives "0.5KB".
        if (file.fileLength > MILLION) {
        	desc = df.format((float) file.fileLength / MILLION) + "MB";
        } else {
        	desc = df.format((float) file.fileLength / 1024) + "KB";
        }
        descText.setText(desc);
    }
}
