/*
 * Binds one chat message to a recycled RecyclerView row and handles taps on what it shows.
 * setMessage decides between a centred notice and a message bubble, picks the self or peer side by
 * sendMark, resolves the sender's nickname and avatar from TiUserInfoMap or the group database,
 * and then calls bindMessageContent, which makes one content view visible per message type. The
 * click listeners read the bound message at click time to open detail screens, play or download
 * voice clips through AmrDecoder, query red-packet status, or offer a resend. Static fields are
 * shared by every holder: one spinning animation, two listeners, and the current voice view with
 * its playing URL, so at most one row at a time is marked as playing. The long-click setters must
 * run before setMessage, because binding attaches whatever listener is stored at that moment.
 */
package com.brilerix.im.ui.holder;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symera.tiemu.utils.AmrDecoder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.model.TiChatMessageType;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.im.model.TiSocialMessage;
import com.brilerix.im.model.TiURLMessageInfo;
import com.brilerix.im.network.TiHttpDownloader;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.im.ui.item.Item_Chat_Message_BonusExpire;
import com.brilerix.im.ui.item.Item_Chat_Message_BonusPacket;
import com.brilerix.im.ui.item.Item_Chat_Message_File;
import com.brilerix.im.ui.item.Item_Chat_Message_Social;
import com.brilerix.im.ui.item.Item_Chat_Message_VCard;
import com.brilerix.im.ui.item.Item_Chat_Message_Video;
import com.brilerix.im.ui.item.Item_Chat_Message_Voice;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiBonusOrder;
import net.alvolia.meetyou.models.TiFileDescription;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiSearchModel;
import net.alvolia.meetyou.models.TiSocialType;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.activities.EventMainContentActivity;
import net.alvolia.meetyou.ui.activities.FileDetailActivity;
import net.alvolia.meetyou.ui.activities.GuildIntroductionActivity;
import net.alvolia.meetyou.ui.activities.RedEnvelopeDetailsActivity;
import net.alvolia.meetyou.ui.activities.RedEnvelopeRecordActivity;
import net.alvolia.meetyou.ui.activities.SocialMainContentActivity;
import net.alvolia.meetyou.ui.dialogs.RedEnvelopeDialog;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiEmojiHelper;

/**
 * Each instance owns one inflated chat row; the adapter may rebind it to a different message many
 * times, so every bind resets the visibility and tags it depends on.
 */
public class MessageHolder extends RecyclerView.ViewHolder {
    /**
     * A single rotation shared by every holder, pivoting on the centre of the view it is attached
     * to; it serves as the "sending" spinner on sendStateView.
     */
    private final static RotateAnimation sendingAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    /**
     * Shared by all holders; it finds its holder through the clicked view's tag, which setMessage
     * sets to the holder before attaching the listener.
     */
    private static View.OnClickListener resendListener;
    /**
     * Shared by all holders; it reads a Long user id from the avatar view's tag instead of
     * referring to any one holder.
     */
    private static View.OnClickListener avatarClickListener;
    /**
     * Static so that the voice state spans all rows: it is the view last marked as playing, and a
     * click on a different view stops the decoder first.
     */
    private static Item_Chat_Message_Voice currentVoiceView;
    /**
     * The fileUrl, or the fileName for a local clip, of the clip last started; bindMessageContent
     * compares against it to mark a recycled row as playing again.
     */
    private static String playingVoiceUrl;

