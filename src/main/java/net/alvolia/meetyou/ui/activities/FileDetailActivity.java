/*
 * Shows one file from a chat message, rebuilt from the "FILE" intent extra, and lets the user open
 * it or download it. loadData fills in the name and size, then picks a local path: the raw
 * fileName when there is no fileUrl, otherwise fileUrl under the user's chat "files" directory. If
 * that file exists at exactly the expected length, showOpenButton wires the button to an
 * ACTION_VIEW intent whose type comes from getMimeType. Otherwise the button starts a download
 * whose percentage callbacks drive the progress bar; at 100 the screen switches to the open state
 * and the file is recorded in TiMyFileDb. The static startActivity packs the extras that loadData
 * reads.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.im.db.TiMyFileDb;
import com.brilerix.im.network.TiHttpDownloader;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiFileDescription;
import net.alvolia.meetyou.ui.controls.WithTextProgressBar;
import net.alvolia.meetyou.utils.Consts;

public class FileDetailActivity extends SwipeBackActivity {
    private ImageView iconView;
    private TextView fileNameView;
    private TextView fileSizeView;
    private TextView catalogueView;
    private TextView tipView;
    private Button actionButton;
    private WithTextProgressBar progressBar;

    private static final HashMap<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put(".3gp", "video/3gpp");
        MIME_TYPES.put(".apk", "application/vnd.android.package-archive");
        MIME_TYPES.put(".asf", "video/x-ms-asf");
        MIME_TYPES.put(".avi", "video/x-msvideo");
        MIME_TYPES.put(".bin", "application/octet-stream");
        MIME_TYPES.put(".bmp", "image/bmp");
        MIME_TYPES.put(".c", "text/plain");
        MIME_TYPES.put(".class", "application/octet-stream");
        MIME_TYPES.put(".conf", "text/plain");
        MIME_TYPES.put(".cpp", "text/plain");
        MIME_TYPES.put(".doc", "application/msword");
        MIME_TYPES.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put(".xls", "application/vnd.ms-excel");
        MIME_TYPES.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put(".exe", "application/octet-stream");
        MIME_TYPES.put(".gif", "image/gif");
        MIME_TYPES.put(".gtar", "application/x-gtar");
        MIME_TYPES.put(".gz", "application/x-gzip");
        MIME_TYPES.put(".h", "text/plain");
        MIME_TYPES.put(".htm", "text/html");
        MIME_TYPES.put(".html", "text/html");
        MIME_TYPES.put(".jar", "application/java-archive");
        MIME_TYPES.put(".java", "text/plain");
        MIME_TYPES.put(".jpeg", "image/jpeg");
        MIME_TYPES.put(".jpg", "image/jpeg");
        MIME_TYPES.put(".js", "application/x-javascript");
        MIME_TYPES.put(".log", "text/plain");
        MIME_TYPES.put(".m3u", "audio/x-mpegurl");
        MIME_TYPES.put(".m4a", "audio/mp4a-latm");
        MIME_TYPES.put(".m4b", "audio/mp4a-latm");
        MIME_TYPES.put(".m4p", "audio/mp4a-latm");
        MIME_TYPES.put(".m4u", "video/vnd.mpegurl");
        MIME_TYPES.put(".m4v", "video/x-m4v");
        MIME_TYPES.put(".mov", "video/quicktime");
        MIME_TYPES.put(".mp2", "audio/x-mpeg");
        MIME_TYPES.put(".mp3", "audio/x-mpeg");
        MIME_TYPES.put(".mp4", "video/mp4");
        MIME_TYPES.put(".mpc", "application/vnd.mpohun.certificate");
        MIME_TYPES.put(".mpe", "video/mpeg");
        MIME_TYPES.put(".mpeg", "video/mpeg");
        MIME_TYPES.put(".mpg", "video/mpeg");
        MIME_TYPES.put(".mpg4", "video/mp4");
        MIME_TYPES.put(".mpga", "audio/mpeg");
        MIME_TYPES.put(".msg", "application/vnd.ms-outlook");
        MIME_TYPES.put(".ogg", "audio/ogg");
        MIME_TYPES.put(".pdf", "application/pdf");
        MIME_TYPES.put(".png", "image/png");
        MIME_TYPES.put(".pps", "application/vnd.ms-powerpoint");
        MIME_TYPES.put(".ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put(".prop", "text/plain");
        MIME_TYPES.put(".rc", "text/plain");
        MIME_TYPES.put(".rmvb", "audio/x-pn-realaudio");
        MIME_TYPES.put(".rtf", "application/rtf");
        MIME_TYPES.put(".sh", "text/plain");
        MIME_TYPES.put(".tar", "application/x-tar");
        MIME_TYPES.put(".tgz", "application/x-compressed");
        MIME_TYPES.put(".txt", "text/plain");
        MIME_TYPES.put(".wav", "audio/x-wav");
        MIME_TYPES.put(".wma", "audio/x-ms-wma");
        MIME_TYPES.put(".wmv", "audio/x-ms-wmv");
        MIME_TYPES.put(".wps", "application/vnd.ms-works");
        MIME_TYPES.put(".xml", "text/plain");
        MIME_TYPES.put(".z", "application/x-compress");
        MIME_TYPES.put(".zip", "application/x-zip-compressed");
        MIME_TYPES.put("", "*/*");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be looked up before initListener and loadData use them, so these three calls
        // keep this order.
        setContentView(R.layout.activity_file_detail);
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        iconView = findViewById(R.id.iv_file_detail);
        fileNameView = findViewById(R.id.tv_file_detail_name);
        fileSizeView = findViewById(R.id.tv_file_detail_size);
        catalogueView = findViewById(R.id.tv_file_detail_catalogue);
        tipView = findViewById(R.id.tv_file_detail_tip);
        actionButton = findViewById(R.id.file_detail_button);
        progressBar = findViewById(R.id.pb_file_detail);
    }

    /**
     * Only prepares the progress bar: a 0–100 percentage scale that starts at 0 and stays hidden
     * until a download begins.
     */
    private void initListener() {
        progressBar.setForeground(ContextCompat.getColor(this, R.color.btn_green_nor));
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
    }

    private void loadData() {
        Intent intent = getIntent();
        // With no "FILE" bytes, or bytes that convert to null, nothing is filled in and the layout
        // stays as inflated.
        byte[] data = intent.getByteArrayExtra("FILE");
        final long sessionId = intent.getLongExtra("SESSIONID", 0);
        final long sourceId = intent.getLongExtra("SOURCEID", 0);
        if (data != null) {
            final TiFileDescription f = TiObjectConverter.getObject(TiFileDescription.class, data);
            if (f != null) {
                // With a fileUrl, fileName is shown as given; without one, fileName is a local
                // path and only the part after the last "/" is shown, e.g. "dir/sub/report.pdf"
                // shows "report.pdf".
                if (f.fileUrl != null) {
                    fileNameView.setText(f.fileName);
                } else {
                    String decodedFileName = f.fileName;
                    if (f.fileName.lastIndexOf("/") >= 0) {
                        decodedFileName = f.fileName.substring(f.fileName.lastIndexOf("/") + 1, f.fileName.length());
                    }
                    fileNameView.setText(decodedFileName);
                }
                DecimalFormat df = new DecimalFormat("##0.0");
                String fSize;
                // Sizes above 1024*1024 bytes show in MB and all others in KB, with one decimal:
                // 1572864 gives "1.5MB", 512 gives "0.5KB", and exactly 1048576 is not greater, so
                // it gives "1024.0KB".
                if (f.fileLength > 1024 * 1024) {
                    fSize = df.format(f.fileLength / (1024f * 1024)) + "MB";
                } else {
                    fSize = df.format(f.fileLength / 1024f) + "KB";
                }
                fileSizeView.setText(fSize);

                final File checkFile;
                // Without a fileUrl the file is expected on this device at fileName; with one, the
                // path is the download target, the same path later passed to the downloader.
                if (f.fileUrl == null) {
                    checkFile = new File(f.fileName);
                } else {
                    checkFile = new File(Consts.getUserChatPath("files") + f.fileUrl);
                }
                catalogueView.setText("文件路径为: " + checkFile.getAbsolutePath());
                // The open state needs three things: no ".." segment in fileUrl, an existing file,
                // and a length exactly equal to fileLength. A shorter partial file therefore leads
                // to the download state.
                if ((f.fileUrl == null || !hasParentSegment(f.fileUrl))
                        && checkFile.exists() && checkFile.length() == f.fileLength) {
                    showOpenButton(f, checkFile);
                } else {
                    // Path and tip stay hidden while the file is unavailable; showOpenButton shows
                    // them again.
                    tipView.setVisibility(View.GONE);
                    catalogueView.setVisibility(View.GONE);
                    actionButton.setText("开始下载");
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 立即检查一下，并提示
                            if (f.fileUrl == null || hasParentSegment(f.fileUrl)) {
                                HuiyouApplication.getInstance().shortToast("文件地址不存在");
                            } else{
                                // The bar starts from the bytes already on disk, e.g. 250 of 1000
                                // gives 25; a fileLength of 0 skips the division and starts at 0.
                                progressBar.setProgress(f.fileLength > 0 ? (int) (checkFile.length() * 100 / f.fileLength) : 0);
                                progressBar.setVisibility(View.VISIBLE);
                                // The source URL and the target path both end in the same fileUrl,
                                // appended to the files URL prefix and to the chat files
                                // directory.
                                TiHttpDownloader.download(Consts.PREFIX_FILES_URL + f.fileUrl,
                                        f.fileLength,
                                        Consts.getUserChatPath("files") + f.fileUrl,
                                        new TiCallback() {
                                            @Override
                                            public void process(Object o) {
                                                // The callback value is treated as an Integer
                                                // percentage; updateProgress is a helper on this
                                                // anonymous callback, not an override.
                                                updateProgress((Integer) o);
                                            }

                                            public void updateProgress(final Integer o) {
                                                // Views are changed only inside runOnUiThread, so
                                                // progress callbacks work from whichever thread the
                                                // downloader uses.
                                                FileDetailActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressBar.setProgress(o);
                                                        // Only an exact 100 finishes the download: the
                                                        // button switches to open and the file is saved with
                                                        // the session, the source and the current time in
                                                        // milliseconds.
                                                        if (o == 100) {
                                                            showOpenButton(f, checkFile);
                                                            TiMyFileDb.insert(getBaseContext(), f.fileName, f.fileUrl, sessionId, sourceId, System.currentTimeMillis());
                                                        }
                                                    }
                                                });
                                            }
                                        });
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Puts the screen in its available state and replaces the download listener, so a later tap
     * opens checkFile and never restarts a download.
     */
    private void showOpenButton(final TiFileDescription f, final File checkFile) {
        progressBar.setVisibility(View.GONE);
        tipView.setVisibility(View.VISIBLE);
        catalogueView.setVisibility(View.VISIBLE);
        actionButton.setText("打开");
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                // The extension is read from fileUrl when present, else from fileName, matching
                // how checkFile was chosen.
                String url = f.fileUrl == null ? f.fileName : f.fileUrl;
                String type = getMimeType(url);
                intent.setDataAndType(Uri.fromFile(checkFile), type);
                // A failure to start any viewer, for example when no app handles the type, ends in
                // a toast instead of a crash.
                try {
                    startActivity(intent);
                } catch (Exception ex) {
                    HuiyouApplication.getInstance().shortToast("找不到可以打开此文件的应用");
                }
            }
        });
    }

    /**
     * Splits on "/" and "\\" and returns true if any segment is exactly "..": "a/../b" and
     * "a\\..\\b" give true, while "a..b" and "..a/b" give false.
     */
    private static boolean hasParentSegment(String path) {
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }

    private String getMimeType(String fName) {
        String type = "*/*";
        final int dotIndex = fName.lastIndexOf(".");
        if (dotIndex < 0) {
            return type;
        }
        final String end = fName.substring(dotIndex, fName.length()).toLowerCase();
        String theType = MIME_TYPES.get(end);
        if (theType != null) {
            type = theType;
        }
        return type;
    }

    /**
     * Serializes the description with TiObjectConverter so loadData can rebuild it from bytes; the
     * extra keys here must match the ones loadData reads.
     */
    public static void startActivity(Context context, TiFileDescription file, long sessionId, Long sourceId) {
        Intent intent = new Intent(context, FileDetailActivity.class);
        intent.putExtra("FILE", TiObjectConverter.getBytes(file));
        intent.putExtra("SESSIONID", sessionId);
        intent.putExtra("SOURCEID", sourceId);
        context.startActivity(intent);
    }
}
