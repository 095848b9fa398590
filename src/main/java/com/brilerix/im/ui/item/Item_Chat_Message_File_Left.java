/*
 * A left-hand file message row that inflates the left layout as soon as it is constructed.
 */
package com.brilerix.im.ui.item;

import android.content.Context;
import android.util.AttributeSet;

public class Item_Chat_Message_File_Left extends Item_Chat_Message_File {
	public Item_Chat_Message_File_Left(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLeft();
	}
}
