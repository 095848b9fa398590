/*
 * Uploads one file over the upload connection in an exchange the server drives. work sends an
 * event-1 request with the upload type, extension and size; the server's OK reply carries a key,
 * which sendKeyRequest registers with UploadConnector before sending it back in an event-2
 * request. The server then asks for bytes through event-3 transactions that the connector routes
 * to upload, which streams the file from the requested offset in chunks. An event-4 transaction
 * routed to finished ends the upload. The callback receives null on failure and the string body of
 * the finishing request on success.
 */
package net.alvolia.meetyou.network;

import android.graphics.Bitmap;

import com.brilerix.im.network.BaseWorker;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.alvolia.meetyou.utils.TiBitmapConverter;

public class UploadFileWorker implements BaseWorker {
    private final String fileName;
    private final String filePath;
    private final TiCallback<String> callback;
    /**
     * Set from the server's reply in work and sent back by sendKeyRequest.
     */
    private byte[] keyBytes;
    private String thumbPath;
    /**
     * Returned as the body of the finished reply; stays null when no thumbnail was made or it was
     * too large.
     */
    private byte[] thumbBytes;
    /**
     * Sent as the Type header; the connector's callers pass values 1 to 4.
     */
    private int uploadType;

    /**
     * Image constructor: the thumbnail is built here, on the calling thread, so the caller waits
     * for the scaling and the file I/O.
     */
    public UploadFileWorker(String fileName, String imagePath, String thumbPath, TiCallback<String> callback, int type) {
        this.fileName = fileName;
        this.filePath = imagePath;
        this.thumbPath = thumbPath;
        this.callback = callback;
        this.uploadType = type;

        createThumb();
    }