    static {
        // Starts at once, spins at constant speed through the linear interpolator, and repeats
        // without end at 800 ms per turn until another animation or null replaces it.
        sendingAnimation.setStartOffset(0);
        LinearInterpolator lin = new LinearInterpolator();
        sendingAnimation.setInterpolator(lin);
        sendingAnimation.setRepeatCount(Animation.INFINITE);
        sendingAnimation.setDuration(800);

        // Only selfTextLayout receives this listener; showResendDialog then does nothing unless
        // the message is in the failed state.
        resendListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MessageHolder) v.getTag()).showResendDialog(((MessageHolder) v.getTag()).message);
            }
        };

        // Ignores a tag that is not a Long and ids of zero or less, so an avatar that has not been
        // bound yet cannot open a contact page.
        avatarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null && v.getTag() instanceof Long) {
                    long userId = (Long) v.getTag();
                    if (userId > 0) {
                        TiUserInfo u = TiUserInfoMap.get(userId);
                        ContactDetailActivity.goToContactDetailActivity(v.getContext(), u);
                    }
                }
            }
        };

    }


    /**
     * The item view passed to the constructor, kept for child lookups and for the Context used by
     * dialogs and emoji rendering.
     */
    private final View rootView;

    private final RelativeLayout chatMainLayout;
    private final ImageView peerHeadPic;
    private final RelativeLayout selfTextLayout;
    private final RelativeLayout peerTextLayout;
    private final ImageView sendStateView;
    private final TextView peerText;
    private final ImageView peerImage;
    private final Item_Chat_Message_Voice peerVoice;
    private final TextView peerName;
    private final ImageView selfHeadPic;
    private final TextView selfText;
    private final ImageView selfImage;
    private final Item_Chat_Message_Voice selfVoice;
    private final TextView chatTimestamp;
    private final Item_Chat_Message_Video selfVideo;

    private final Item_Chat_Message_BonusPacket selfBonusPacket;

    private final TextView peerSourceName;
    private final Item_Chat_Message_File peerFile;
    private final Item_Chat_Message_File selfFile;
    private final Item_Chat_Message_VCard peerVCard;
    private final Item_Chat_Message_VCard selfVCard;
    private final Item_Chat_Message_Social peerSocial;
    private final Item_Chat_Message_Social selfSocial;
    private final Item_Chat_Message_Video peerVideo;
    private final Item_Chat_Message_BonusPacket peerBonusPacket;
    private final RelativeLayout chatMessageLayout;
    private final TextView chatMessageTip;
    private final TextView chatMessageBonus;
    private final Item_Chat_Message_BonusExpire peerBonusExpire;

    /**
     * Set only while a group message is bound; the peer red-packet branch reads its pictureUrl and
     * falls back to sourceUser when it is absent.
     */
    private TiGroupMember groupMember;
    /**
     * Sender of the current group message, taken from TiUserInfoMap in setMessage; it is not
     * cleared when a private message is bound afterwards.
     */
    private TiUserInfo sourceUser;


    /**
     * Shown while a voice clip downloads and hidden in posted runnables once the download finishes
     * or fails.
     */
    private final ProgressBar voiceDownloadingBar;
    /**
     * Marker shown on voice rows whose clip is not yet in the local cache; a click on a voice view
     * hides it.
     */
    private View communityImgReminder;

    /**
     * Stored through setLongClickListener and attached to the content views on every bind; it
     * stays null until the setter is called.
     */
    private View.OnLongClickListener longClickListener;
    /**
     * Stored through setATUserLongClickListener and attached only to the peer avatar, when that
     * avatar's user id changes.
     */
    private View.OnLongClickListener atUserLongClickListener;

    /**
     * Kept as a field so the buttons inside the dialog can reach it to close or dismiss it.
     */
    private TiDialogGlobal resendDialog;
    /**
     * The message this row shows now; the instance listeners read it when clicked, so they always
     * act on the current binding rather than on the one that existed when the listener was made.
     */
    private TiChatMessage message;

    /**
     * Looks each child view up once and wires the click listeners that do not depend on the
     * message; listeners that depend on the message are attached in setMessage and
     * bindMessageContent.
     */
    public MessageHolder(View itemView) {
        super(itemView);

        rootView = itemView;

        // Every lookup is cast to its expected type, so the layout must hold each of these ids
        // with a matching view class.
        chatMainLayout = (RelativeLayout) rootView.findViewById(R.id.chat_main_layout);
        peerHeadPic = (ImageView) rootView.findViewById(R.id.peer_headpic);
        selfTextLayout = (RelativeLayout) rootView.findViewById(R.id.self_text_layout);
        peerTextLayout = (RelativeLayout) rootView.findViewById(R.id.peer_text_layout);
        sendStateView = (ImageView) rootView.findViewById(R.id.send_message_state);
        peerText = (TextView) rootView.findViewById(R.id.peer_text);
        peerImage = (ImageView) rootView.findViewById(R.id.peer_image);
        // The listener fields below are instance initialisers, which Java runs after super() and
        // before this body, so ImageListener and the others are already non-null here.
        peerImage.setOnClickListener(ImageListener);
        peerVoice = (Item_Chat_Message_Voice) rootView.findViewById(R.id.peer_voice);
        peerVoice.setOnClickListener(VoiceListener);
        communityImgReminder = rootView.findViewById(R.id.community_img_reminder);
        voiceDownloadingBar = (ProgressBar) rootView.findViewById(R.id.voice_downloading_pb);
        peerName = (TextView) rootView.findViewById(R.id.peer_name);
        selfHeadPic = (ImageView) rootView.findViewById(R.id.self_headpic);
        selfText = (TextView) rootView.findViewById(R.id.self_text);
        selfImage = (ImageView) rootView.findViewById(R.id.self_image);
        selfImage.setOnClickListener(ImageListener);
        selfVoice = (Item_Chat_Message_Voice) rootView.findViewById(R.id.self_voice);
        selfVoice.setOnClickListener(VoiceListener);
        chatTimestamp = (TextView) rootView.findViewById(R.id.chat_timestamp);
        selfVideo = (Item_Chat_Message_Video) rootView.findViewById(R.id.self_video);
        selfVideo.setOnClickListener(videoClickListener);
        selfBonusPacket = (Item_Chat_Message_BonusPacket) rootView.findViewById(R.id.self_bonuspacket);
        selfBonusPacket.setOnClickListener(bonusClickListener);
        peerSourceName = (TextView) rootView.findViewById(R.id.peer_source_name);
        peerFile = (Item_Chat_Message_File) rootView.findViewById(R.id.peer_file);
        peerFile.setOnClickListener(FileListener);
        selfFile = (Item_Chat_Message_File) rootView.findViewById(R.id.self_file);
        selfFile.setOnClickListener(FileListener);
        peerVCard = (Item_Chat_Message_VCard) rootView.findViewById(R.id.peer_vcard);
        peerVCard.setOnClickListener(VCardListener);
        selfVCard = (Item_Chat_Message_VCard) rootView.findViewById(R.id.self_vcard);
        selfVCard.setOnClickListener(VCardListener);
        peerSocial = (Item_Chat_Message_Social) rootView.findViewById(R.id.peer_social);
        peerSocial.setOnClickListener(SocialListener);
        selfSocial = (Item_Chat_Message_Social) rootView.findViewById(R.id.self_social);
        selfSocial.setOnClickListener(SocialListener);
        peerVideo = (Item_Chat_Message_Video) rootView.findViewById(R.id.peer_video);
        peerVideo.setOnClickListener(videoClickListener);
        peerBonusPacket = (Item_Chat_Message_BonusPacket) rootView.findViewById(R.id.peer_bonuspacket);
        peerBonusPacket.setOnClickListener(bonusClickListener);
        chatMessageLayout = (RelativeLayout) rootView.findViewById(R.id.chat_message_layout);
        chatMessageTip = (TextView) rootView.findViewById(R.id.chat_message_tip);
        chatMessageBonus = (TextView) rootView.findViewById(R.id.chat_message_bonus);
        peerBonusExpire = (Item_Chat_Message_BonusExpire) rootView.findViewById(R.id.peer_bonusexpire);
    }


    /**
     * Opens the picture viewer for the bound message by parsing the Description header into a
     * TiFileDescription.
     */
    public final View.OnClickListener ImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The Description header must be present; getHeader's result is used without a null
            // check.
            TiFileDescription file = TiObjectConverter.getObject(TiFileDescription.class, message.message.getHeader(TiHeaderType.Description).getValue());
            if (file != null) {
                String url = null;
                // A remote fileUrl takes priority over a local fileName; when both are null
                // nothing opens.
                if (file.fileUrl != null) {
                    url = file.fileUrl;
                } else if (file.fileName != null) {
                    url = file.fileName;
                }

                if (url != null) {
                    // Only ChatActivity offers showPicList, so in any other host the click does
                    // nothing.
                    if (itemView.getContext() instanceof ChatActivity) {
                        ((ChatActivity) itemView.getContext()).showPicList(url);
                    }
                }
            }
        }
    };


    /**
     * Opens the file detail screen with the parsed description plus the session and source ids of
     * the bound message.
     */
    public final View.OnClickListener FileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A message without a Description header is ignored instead of opening an empty
            // screen.
            if (message.message.getHeader(TiHeaderType.Description) != null) {
                TiFileDescription file = TiFileDescription.getObj(message.message.getHeader(TiHeaderType.Description).getValue());
                FileDetailActivity.startActivity(v.getContext(), file, message.sessionId, message.sourceId);

            }
        }
    };

    /**
     * Opens the contact page for a shared business card; the card's user data is stored as an
     * object in header key 10.
     */
    public final View.OnClickListener VCardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                // Goes through the holder kept in the view's tag, which the VCARD branch of
                // bindMessageContent sets before this can be clicked.
                TiUserInfo u =
                        TiObjectConverter.getObject(TiUserInfo.class, ((MessageHolder) v.getTag()).getMessage().message.getHeader((byte) 10).getValue());
                ContactDetailActivity.goToContactDetailActivity(v.getContext(), u);
            }
        }
    };

    /**
     * Opens the shared social post: the event screen for SOCIALEVENT content, otherwise the social
     * screen, with an anonymous flag for ANONYMOUSSOCIAL.
     */
    public final View.OnClickListener SocialListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                TiSocialMessage content =
                        TiObjectConverter.getObject(TiSocialMessage.class, ((MessageHolder) v.getTag()).getMessage().message.getHeader((byte) 10).getValue());
                Intent i = new Intent(v.getContext(), SocialMainContentActivity.class);
                // The Intent built above is replaced on this branch, so for events the social
                // activity is never started.
                if (content.ContentType == TiSocialType.SOCIALEVENT) {
                    // Clears the target activity's static content field before launching, so a
                    // post opened earlier is not kept there when the new contentID is passed.
                    EventMainContentActivity._eventContent = null;
                    i = new Intent(v.getContext(), EventMainContentActivity.class);
                    i.putExtra("CommentType", -1);
                    i.putExtra("contentID", content.ContentId);
                } else {
                    // Same reset for the social screen; both branches pass CommentType -1 and the
                    // ContentId.
                    SocialMainContentActivity._mainContent = null;
                    if (content.ContentType == TiSocialType.ANONYMOUSSOCIAL) {
                        i.putExtra("anonymous", true);
                    } else {
                        i.putExtra("anonymous", false);
                    }
                    i.putExtra("CommentType", -1);
                    i.putExtra("contentID", content.ContentId);
                }
                v.getContext().startActivity(i);
            }
        }
    };

    /**
     * Opens the guild introduction page for a URL card; the URL comes from the text view's tag,
     * which the URLMESSAGE branch sets.
     */
    public final View.OnClickListener urlMessageInfoListener =new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (v.getTag()!=null){
                // toString is used so any non-null tag works, but only the URLMESSAGE branch
                // attaches this listener.
                String url= v.getTag().toString();
               Intent i = new Intent(v.getContext(),GuildIntroductionActivity.class);
                i.putExtra("_URL",url);
                v.getContext().startActivity(i);
            }
        }
    };





    /**
     * AmrDecoder calls this with a Boolean; on false, and only for received messages inside
     * ChatActivity, the activity is asked to check auto-play from this row's adapter position.
     */
    private TiCallback<Boolean> voicePlayCallback = new TiCallback<Boolean>() {
        @Override
        public void process(Boolean aBoolean) {
            // getAdapterPosition is read when the callback runs, so it gives the row's position at
            // that moment rather than at click time.
            if (!aBoolean && message.sendMark == TiChatMessage.RECEVIED && itemView.getContext() instanceof ChatActivity) {
                ((ChatActivity) itemView.getContext()).checkAutoPlayVoice(getAdapterPosition());
            }
        }
    };
    /**
     * Plays the bound voice message: it marks the clicked view as playing, then plays a local
     * clip, plays a cached remote clip, or downloads the remote clip and then plays it.
     */
    public final View.OnClickListener VoiceListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The not-cached marker is hidden as soon as the user taps, even before any download
            // completes.
            communityImgReminder.setVisibility(View.GONE);


            // Playback stops only when the tap is on a different view; tapping the same view again
            // falls through and starts playback once more.
            if (v != currentVoiceView) {
                AmrDecoder.stopPlay();
            }

            // The clicked view becomes the shared current view, so stopPlayVoice and later taps
            // know which row to reset.
            currentVoiceView = (Item_Chat_Message_Voice) v;
            currentVoiceView.play(true);

            // The Description header must be present; a null parse result shows the missing-file
            // toast instead of playing.
            final TiFileDescription file = TiObjectConverter.getObject(TiFileDescription.class, message.message.getHeader(TiHeaderType.Description).getValue());
            // A null fileUrl marks a clip recorded on this device, stored under its fileName;
            // otherwise the cache path is voice folder + sessionId + fileUrl.
            if (file == null) {
                HuiyouApplication.getInstance().shortToast("语音文件不存在");
            } else if (file.fileUrl == null) {
                //本地语音文件
                File localFile = new File(Consts.getUserLocalVoicePath() + file.fileName);
                // The file must exist and its canonical path must stay inside the voice folder;
                // for example, a fileName of "../x.amr" resolves outside it and gets the toast.
                if (localFile.exists() && isInsideVoiceFolder(localFile)) {
                    playingVoiceUrl = file.fileName;
                    AmrDecoder.play(Consts.getUserLocalVoicePath() + file.fileName, voicePlayCallback);
                } else {
                    HuiyouApplication.getInstance().shortToast("语音文件不存在");
                }
            } else {
                // Remote clips are cached per session: with sessionId 42 and fileUrl "a.amr" the
                // path is the voice folder followed by "42a.amr", with no separator between the
                // two parts.
                File localFile = new File(Consts.getUserLocalVoicePath() + message.sessionId + file.fileUrl);

                // The folder check comes before the existence check, so a path that escapes the
                // folder never reaches the decoder or the downloader.
                if (!isInsideVoiceFolder(localFile)) {
                    HuiyouApplication.getInstance().shortToast("语音文件不存在");
                } else if (localFile.exists()) {
                    playingVoiceUrl = file.fileUrl;
                    // Playback of a cached clip starts after a 200 ms delay posted on the view,
                    // not at once.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AmrDecoder.play(Consts.getUserLocalVoicePath() + message.sessionId + file.fileUrl, voicePlayCallback);
                        }
                    }, 200);

                } else if (file.fileUrl != null) {
                    // The progress bar is shown before the download starts and is hidden only on a
                    // progress value of 100 or -1.
                    voiceDownloadingBar.setVisibility(View.VISIBLE);
                    // Downloads to the same per-session path that is checked above, so the next
                    // tap finds the file cached; the expected length comes from fileLength.
                    TiHttpDownloader.download(Consts.PREFIX_VOICE_URL + file.fileUrl, file.fileLength, Consts.getUserLocalVoicePath() + message.sessionId + file.fileUrl, new TiCallback() {
                        @Override
                        public void process(Object o) {
                            onDownloadProgress((Integer) o);
                        }

                        public void onDownloadProgress(Integer progress) {

                            // Only two progress values are handled: 100 plays the clip, -1 reports
                            // failure, and any other value is ignored.
                            if (progress == 100) {

                                // Checks that the file exists again after completion before it
                                // sets playingVoiceUrl and schedules playback.
                                File localFile = new File(Consts.getUserLocalVoicePath() + message.sessionId + file.fileUrl);

                                if (localFile.exists()) {
                                    playingVoiceUrl = file.fileUrl;
                                    // Posting to v moves the bar change and the playback start
                                    // onto the view's thread after a 200 ms delay.
                                    v.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            voiceDownloadingBar.setVisibility(View.GONE);
                                            AmrDecoder.play(Consts.getUserLocalVoicePath() + message.sessionId + file.fileUrl, voicePlayCallback);
                                        }
                                    }, 200);
                                }
                            } else if (progress == -1) {
                                //failed
                                v.post(new Runnable() {
                                    // On failure the bar is hidden and a retry toast is shown;
                                    // playingVoiceUrl is not set, so the row is not restored as
                                    // playing.
                                    @Override
                                    public void run() {
                                        voiceDownloadingBar.setVisibility(View.GONE);
                                        HuiyouApplication.getInstance().shortToast("请重试");

                                    }
                                });
                            }
                        }
                    });
                } else {
                    HuiyouApplication.getInstance().shortToast("语音文件不存在");
                }
            }
        }

    };

    /**
     * Delegates the tap to the video item view itself; the bound file description reaches it
     * through setFileDesc during binding.
     */
    private View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((Item_Chat_Message_Video) v).click();
        }
    };

    /**
     * Queries the red packet's current status before showing anything, then opens a dialog or the
     * details screen according to the packet side, the order type and the status key.
     */
    private View.OnClickListener bonusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The order comes from the clicked view, set by the BONUSPACKET branch; without an
            // order or its orderString the tap does nothing.
            final TiBonusOrder order = ((Item_Chat_Message_BonusPacket) v).getOrder();
            if (order != null && order.orderString != null) {
                // The result comes back through a callback, so all UI work is posted to itemView
                // to run on the main thread.
                BonusProcessor.getBonusStatus(order.orderString, new TiCallback<TiMessage>() {
                    @Override
                    public void process(TiMessage tiMessage) {
                        onBonusStatus(tiMessage);
                    }

                    public void onBonusStatus(final TiMessage tiMessage) {
                        // A null tiMessage means the query failed and leads to the failure toast
                        // in the else branch.
                        itemView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (tiMessage != null) {

                                    // The status key is read as an int from header key 7 of the
                                    // reply; that header must be present.
                                    int key = tiMessage.getHeader((byte) 7).getInt();

                                    // The view id tells the two sides apart: self_bonuspacket
                                    // means the current user sent the packet, peer_bonuspacket
                                    // means someone else did.
                                    switch (v.getId()) {
                                        case R.id.self_bonuspacket:
                                            TiUserInfo userInfo = LoginInfo.getInstance().userInfo;
                                            // Only order types 1 and 2 are handled for own
                                            // packets; type 1 always opens the details screen,
                                            // whatever the key.
                                            switch (order.type) {
                                                case 1:
                                                    RedEnvelopeDetailsActivity.gotoRedEnvelopeDetailsActivity(itemView.getContext(), order, userInfo, true);
                                                    break;
                                                case 2:
                                                    // For type 2, keys 1, 4, 5 and 6 show the dialog and
                                                    // keys 2 and 3 open the details screen; any other
                                                    // key does nothing.
                                                    switch (key) {
                                                        case 5:
                                                        case 1:
                                                        case 4:
                                                        case 6:
                                                            RedEnvelopeDialog dialog = new RedEnvelopeDialog(itemView.getContext(), order, userInfo, tiMessage, true);
                                                            dialog.show();
                                                            break;
                                                        case 2:
                                                        case 3:
                                                            RedEnvelopeDetailsActivity.gotoRedEnvelopeDetailsActivity(itemView.getContext(), order, userInfo, true);
                                                            break;

                                                    }
                                                    break;

                                            }

                                            break;
                                        // For a peer packet the sender's info is built for the
                                        // dialog or the details screen.
                                        case R.id.peer_bonuspacket:
                                            TiUserInfo _userInfo = new TiUserInfo();

                                            // A null sourceId marks a one-to-one chat, where the
                                            // sessionId is the peer's user id.
                                            if (message.sourceId == null) {
                                                //个人
                                                _userInfo = TiUserInfoMap.get(message.sessionId);
                                            } else {
                                                //群
                                                _userInfo.userId = message.sourceId;
                                                _userInfo.nickName = peerName.getText().toString();

                                                // In a group the nickname is taken from the
                                                // displayed peer name and the picture from the group
                                                // member record, or from sourceUser when that record
                                                // has none.
                                                if (groupMember != null && groupMember.pictureUrl != null) {
                                                    _userInfo.pictureUrl = groupMember.pictureUrl;
                                                } else {
                                                    _userInfo.pictureUrl = sourceUser.pictureUrl;
                                                }
                                            }


                                            // Same key split as for own packets, with false as the
                                            // last argument of the dialog and of the details call.
                                            switch (key) {
                                                case 5:
                                                case 1:
                                                case 4:
                                                case 6:
                                                    new RedEnvelopeDialog(itemView.getContext(), order, _userInfo, tiMessage, false).show();
                                                    break;
                                                case 2:
                                                case 3:
                                                    RedEnvelopeDetailsActivity.gotoRedEnvelopeDetailsActivity(itemView.getContext(), order, _userInfo, false);
                                                    break;
                                            }

                                            break;

                                    }
                                } else {
                                    HuiyouApplication.getInstance().shortToast("查询红包状态失败...");
                                }
                            }
                        });

                    }
                });
            }
        }
    };

    /**
     * 判断该语音是否正在播放
     **/
    private static synchronized boolean isPlayingUrl(String url) {
        // Returns false while nothing is playing; otherwise compares by string equality with the
        // shared URL.
        return playingVoiceUrl == null ? false : url.equals(playingVoiceUrl);
    }

    /**
     * Resolves both paths canonically, so ".." segments and symbolic links are expanded before the
     * prefix test.
     */
    private static boolean isInsideVoiceFolder(File f) {
        try {
            String base = new File(Consts.getUserLocalVoicePath()).getCanonicalPath();
            String path = f.getCanonicalPath();
            // Appends a separator to the base unless it already ends with one, so for a base "/v"
            // a sibling folder such as "/v2/a.amr" is rejected while "/v/a.amr" is accepted.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the folder.
            return false;
        }
    }

    /**
     * Resets the shared voice state: it clears the playing URL and switches the current view's
     * icon to not playing; it does not call AmrDecoder.
     */
    public static final synchronized void stopPlayVoice() {
        if (currentVoiceView != null) {
            playingVoiceUrl = null;
            currentVoiceView.play(false);
        }
        // Cleared even when it was already null, so the next tap starts with no current view.
        currentVoiceView = null;
    }


    /**
     * Rebinds the row to m: it chooses notice or bubble, resolves sender name and avatar, updates
     * the send state, then binds the content of the side chosen by sendMark.
     */
    public void setMessage(TiChatMessage m) {
        message = m;

        String nickName = "";
        boolean isGroup = false;
        // Both this cast and later reads assume the stored message is a TiRequest.
        TiRequest req = (TiRequest) message.message;

        // Notify and GroupNotify messages show only the centred tip and hide the bubble layout;
        // any other method shows the bubble layout and the bonus text view.
        if (req.getMethod() == TiRequestMethod.Notify) {
            chatMessageTip.setVisibility(View.VISIBLE);
            chatMessageLayout.setVisibility(View.GONE);
            chatMessageBonus.setVisibility(View.GONE);

            if (req.getBody() != null) {
                chatMessageTip.setText(req.getBody().getString());
            } else {
                // With no body, events 17 and 18 get fixed texts; other events leave the tip text
                // unchanged.
                if (req.getEvent() == 17) {
                    chatMessageTip.setText("您已被移出群聊");

                } else if (req.getEvent() == 18) {
                    chatMessageTip.setText("群聊已解散");
                }
            }

        } else if (req.getMethod() == TiRequestMethod.GroupNotify) {
            chatMessageTip.setVisibility(View.VISIBLE);
            chatMessageLayout.setVisibility(View.GONE);
            chatMessageBonus.setVisibility(View.GONE);
            // Group notices use their body text or a generic fallback text.
            if (req.getBody() != null) {
                chatMessageTip.setText(req.getBody().getString());
            } else {
                chatMessageTip.setText("群通知");
            }

        } else {
            chatMessageTip.setVisibility(View.GONE);
            chatMessageLayout.setVisibility(View.VISIBLE);
            chatMessageBonus.setVisibility(View.VISIBLE);
        }

        // A negative sendMark hides the whole main layout, so only the notice set above can remain
        // visible.
        if (message.sendMark < 0) {
            chatMainLayout.setVisibility(View.GONE);
        } else {
            chatMainLayout.setVisibility(View.VISIBLE);
            String headUrl = "";

            // No sourceId means a one-to-one chat: the session id identifies the peer, whose
            // nickname and avatar come from TiUserInfoMap.
            if (m.sourceId == null) {
                long sessionId = m.sessionId;
                TiUserInfo u = TiUserInfoMap.get(sessionId);
                headUrl = u.getAvatar(true);
                nickName = u.getNickName();

            } else {
                // In a group the sender is sourceId; needLoad tells whether the cached user entry
                // still has to be fetched.
                sourceUser = TiUserInfoMap.get(m.sourceId);

                if (sourceUser.needLoad) {
                    // While the user is not loaded, the local group member record is preferred for
                    // both the nickname and the avatar.
                    groupMember = TiGroupDb.getGroupMember(HuiyouApplication.getInstance(), m.sessionId, m.sourceId);
                    if (groupMember != null) {
                        nickName = groupMember.getNickName();
                        headUrl = groupMember.getAvatar(true);
                    } else {
                        // Without a database record a placeholder member is built from the
                        // unloaded user, and the user is loaded asynchronously; headUrl stays
                        // empty, so the default avatar shows until the load finishes.
                        groupMember = new TiGroupMember();
                        if (sourceUser != null) {
                            groupMember.nickName = sourceUser.getNickName();
                            groupMember.pictureUrl = sourceUser.getAvatar(true);
                            // The load callback may arrive after this holder has been rebound, so
                            // it checks the binding before touching views.
                            TiUserInfoMap.load(m.sourceId, new TiCallback<TiUserInfo>() {
                                @Override
                                public void process(TiUserInfo tiUserInfo) {
                                    onUserLoaded(tiUserInfo);
                                }

                                public void onUserLoaded(final TiUserInfo tiUserInfo) {
                                    // Updates the name and avatar only if the holder still shows a
                                    // received message from the same sender; otherwise the result
                                    // is dropped.
                                    if (message.sourceId != null && tiUserInfo.getUserId() == message.sourceId && message.sendMark == TiChatMessage.RECEVIED) {
                                        itemView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                peerName.setText(tiUserInfo.getNickName());
                                                if (tiUserInfo.getAvatar(true) != null) {
                                                    ImageLoader.getInstance().displayImage(tiUserInfo.getAvatar(true), peerHeadPic, Consts.ROUNDIMGOPTION);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        // The placeholder's nickname is the one shown until the load callback
                        // replaces it.
                        nickName = groupMember.nickName;
                    }
                } else {
                    // With the user loaded, a non-empty group nickname from the database overrides
                    // the user's own nickname, while the avatar always comes from the user.
                    groupMember = TiGroupDb.getGroupMember(HuiyouApplication.getInstance(), m.sessionId, m.sourceId);

                    //从本地数据库中获取用户 群昵称
                    nickName = sourceUser.getNickName();
                    if (groupMember != null && groupMember.nickName != null && !groupMember.nickName.isEmpty()) {
                        nickName = groupMember.nickName;
                    }

                    headUrl = sourceUser.getAvatar(true);
                }
                // Marks group binding; it decides later whether the peer name label is shown.
                isGroup = true;
            }


            // A message still sending more than 30 s after its dateTime is marked failed on the
            // message object itself; for example, dateTime 10000 with a current time of 45000
            // gives 40000 < 45000, so it becomes SENDFAILED.
            if (message.sendMark == TiChatMessage.SENDING && (message.dateTime + 30000) < System.currentTimeMillis()) {
                message.sendMark = TiChatMessage.SENDFAILED;
            }

            // A failed message shows a static icon with no animation; while sending, the shared
            // spinner runs.
            if (message.sendMark == TiChatMessage.SENDFAILED) {
                sendStateView.setImageResource(R.drawable.pic_sendfailed);
                sendStateView.setAnimation(null);

                sendStateView.setVisibility(View.VISIBLE);
            } else if (message.sendMark == TiChatMessage.SENDING) {
                // setAnimation and startAnimation are both called, so the shared rotation starts
                // at once on this view.
                sendStateView.setImageResource(R.drawable.loading);
                sendStateView.setAnimation(sendingAnimation);
                sendStateView.startAnimation(sendingAnimation);

                sendStateView.setVisibility(View.VISIBLE);
            } else {
                // Any other state hides the icon with INVISIBLE, not GONE, so the space it takes
                // in the layout is kept.
                sendStateView.setAnimation(null);
                sendStateView.setImageResource(R.drawable.load_failed);
                sendStateView.setVisibility(View.INVISIBLE);
            }

            // The timestamp is hidden on every bind, so showTimeStamp must be called after
            // setMessage for it to stay visible.
            chatTimestamp.setVisibility(View.GONE);

            peerVideo.setVisibility(View.GONE);
            selfVideo.setVisibility(View.GONE);

            // A message without a body renders as an empty string instead of failing later in the
            // content binding.
            String body;
            if (message.message.getBody() == null) {
                body = "";
            } else {
                body = message.message.getBody().getString();
            }
            // Every state other than RECEVIED (sending, failed or sent) is drawn on the self side.
            if (message.sendMark != TiChatMessage.RECEVIED) {
                // The holder is stored in each view's tag so the shared listeners can get back to
                // it and to its message.
                selfTextLayout.setTag(this);
                selfText.setTag(this);
                selfVoice.setTag(this);
                selfImage.setTag(this);
                selfBonusPacket.setTag(this);

                // The whole self bubble is tappable for resend; the dialog appears only for failed
                // messages.
                selfTextLayout.setOnClickListener(resendListener);

                // Reattached on every bind, so a listener set after the first bind takes effect
                // from the next one.
                selfTextLayout.setOnLongClickListener(longClickListener);
                selfText.setOnLongClickListener(longClickListener);
                selfVoice.setOnLongClickListener(longClickListener);
                selfImage.setOnLongClickListener(longClickListener);
                selfVideo.setOnLongClickListener(longClickListener);
                selfBonusPacket.setOnLongClickListener(longClickListener);

                // The self side passes null for the expiry view, so expiry notices show no expiry
                // card on this side.
                bindMessageContent(message, body, peerSourceName, chatMessageBonus, selfText, selfImage, selfVoice, selfFile, selfVCard, selfSocial, selfVideo, selfBonusPacket, null);


                // The self avatar is loaded once per holder; the Long user id in its tag marks it
                // as done, and later binds skip it.
                if (selfHeadPic.getTag() == null) {
                    selfHeadPic.setOnClickListener(avatarClickListener);

                    // Any earlier image load is cancelled and the default picture set first, so a
                    // stale image is not left showing.
                    String selfPicUrl = LoginInfo.getInstance().userInfo.getAvatar(true);
                    selfHeadPic.setImageResource(R.drawable.img_defaulthead_nor);
                    selfHeadPic.setTag(LoginInfo.getInstance().userId);
                    ImageLoader.getInstance().cancelDisplayTask(selfHeadPic);
                    if (selfPicUrl != null && !selfPicUrl.isEmpty()) {
                        ImageLoader.getInstance().displayImage(selfPicUrl, selfHeadPic, Consts.ROUNDIMGOPTION);
                    } else {
                        selfHeadPic.setImageResource(R.drawable.img_defaulthead_nor);
                    }
                }

                // Red-packet pick notices hide both avatars, both bubbles and the name; only the
                // bonus text from bindMessageContent remains.
                if ((m.type == TiChatMessageType.BONUSPICKNOTICE)) {
                    selfHeadPic.setVisibility(View.GONE);
                    selfTextLayout.setVisibility(View.GONE);
                    peerTextLayout.setVisibility(View.GONE);
                    peerHeadPic.setVisibility(View.GONE);
                    this.peerName.setVisibility(View.GONE);
                } else {
                    selfHeadPic.setVisibility(View.VISIBLE);
                    selfTextLayout.setVisibility(View.VISIBLE);
                    peerTextLayout.setVisibility(View.GONE);
                    peerHeadPic.setVisibility(View.GONE);
                    this.peerName.setVisibility(View.GONE);
                }


            } else {
                // Peer views get the same holder tags as the self views for the shared listeners.
                peerTextLayout.setTag(this);
                peerText.setTag(this);
                peerVoice.setTag(this);
                peerImage.setTag(this);
                peerBonusPacket.setTag(this);


                peerTextLayout.setOnLongClickListener(longClickListener);
                peerText.setOnLongClickListener(longClickListener);
                peerVoice.setOnLongClickListener(longClickListener);
                peerImage.setOnLongClickListener(longClickListener);
                peerBonusPacket.setOnLongClickListener(longClickListener);
                peerVideo.setOnLongClickListener(longClickListener);

                // The name is set on every bind, but it is visible only in groups, as decided
                // below.
                this.peerName.setText(nickName);
                bindMessageContent(message, body, peerSourceName, chatMessageBonus, peerText, peerImage, peerVoice, peerFile, peerVCard, peerSocial, peerVideo, peerBonusPacket, peerBonusExpire);


                // The avatar belongs to sourceId when it is positive, otherwise to the session
                // peer.
                long userId = m.sessionId;
                if (m.sourceId != null && m.sourceId > 0) {
                    userId = m.sourceId;
                }

                // The avatar is reloaded only when the tagged user id differs, so rebinding to the
                // same sender keeps the current image and listeners.
                if (peerHeadPic.getTag() == null || (Long) peerHeadPic.getTag() != userId) {
                    peerHeadPic.setTag(userId);
                    peerHeadPic.setOnClickListener(avatarClickListener);
                    peerHeadPic.setOnLongClickListener(atUserLongClickListener);

                    peerHeadPic.setImageResource(R.drawable.img_defaulthead_nor);

                    ImageLoader.getInstance().cancelDisplayTask(peerHeadPic);
                    if (headUrl != null && !headUrl.isEmpty()) {
                        ImageLoader.getInstance().displayImage(headUrl, peerHeadPic, Consts.ROUNDIMGOPTION);
                    } else {
                        peerHeadPic.setImageResource(R.drawable.img_defaulthead_nor);
                    }
                }

                // Pick notices hide the peer side exactly as on the self side.
                if ((m.type == TiChatMessageType.BONUSPICKNOTICE)) {
                    selfHeadPic.setVisibility(View.GONE);
                    selfTextLayout.setVisibility(View.GONE);
                    peerTextLayout.setVisibility(View.GONE);
                    peerHeadPic.setVisibility(View.GONE);
                    this.peerName.setVisibility(View.GONE);
                } else {
                    selfHeadPic.setVisibility(View.GONE);
                    selfTextLayout.setVisibility(View.GONE);
                    peerHeadPic.setVisibility(View.VISIBLE);

                    // The sender's name is shown only in group chats.
                    if (isGroup) {
                        this.peerName.setVisibility(View.VISIBLE);
                    } else {
                        this.peerName.setVisibility(View.GONE);
                    }


                    peerTextLayout.setVisibility(View.VISIBLE);
                }


            }
        }
    }

    /**
     * Shared by both sides: the caller passes that side's views, and each type shows exactly one
     * content view and hides the rest, because a recycled row may still show another type's view.
     */
    private void bindMessageContent(final TiChatMessage message, String body, TextView source_name, TextView messageBonus, TextView textView, ImageView imageView, Item_Chat_Message_Voice voiceView, Item_Chat_Message_File fileView, Item_Chat_Message_VCard VCard, final Item_Chat_Message_Social Social, Item_Chat_Message_Video Video, Item_Chat_Message_BonusPacket BonusPacket, final Item_Chat_Message_BonusExpire peerBonusExpire) {

        // Resets state that only some types set: the text click handler, the source name and the
        // bonus text.
        textView.setOnClickListener(null);
        source_name.setVisibility(View.GONE);
        messageBonus.setVisibility(View.GONE);
        // Only the peer side passes an expiry view, so it is null on the self side.
        if (peerBonusExpire != null) {
            peerBonusExpire.setVisibility(View.GONE);
        }

        // Each case sets all visibilities it needs; the type constants come from
        // TiChatMessageType.
        switch (message.type) {
            case TiChatMessageType.MESSAGE:
                textView.setText(TiEmojiHelper.findEmoji(body, rootView.getContext(), 24));
                textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                voiceView.setVisibility(View.GONE);
                fileView.setVisibility(View.GONE);
                VCard.setVisibility(View.GONE);
                Social.setVisibility(View.GONE);
                communityImgReminder.setVisibility(View.GONE);
                Video.setVisibility(View.GONE);
                BonusPacket.setVisibility(View.GONE);
                break;

            case TiChatMessageType.VOICE:

                // The view is reset to not playing before the checks below, so a recycled row does
                // not keep another message's playing state.
                voiceView.play(false);

                textView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                voiceView.setVisibility(View.VISIBLE);
                fileView.setVisibility(View.GONE);
                VCard.setVisibility(View.GONE);
                Social.setVisibility(View.GONE);
                Video.setVisibility(View.GONE);
                BonusPacket.setVisibility(View.GONE);

                // The Description header is required here; the cache path matches the one
                // VoiceListener downloads to.
                final TiFileDescription file = TiObjectConverter.getObject(TiFileDescription.class, message.message.getHeader(TiHeaderType.Description).getValue());
                // Whether this path exists decides if the not-cached marker is shown.
                File localFile = new File(Consts.getUserLocalVoicePath() + message.sessionId + file.fileUrl);
                if (localFile.exists()) {
                    communityImgReminder.setVisibility(View.GONE);
                    // If AmrDecoder reports this cached path as playing, the view is marked
                    // playing and becomes the shared current view.
                    if (AmrDecoder.checkPlaying(Consts.getUserLocalVoicePath() + message.sessionId + file.fileUrl)) {
                        currentVoiceView = voiceView;
                        currentVoiceView.play(true);
                    }
                } else {
                    communityImgReminder.setVisibility(View.VISIBLE);
                }

                // Any parse or header error is swallowed, leaving the previous length and playing
                // state in place.
                try {
                    TiFileDescription desc = TiFileDescription.getObj(message.message.getHeader(TiHeaderType.Description).getValue());
                    // The shown length is fileLength divided by 1600, rounded up; for example,
                    // 4000 gives 2.5 and so 3, and 0 gives 0.
                    voiceView.setVoiceLength((int) Math.ceil((double) desc.fileLength / 1600d));
                    // The key matches how VoiceListener stores playingVoiceUrl: fileUrl for remote
                    // clips and fileName for local ones.
                    if (desc.fileUrl != null) {
                        if (isPlayingUrl(desc.fileUrl)) {
                            currentVoiceView = voiceView;
                            voiceView.play(true);
                        }
                    } else {
                        if (isPlayingUrl(desc.fileName)) {
                            currentVoiceView = voiceView;
                            voiceView.play(true);
                        }
                    }
                } catch (Exception e) {

                }

                break;
            case TiChatMessageType.IMAGE:

                // A parse failure or null result is replaced by TiFileDescription.getObj(null),
                // whose fileUrl then decides which branch follows.
                TiFileDescription desc = null;
                try {
                    desc = TiFileDescription.getObj(message.message.getHeader(TiHeaderType.Description).getValue());
                } catch (Exception e) {
                }
                if (desc == null) {
                    desc = TiFileDescription.getObj(null);
                }
                String uri = desc.fileUrl;


                // Any pending load on this recycled image view is cancelled first, so an earlier
                // message's image cannot arrive late.
                ImageLoader.getInstance().cancelDisplayTask(imageView);
                if (uri != null) {
                    // Remote images load a thumbnail built from the thumbnail prefix plus fileUrl,
                    // with a placeholder shown while loading.
                    if (imageView.getTag() == null || !imageView.getTag().equals(uri)) {
                        uri = Consts.PREFIX_IMAGES_THUMB_URL + desc.fileUrl;
                        imageView.setImageResource(R.drawable.chat_pic_nor);
                        ImageLoader.getInstance().displayImage(uri, imageView);
                    }
                } else {
                    // A local image shows its temporary thumbnail, built from the temp thumb path
                    // plus fileName.
                    imageView.setImageURI(Uri.parse(Consts.getUserTempThumbPath() + desc.fileName));
                }

                imageView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                voiceView.setVisibility(View.GONE);
                fileView.setVisibility(View.GONE);
                VCard.setVisibility(View.GONE);
                Social.setVisibility(View.GONE);
                communityImgReminder.setVisibility(View.GONE);
                Video.setVisibility(View.GONE);
                BonusPacket.setVisibility(View.GONE);
                break;

            case TiChatMessageType.FILE:
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                voiceView.setVisibility(View.GONE);
                VCard.setVisibility(View.GONE);
                Social.setVisibility(View.GONE);
                fileView.setVisibility(View.VISIBLE);
                communityImgReminder.setVisibility(View.GONE);
                Video.setVisibility(View.GONE);
                BonusPacket.setVisibility(View.GONE);
                // As for images, a failed parse falls back to getObj(null) before the file view is
                // filled.
                TiFileDescription desc1 = null;
                try {
                    desc1 = TiFileDescription.getObj(message.message.getHeader(TiHeaderType.Description).getValue());
                } catch (Exception e) {
                }
                // Tagged with this holder, like the other content views, for the long-click
                // listener.
                fileView.setTag(this);
                if (desc1 == null) {
                    desc1 = TiFileDescription.getObj(null);
                }
                fileView.setValue(desc1);

                fileView.setOnLongClickListener(longClickListener);
                break;
            case TiChatMessageType.VCARD:

                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                voiceView.setVisibility(View.GONE);
                fileView.setVisibility(View.GONE);
                Social.setVisibility(View.GONE);
                VCard.setVisibility(View.VISIBLE);
                communityImgReminder.setVisibility(View.GONE);
                Video.setVisibility(View.GONE);
                BonusPacket.setVisibility(View.GONE);

                // The card data is a TiUserInfo object stored in header key 10; without it a
                // placeholder user is created with an empty string.
                if (message.message.getHeader((byte) 10) != null) {
                    TiUserInfo u = TiObjectConverter.getObject(TiUserInfo.class, message.message.getHeader((byte) 10).getValue());
                    VCard.setChatMessageVcard(u);
                } else {
                    TiUserInfo failUser = new TiUserInfo("");
                    VCard.setChatMessageVcard(failUser);
                }

                VCard.setTag(this);
                VCard.setOnLongClickListener(longClickListener);
                break;
            // URL messages are drawn like plain text with emoji; no click handler is attached
            // here.
            case TiChatMessageType.URL:
                textView.setText(TiEmojiHelper.findEmoji(body, rootView.getContext(), 24));
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                voiceView.setVisibility(View.GONE);
                fileView.setVisibility(View.GONE);
                VCard.setVisibility(View.GONE);
                Social.setVisibility(View.GONE);
                communityImgReminder.setVisibility(View.GONE);
                Video.setVisibility(View.GONE);
                BonusPacket.setVisibility(View.GONE);
                break;
            case TiChatMessageType.SOCIALMESSAGE:

                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                voiceView.setVisibility(View.GONE);
                fileView.setVisibility(View.GONE);
                VCard.setVisibility(View.GONE);
                Social.setVisibility(View.VISIBLE);
                communityImgReminder.setVisibility(View.GONE);
                Video.setVisibility(View.GONE);
                BonusPacket.setVisibility(View.GONE);

                // Header key 10 holds the shared post; when it is missing, a plain SOCIAL
                // placeholder with an empty summary is shown.
                if (message.message.getHeader((byte) 10) != null) {
                    TiSocialMessage content = TiObjectConverter.getObject(TiSocialMessage.class, message.message.getHeader((byte) 10).getValue());
                    Social.setChatMessageSocial(content);
                } else {
                    TiSocialMessage failContent = new TiSocialMessage();
                    failContent.ContentType = TiSocialType.SOCIAL;
                    failContent.Summary = "";
                    Social.setChatMessageSocial(failContent);
                }

                Social.setTag(this);
                Social.setOnLongClickListener(longClickListener);
                break;
            // Both video types share one view; the type is passed on so the view can tell them
            // apart.
            case TiChatMessageType.VIDEO:
            case TiChatMessageType.VIDEOCLIP:
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                voiceView.setVisibility(View.GONE);
                fileView.setVisibility(View.GONE);
                VCard.setVisibility(View.GONE);
                Social.setVisibility(View.GONE);
                communityImgReminder.setVisibility(View.GONE);
                BonusPacket.setVisibility(View.GONE);

                Video.setVisibility(View.VISIBLE);
                Video.setTag(this);

                // Without a Description header the view keeps whatever file description it had
                // before.
                if (message.message.getHeader(TiHeaderType.Description) != null) {
                    TiFileDescription desc2 = TiFileDescription.getObj(message.message.getHeader(TiHeaderType.Description).getValue());
                    Video.setFileDesc(desc2, message.type);
                }
                break;
            case TiChatMessageType.BONUSPACKET:
                //红包
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                voiceView.setVisibility(View.GONE);
                fileView.setVisibility(View.GONE);
                VCard.setVisibility(View.GONE);
                Social.setVisibility(View.GONE);
                communityImgReminder.setVisibility(View.GONE);
                Video.setVisibility(View.GONE);

                BonusPacket.setVisibility(View.VISIBLE);
                // Header key 10 holds the red-packet order, which feeds both the text and the
                // click handler.
                TiHeader desc2 = message.message.getHeader((byte) 10);
                if (desc2 != null) {
                    TiBonusOrder order = TiObjectConverter.getObject(TiBonusOrder.class, desc2.getValue());

                    BonusPacket.setContentString(order.body);
                    BonusPacket.setTag(this);
                    BonusPacket.setOrder(order);
                    BonusPacket.setOnLongClickListener(longClickListener);
                }
                break;

            case TiChatMessageType.URLMESSAGE:
                // A link card: title goes to the source name, description to the text, and the URL
                // into the text view's tag for urlMessageInfoListener.
                TiHeader h = message.message.getHeader((byte) 10);

                if (h != null) {
                    TiURLMessageInfo info = TiObjectConverter.getObject(TiURLMessageInfo.class, h.getValue());
                    source_name.setText(info.title);
                    textView.setText(info.desc);
                    source_name.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    fileView.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                    voiceView.setVisibility(View.GONE);
                    VCard.setVisibility(View.GONE);
                    Social.setVisibility(View.GONE);
                    communityImgReminder.setVisibility(View.GONE);
                    Video.setVisibility(View.GONE);
                    BonusPacket.setVisibility(View.GONE);
                    // The tag holds the URL string here, unlike the holder tags used for other
                    // content views.
                    textView.setTag(info.url);
                    textView.setOnClickListener(urlMessageInfoListener);
                }


                break;

            // Guild notices show a source name and then either text or a file card, depending on
            // the Description header.
            case TiChatMessageType.GUILDNOTICE:
                // Header key 5 holds the name directly; without it the name is looked up
                // asynchronously.
                TiHeader cp = message.message.getHeader((byte) 5);
                if (cp != null) {
                    // The message id in the tag identifies the binding, so a late search result
                    // can tell if the row has moved on.
                    source_name.setTag(message.messageId);
                    source_name.setText(cp.getString());
                    source_name.setVisibility(View.VISIBLE);
                } else {
                    source_name.setText("");
                    source_name.setTag(message.messageId);
                    source_name.setVisibility(View.VISIBLE);
                    final TiSearchModel m = new TiSearchModel();

                    // Header key 3 supplies the search id and must be present when key 5 is
                    // absent.
                    m.searchId = message.message.getHeader((byte) 3).getLong();

                    ServiceProcessor.searchGuildByConditions(m, null, new TiCallback<ArrayList<TiGuildInfo>>() {
                        @Override
                        public void process(ArrayList<TiGuildInfo> tiGuildInfos) {
                            onGuildsLoaded(tiGuildInfos);
                        }

                        public void onGuildsLoaded(final ArrayList<TiGuildInfo> tiGuildInfos) {
                            if (tiGuildInfos != null && tiGuildInfos.size() > 0) {
                                // The first guild's name is applied only if the tag still equals
                                // this message's id.
                                if (source_name.getTag().equals(message.messageId)) {
                                    source_name.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            source_name.setText(tiGuildInfos.get(0).guildName);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }

                // Without a Description header the notice is drawn as emoji text.
                TiHeader descHeader = message.message.getHeader(TiHeaderType.Description);
                // The break inside this if ends the case early, so the file branch below runs only
                // when the header exists.
                if (descHeader == null) {
                    textView.setText(TiEmojiHelper.findEmoji(body, rootView.getContext(), 24));

                    imageView.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    voiceView.setVisibility(View.GONE);
                    fileView.setVisibility(View.GONE);
                    VCard.setVisibility(View.GONE);
                    Social.setVisibility(View.GONE);
                    communityImgReminder.setVisibility(View.GONE);
                    Video.setVisibility(View.GONE);
                    BonusPacket.setVisibility(View.GONE);
                    break;
                }
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                voiceView.setVisibility(View.GONE);
                VCard.setVisibility(View.GONE);
                Social.setVisibility(View.GONE);
                communityImgReminder.setVisibility(View.GONE);
                fileView.setVisibility(View.VISIBLE);

                Video.setVisibility(View.GONE);
                BonusPacket.setVisibility(View.GONE);
                TiFileDescription fileDesc = null;

                try {
                    fileDesc = TiFileDescription.getObj(descHeader.getValue());
                } catch (Exception e) {
                }
                fileView.setTag(this);
                // If the description fails to parse, the row falls back to the body text and hides
                // the file view.
                if (fileDesc == null) {
                    textView.setVisibility(View.VISIBLE);
                    fileView.setVisibility(View.GONE);
                    textView.setText(TiEmojiHelper.findEmoji(body, rootView.getContext(), 24));
                    break;
                }
                fileView.setValue(fileDesc);

                fileView.setOnLongClickListener(longClickListener);

                break;
            // A recall always uses the holder's own tip and layout instead of the passed views,
            // turning the row into a centred notice.
            case TiChatMessageType.RECALL:
                String newBody = getRecallText(message.message);
                // The text comes from getRecallText, which depends on who sent the message and
                // whether the sender is loaded.
                chatMessageTip.setVisibility(View.VISIBLE);
                chatMessageLayout.setVisibility(View.GONE);
                chatMessageTip.setText(newBody);

                communityImgReminder.setVisibility(View.GONE);
                Video.setVisibility(View.GONE);
                BonusPacket.setVisibility(View.GONE);
                break;
            // The pick notice text comes from the body; setMessage already hides the avatars and
            // bubbles for this type.
            case TiChatMessageType.BONUSPICKNOTICE:
                TiHeader bp = message.message.getBody();
                if (bp != null) {
                    messageBonus.setVisibility(View.VISIBLE);
                    messageBonus.setText(bp.getString());
                    imageView.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                    voiceView.setVisibility(View.GONE);
                    fileView.setVisibility(View.GONE);
                    VCard.setVisibility(View.GONE);
                    Social.setVisibility(View.GONE);
                    communityImgReminder.setVisibility(View.GONE);
                    Video.setVisibility(View.GONE);
                    BonusPacket.setVisibility(View.GONE);
                } else {
                    // With no body, the whole bubble layout is hidden, so the row shows nothing
                    // beyond what setMessage chose.
                    chatMessageLayout.setVisibility(View.GONE);
                    messageBonus.setVisibility(View.GONE);
                }
                break;

            // Expiry notices show their card only on the peer side and only with a body; the
            // details link opens the red-packet record screen.
            case TiChatMessageType.BONUSEXPIRENOTICE:
                TiHeader bpt = message.message.getBody();
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                voiceView.setVisibility(View.GONE);
                fileView.setVisibility(View.GONE);
                VCard.setVisibility(View.GONE);
                Social.setVisibility(View.GONE);
                communityImgReminder.setVisibility(View.GONE);
                Video.setVisibility(View.GONE);
                BonusPacket.setVisibility(View.GONE);
                // Here the bonus text is hidden only when the card is shown; otherwise it stays
                // hidden from the reset at the top.
                if (bpt != null && peerBonusExpire != null) {
                    peerBonusExpire.setVisibility(View.VISIBLE);
                    peerBonusExpire.setBonusExpireContent(bpt.getString());
                    peerBonusExpire.setOnClickDetailsListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(itemView.getContext(), RedEnvelopeRecordActivity.class);
                            itemView.getContext().startActivity(i);
                        }
                    });
                    messageBonus.setVisibility(View.GONE);
                }
                break;
            // Unknown types show a fixed text asking the user to upgrade, in the plain text view.
            default:
                textView.setText("当前客户端不支持此消息类型，请升级客户端");

                textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                voiceView.setVisibility(View.GONE);
                fileView.setVisibility(View.GONE);
                VCard.setVisibility(View.GONE);
                Social.setVisibility(View.GONE);
                communityImgReminder.setVisibility(View.GONE);
                Video.setVisibility(View.GONE);
                BonusPacket.setVisibility(View.GONE);
                messageBonus.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Builds the recall notice: a "you recalled" text for own messages, the quoted nickname for a
     * loaded sender, and a generic text otherwise.
     */
    private String getRecallText(TiMessage req) {
        String result = "撤回了一条消息";
        // The sender is sourceId in groups, otherwise the session peer.
        long sourceId = message.sessionId;
        if (message.sourceId != null) {
            sourceId = message.sourceId;
        }
        // Every state other than RECEVIED counts as the current user's own message.
        if (message.sendMark != TiChatMessage.RECEVIED) {
            result = "你撤回了一条消息";
        } else {
            TiUserInfo u = TiUserInfoMap.get(sourceId);
            //该用户已经加载过
            if (u != null && !u.needLoad) {
                // A nickname is used only once the user has been loaded, so an unloaded sender
                // gets the generic text.
                result = "\"" + u.getNickName() + "\"" + "撤回了一条消息";
            }
        }
        return result;
    }

    /**
     * Must be called before setMessage; each bind reads this field to attach the listener.
     */
    public void setLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * Applied only when the peer avatar's user id changes in setMessage, so it must be set before
     * the first bind.
     */
    public void setATUserLongClickListener(View.OnLongClickListener atUseronLongClickListener) {
        atUserLongClickListener = atUseronLongClickListener;
    }


    /**
     * Offers to resend a failed message; on confirm it shows the spinner and sends the same
     * request again through TiBroadcast.
     */
    private void showResendDialog(final TiChatMessage message) {
        if (message != null) {
            // Messages in any other state are ignored, so taps on sending or sent bubbles do
            // nothing.
            if (message.sendMark == TiChatMessage.SENDFAILED) {
                resendDialog = new TiDialogGlobal(rootView.getContext(), TiDialogGlobal.ONLYTITLE);
                resendDialog.setTiDialogTitle("重发本条消息吗");
                resendDialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resendDialog.dialogClose();
                    }
                });
                resendDialog.setRightTextAndClickListener("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The spinner starts before the request is sent; sendMark is not updated
                        // here.
                        sendStateView.setImageResource(R.drawable.loading);
                        sendStateView.setAnimation(sendingAnimation);
                        sendStateView.startAnimation(sendingAnimation);

                        sendStateView.setVisibility(View.VISIBLE);

                        // The response and timeout handlers are empty, so this holder does not
                        // react to the outcome.
                        TiBroadcast broadcast = TiBroadcast.create((TiRequest) message.message);
                        broadcast.setEvent(new TiBroadcastEvent() {
                            @Override
                            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                            }

                            @Override
                            public void timeOut(TiBroadcast trans) {
                            }
                        });

                        // The dialog is dismissed once the request has been handed to sendRequest.
                        broadcast.sendRequest();

                        resendDialog.dismiss();

                    }
                });
                resendDialog.show();
            }
        }
    }

    /**
     * Formats the time and shows it; since setMessage hides the timestamp on every bind, this must
     * be called after setMessage.
     */
    public void showTimeStamp(long time) {
        String result = Consts.getStandardTimeStamp(time, true);
        chatTimestamp.setText(result);

        chatTimestamp.setVisibility(View.VISIBLE);
    }

    /**
     * Used by the card listeners through the holder stored in a view's tag.
     */
    public TiChatMessage getMessage() {
        return this.message;
    }

    /**
     * Simulates a tap on the peer voice view, which runs VoiceListener with this holder's current
     * message.
     */
    public void autoPlayVoice() {
        peerVoice.performClick();
    }
}
