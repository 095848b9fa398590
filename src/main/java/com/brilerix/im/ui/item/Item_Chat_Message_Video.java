package com.brilerix.im.ui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.im.model.TiChatMessageType;
import com.brilerix.im.network.TiHttpDownloader;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.DecimalFormat;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiFileDescription;
import net.alvolia.meetyou.ui.activities.VideoPlayerActivity;
import net.alvolia.meetyou.utils.Consts;

/**
 * 聊天消息中的视频Item. A video still on this device (fileName is its path) plays at once; a
 * received one is first downloaded from the files prefix into the chat "video" folder.
 */
public class Item_Chat_Message_Video extends RelativeLayout {
    private ImageView thumbImage;
    private TextView descText;
    private ProgressBar progressBar;
    private TiFileDescription fileDesc;
    private boolean downloading;

    public Item_Chat_Message_Video(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFindView();
    }

    public Item_Chat_Message_Video(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFindView();
    }

    private void initFindView() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_chat_message_video, this, true);
        thumbImage = (ImageView) findViewById(R.id.chat_message_video_image);
        descText = (TextView) findViewById(R.id.chat_message_video_desc);
        progressBar = (ProgressBar) findViewById(R.id.chat_message_video_progress);
    }

    /**
     * @param type TiChatMessageType.VIDEO or VIDEOCLIP
     */
    public void setFileDesc(TiFileDescription desc, int type) {
        fileDesc = desc;
        downloading = false;
        progressBar.setVisibility(View.GONE);

        // One decimal place, in MB above 1024*1024 bytes and in KB below.
        DecimalFormat df = new DecimalFormat("##0.0");
        String size = desc.fileLength > Item_Chat_Message_File.MILLION
                ? df.format((float) desc.fileLength / Item_Chat_Message_File.MILLION) + "MB"
                : df.format((float) desc.fileLength / 1024) + "KB";
        descText.setText((type == TiChatMessageType.VIDEOCLIP ? "小视频 " : "视频 ") + size);

        // The thumbnail of a local video is the jpg saved beside it ("v.mp4" gives "v.jpg"), the
        // one the upload sends; a sent video's thumbnail is served under the image thumb prefix.
        ImageLoader.getInstance().cancelDisplayTask(thumbImage);
        thumbImage.setImageDrawable(null);
        String thumbUri = null;
        File local = getLocalFile();
        if (local != null) {
            String path = local.getAbsolutePath();
            File thumb = new File(path.substring(0, path.lastIndexOf(".") + 1) + "jpg");
            if (path.lastIndexOf(".") > 0 && thumb.exists()) {
                thumbUri = "file://" + thumb.getAbsolutePath();
            }
        }
        if (thumbUri == null && desc.fileUrl != null && desc.fileUrl.length() > 0) {
            thumbUri = Consts.PREFIX_IMAGES_THUMB_URL + desc.fileUrl;
        }
        if (thumbUri != null) {
            ImageLoader.getInstance().displayImage(thumbUri, thumbImage, Consts.THUMB_IMGOPTION);
        }
    }

    /**
     * Plays the video, downloading it first when it is not on this device. A click during a
     * download is ignored.
     */
    public void click() {
        if (fileDesc == null || downloading) {
            return;
        }
        File local = getLocalFile();
        if (local != null) {
            VideoPlayerActivity.goToVideoPlayerActivity(getContext(), local.getAbsolutePath());
            return;
        }
        if (fileDesc.fileUrl == null || fileDesc.fileUrl.length() == 0 || hasParentSegment(fileDesc.fileUrl)) {
            HuiyouApplication.getInstance().shortToast("视频文件不存在");
            return;
        }
        final File target = getDownloadFile();
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        final TiFileDescription desc = fileDesc;
        downloading = true;
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        TiHttpDownloader.download(Consts.PREFIX_FILES_URL + desc.fileUrl, desc.fileLength, target.getAbsolutePath(),
                new TiCallback<Integer>() {
                    @Override
                    public void process(final Integer progress) {
                        // The downloader reports percentages, 100 when done and -1 on failure, on
                        // its own thread.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // The view may show another message by now; then only the
                                // finished video is played.
                                boolean same = desc == fileDesc;
                                if (progress == 100) {
                                    if (same) {
                                        downloading = false;
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    if (target.exists()) {
                                        VideoPlayerActivity.goToVideoPlayerActivity(getContext(), target.getAbsolutePath());
                                    }
                                } else if (progress == -1) {
                                    if (same) {
                                        downloading = false;
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    HuiyouApplication.getInstance().shortToast("视频下载失败，请重试");
                                } else if (same) {
                                    progressBar.setProgress(progress);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * The video on this device: the sender's own file (fileName is its full path), or a complete
     * earlier download. Null when there is none.
     */
    private File getLocalFile() {
        if (fileDesc.fileName != null && fileDesc.fileName.startsWith("/")) {
            File f = new File(fileDesc.fileName);
            if (f.isFile()) {
                return f;
            }
        }
        if (fileDesc.fileUrl != null && fileDesc.fileUrl.length() > 0 && !hasParentSegment(fileDesc.fileUrl)) {
            File f = getDownloadFile();
            if (f.isFile() && (fileDesc.fileLength <= 0 || f.length() == fileDesc.fileLength)) {
                return f;
            }
        }
        return null;
    }

    private File getDownloadFile() {
        return new File(Consts.getUserChatPath("video") + fileDesc.fileUrl);
    }

    /**
     * True when the url has a ".." segment, which would leave the download folder.
     */
    private static boolean hasParentSegment(String path) {
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }
}