    /**
     * No thumbnail is made, so finished replies without a body.
     */
    public UploadFileWorker(String fileName, String filePath, TiCallback<String> callback, int type) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.callback = callback;
        this.uploadType = type;
    }

    /**
     * Video constructor: the type is fixed at 3, and the thumbnail is read from filePath plus
     * thumbName rather than generated; thumbPath stays null.
     */
    public UploadFileWorker(String fileName, String filePath, String thumbName, TiCallback<String> callback) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.callback = callback;
        this.uploadType = 3;

        createVideoThumb(filePath + thumbName);
    }

    /**
     * Scales the image, saves it as JPEG at thumbPath plus fileName, then reads it back; a save
     * failure is only logged, and the read step still runs on whatever file exists.
     */
    public void createThumb() {
        try {
            Bitmap bm = TiBitmapConverter.revisionThumbSize(filePath + fileName);
            TiBitmapConverter.saveAsJpeg(bm, thumbPath, fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] thumb = null;
        try (RandomAccessFile fileInput = new RandomAccessFile(new File(thumbPath + fileName), "r")) {
            // For example, a 30000-byte thumbnail reaches this limit and is redone by
            // createThumb2, which keeps the result only if it is below 32000 bytes.
            if (fileInput.length() >= 27000L) {
                // image file too large
                fileInput.close();
                createThumb2();
                return;
            }
            thumb = new byte[(int) fileInput.length()];
            fileInput.read(thumb);
            fileInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.thumbBytes = thumb;
    }

    /**
     * Second scaling pass using revisionThumbSize2, which overwrites the same file; a result of
     * 32000 bytes or more leaves thumbBytes null.
     */
    public void createThumb2() {
        try {
            Bitmap bm = TiBitmapConverter.revisionThumbSize2(filePath + fileName);
            TiBitmapConverter.saveAsJpeg(bm, thumbPath, fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] thumb = null;
        try (RandomAccessFile fileInput = new RandomAccessFile(new File(thumbPath + fileName), "r")) {
            if (fileInput.length() < 32000L) {
                thumb = new byte[(int) fileInput.length()];
                fileInput.read(thumb);
            }
            fileInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.thumbBytes = thumb;
    }

    public void createVideoThumb(String thumbPath) {
        byte[] thumb = null;
        try (RandomAccessFile fileInput = new RandomAccessFile(new File(thumbPath), "r")) {
            // Thumbnails of 32000 bytes or more are dropped rather than sent.
            if (fileInput.length() < 32000L) {
                thumb = new byte[(int) fileInput.length()];
                fileInput.read(thumb);
            }
            fileInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.thumbBytes = thumb;
    }

    @Override
    public void work(final TiConnection conn) {
        // The connector signals failure with a null or closed connection, which is reported to the
        // caller as null.
        if (conn == null || !conn.isConnected()) {
            callback.process(null);
        } else {
            int fileSize = 0;
            try {
                File fileAccess = new File(filePath + fileName);
                // Files over 20 MiB (20971520 bytes) fail before any request is sent; File.length
                // returns 0 for a missing file, so such an upload still starts with size 0.
                if (fileAccess.length() > 20 * 1024 * 1024) {
                    callback.process(null);
                    return;
                } else {
                    fileSize = (int) fileAccess.length();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            TiRequest req = new TiRequest(TiRequestMethod.Data);
            req.setEvent(1);
            req.addHeader(TiHeaderType.Type, uploadType);
            String ext = "";
            int extIndex = fileName.lastIndexOf(".");
            // For "photo.jpg" ext is "jpg"; a leading dot as in ".nomedia" or a trailing dot gives
            // an empty extension.
            if (extIndex > 0 && extIndex < fileName.length()) {
                ext = fileName.substring(extIndex + 1, fileName.length());
            }
            // The extension and the size go in headers 10 and 9, which are given as raw numbers.
            req.addHeader((byte) 10, ext);
            req.addHeader((byte) 9, fileSize);
            TiTransaction trans = conn.createTransaction(req);

            trans.setEvent(new TiEventTransaction() {
                @Override
                public void responseReceived(TiTransaction trans, TiResponse rsp) {
                    if (rsp.getResponseCode() == TiResponseCode.OK) {
                        // This key identifies the upload in all later server requests.
                        keyBytes = rsp.getHeader(TiHeaderType.Key).getValue();
                        sendKeyRequest(conn);
                    } else {
                        callback.process(null);
                    }
                }

                @Override
                public void timeOut(TiTransaction trans) {
                    callback.process(null);
                }

            });
            trans.sendRequest();
        }
    }

    /**
     * Registers the key before sending event 2, so chunk requests the server issues for it already
     * find this worker; an OK reply needs no action because the rest arrives through the
     * connector.
     */
    private void sendKeyRequest(TiConnection conn) {
        TiRequest req = new TiRequest(TiRequestMethod.Data);
        req.setEvent(2);
        req.addHeader(new TiHeader(TiHeaderType.Key, keyBytes));
        UploadConnector.Instance.addKey(keyBytes, this);

        TiTransaction trans = conn.createTransaction(req);
        trans.setEvent(new TiEventTransaction() {
            @Override
            public void responseReceived(TiTransaction trans, TiResponse rsp) {
                if (rsp.getResponseCode() != TiResponseCode.OK) {
                    callback.process(null);
                }
            }

            @Override
            public void timeOut(TiTransaction trans) {
                callback.process(null);
            }

        });
        trans.sendRequest();
    }

    /**
     * Opens the file anew for each chunk request and seeks to its Index header; sendFileChunk
     * closes the file at the end or on an error, and this method closes it if opening or seeking
     * fails.
     */
    public void upload(TiTransaction trans) {
        RandomAccessFile access = null;
        try {
            access = new RandomAccessFile(new File(filePath + fileName), "r");
            long pos = trans.getRequest().getHeader(TiHeaderType.Index).getInt();
            access.seek(pos);
            sendFileChunk(trans, access);
        } catch (Exception e) {
            e.printStackTrace();
            closeAccess(access);
            trans.sendResponse(TiResponseCode.Error);
        }
    }

    private void closeAccess(RandomAccessFile access) {
        if (access == null) {
            return;
        }
        try {
            access.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the bytes that remain from the current position as Pending responses of at most 8192
     * bytes, then OK when none remain; with 20000 bytes left this sends 8192, 8192 and 3616, then
     * OK.
     */
    private void sendFileChunk(final TiTransaction trans, final RandomAccessFile access) {
        final TiResponse rsp = trans.buildResponse(TiResponseCode.Pending);
        int length = -1;
        try {
            length = (int) (access.length() - access.getFilePointer());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (length < 0) {
            // the remaining length could not be determined
            closeAccess(access);
            trans.sendResponse(TiResponseCode.Error);
        } else if (length == 0) {
            trans.sendResponse(TiResponseCode.OK);
            try {
                access.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (length > 8192) {
                length = 8192;
            }
            byte[] bytes = new byte[length];
            try {
                access.read(bytes);
            } catch (IOException e) {
                e.printStackTrace();
                closeAccess(access);
                trans.sendResponse(TiResponseCode.Error);
                return;
            }
            rsp.setBody(bytes);
            // The next chunk is read only from the runnable given to sendResponse, so chunks go
            // out one after another on the same transaction.
            trans.sendResponse(rsp, new Runnable() {
                @Override
                public void run() {
                    sendFileChunk(trans, access);
                }
            });
        }
    }

    /**
     * Replies OK with the thumbnail if there is one, then passes the request body string to the
     * callback as the success result; the connector has already removed the key.
     */
    public void finished(TiTransaction trans) {
        TiResponse rsp = trans.buildResponse(TiResponseCode.OK);
        if (thumbBytes != null) {
            rsp.setBody(thumbBytes);
        }
        trans.sendResponse(rsp);

        callback.process(trans.getRequest().getBody().getString());
    }

    /**
     * The connector has already removed the key, so any further chunk requests for it get
     * NotExist; the callback is not invoked here.
     */
    public void canceled() {
    }

}
