/*
 * One page of attachment actions. It finds five item views in its layout, gives each a caption and
 * icon, and binds a click action to each. Picking images, taking a photo and choosing a contact
 * card all start an activity for a result through the hosting ChatActivity. They use request codes
 * 100, 200 and 300, which that activity must tell apart when results come back. Video recording
 * and red envelopes call ChatActivity methods directly. Each click casts a context to
 * ChatActivity, so this view only works when it is inflated inside that activity.
 */
package com.brilerix.im.ui.input;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;
import com.brilerix.im.ui.activity.ChatActivity;

import java.io.File;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.activities.SingleSelectUserActivity;
import net.alvolia.meetyou.utils.Consts;

public class TiInput_Attachment_Layout extends LinearLayout {
    private TiInput_Attachment_Item imageButton; // 图片
    private TiInput_Attachment_Item cameraButton; // 相机
    private TiInput_Attachment_Item cardButton; // 名片
    private TiInput_Attachment_Item redEnvelopeButton; // 红包
    private TiInput_Attachment_Item videoButton; // 视频
    private View v;

    public TiInput_Attachment_Layout(Context context) {
        this(context, null);
    }

    public TiInput_Attachment_Layout(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this as root puts the buttons directly inside this LinearLayout.
        v = LayoutInflater.from(getContext()).inflate(R.layout.input_attachment_layout, this);
        // 图片
        imageButton = (TiInput_Attachment_Item) v.findViewById(R.id.input_attachment_layout_image);
        imageButton.setName("图片");
        imageButton.setImage(R.drawable.selector_inputbar_picture);
        imageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opens a multi-select photo picker that allows up to 9 images. The result comes
                // back under request code 100.
                PhotoPickerIntent intent = new PhotoPickerIntent(context);
                intent.setSelectModel(SelectModel.MULTI);
                intent.setShowCarema(false);
                intent.setMaxTotal(9);
                // The later call wins, so the picker opens with its camera entry shown.
                intent.setShowCarema(true);
                ((ChatActivity)context).startActivityForResult(intent, 100);
            }
        });

        // 视频
        videoButton = (TiInput_Attachment_Item) v.findViewById(R.id.input_attachment_layout_radio_record);
        videoButton.setName("视频");
        videoButton.setImage(R.drawable.selector_inputbar_radio_record);
        videoButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ((ChatActivity) arg0.getContext()).videoRecord();
            }

        });
        // 相机
        cameraButton = (TiInput_Attachment_Item) v.findViewById(R.id.input_attachment_layout_camera);
        cameraButton.setName("相机");
        cameraButton.setImage(R.drawable.selector_inputbar_camera);
        cameraButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 启动系统相机
                File f=new File(Consts.getUserLocalImagePath()+ ChatActivity.IMAGE_CAPTURE);
                // Removes any earlier capture at that path before the camera starts, so the file
                // read under request code 200 holds only the new shot.
                if (f.exists()){f.delete();}
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT tells the camera app to write the full-size image to this file.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Consts.getUserLocalImagePath(), ChatActivity.IMAGE_CAPTURE)));
                ( (ChatActivity)context).startActivityForResult(intent, 200);
            }

        });
        // 名片
        cardButton = (TiInput_Attachment_Item) v.findViewById(R.id.input_attachment_layout_idcard);
        cardButton.setName("名片");
        cardButton.setImage(R.drawable.selector_inputbar_card);
        cardButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Asks the user picker for a single user in contact-card mode, with groups hidden.
                // The choice is returned under request code 300.
                Intent i = new Intent(arg0.getContext(), SingleSelectUserActivity.class);
                i.putExtra(SingleSelectUserActivity.TYPE, SingleSelectUserActivity.VCARD);
                i.putExtra(SingleSelectUserActivity.SHOWGROUP, false);
                ((ChatActivity) context).startActivityForResult(i, 300);
            }

        });
        
        // 红包
        redEnvelopeButton = (TiInput_Attachment_Item) v.findViewById(R.id.input_attachment_layout_red_envelope);
        redEnvelopeButton.setName("发红包");
        redEnvelopeButton.setImage(R.drawable.selector_inputbar_red_envelope);
        redEnvelopeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ((ChatActivity) context).goSendRedEnvelopeActivity();
            }

        });
    }
}
