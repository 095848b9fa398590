/*
 * A single attachment button: an inflated layout with an icon and a caption, which the owner fills
 * through setImage and setName.
 */
package com.brilerix.im.ui.input;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.alvolia.meetyou.R;

public class TiInput_Attachment_Item extends LinearLayout {
	private View view;
	private ImageView image;
	private TextView name;
	public TiInput_Attachment_Item(Context context) {
		this(context, null);
	}

	public TiInput_Attachment_Item(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Because this is passed as the root with attach enabled, inflate returns this same
		// LinearLayout, so view and this are one object.
		view = LayoutInflater.from(getContext()).inflate(R.layout.input_attachment_item, this);
		image = (ImageView) view.findViewById(R.id.input_attachment_item_image); 
		name = (TextView) view.findViewById(R.id.input_attachment_item_name);
		// The listener sits on this item itself, so a later setOnClickListener call on the item,
		// as the attachment layout makes, replaces this empty handler.
		view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
	}

	public void setImage(int img) {
		image.setImageResource(img);
	}
	
	public void setName(String s) {
		name.setText(s);
	}
}
