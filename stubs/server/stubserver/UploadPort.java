package stubserver;

import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The upload port (method 4): the app registers a file (event 1) and confirms its key (event 2);
 * the server then pulls the file (event 3) and tells the app the stored name (event 4), keeping
 * the thumbnail the app answers with. Files are stored where the HTTP prefixes serve them.
 */
class UploadPort extends LogonPort {
    // by upload type: 1 voice, 2 image, 3 file, 4 avatar
    private static final String[] FOLDERS = {null, "voice/", "images/image/", "files/", "avatar/image/"};
    // a video's thumbnail (type 3) is read under the images' thumb prefix
    private static final String[] THUMBS = {null, null, "images/thumb/", "images/thumb/", "avatar/thumb/"};

    private static class Upload {
        int type;
        String name;
    }

    private final ConcurrentHashMap<String, Upload> uploads = new ConcurrentHashMap<>();

    UploadPort() {
        super("upload");
    }

    @Override
    void service(Session s, TiTransaction t) {
        TiRequest r = t.getRequest();
        if (r.getMethod() != 4) {
            super.service(s, t);
            return;
        }
        switch (r.getEvent()) {
            case 1: {
                int type = r.getHeader((byte) 11).getInt();
                if (type < 1 || type >= FOLDERS.length || r.getHeader((byte) 9).getInt() > 20 * 1024 * 1024) {
                    t.sendResponse((byte) -3);
                    return;
                }
                byte[] key = TiHelperDigest.getRandomKey();
                String ext = r.getHeader((byte) 10) == null ? "" : r.getHeader((byte) 10).getString();
                Upload upload = new Upload();
                upload.type = type;
                upload.name = TiHelperHex.getHexString(key).toLowerCase() + (ext.isEmpty() ? "" : "." + ext);
                uploads.put(TiHelperHex.getHexString(key), upload);
                TiResponse rsp = t.buildResponse((byte) -16);
                rsp.addHeader((byte) 7, key);
                t.sendResponse(rsp);
                break;
            }
            case 2: {
                byte[] key = r.getHeader((byte) 7).getValue();
                Upload upload = uploads.remove(TiHelperHex.getHexString(key));
                if (upload == null) {
                    t.sendResponse((byte) -5);
                    return;
                }
                t.sendResponse((byte) -16);
                pull(s, key, upload);
                break;
            }
            default:
                super.service(s, t);
        }
    }

    private void pull(final Session s, final byte[] key, final Upload upload) {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        TiRequest req = new TiRequest((byte) 4);
        req.setEvent(3);
        req.addHeader((byte) 7, key);
        req.addHeader((byte) 9, 0);
        s.conn.createTransaction(req).sendRequestOnEvent(new TiEventTransaction() {
            @Override
            public void responseReceived(TiTransaction transaction, TiResponse rsp) {
                if (rsp.getBody() != null)
                    data.write(rsp.getBody().getValue(), 0, rsp.getBody().getValue().length);
                if (rsp.getResponseCode() == -16)
                    stored(s, key, upload, data.toByteArray());
                else if (rsp.getResponseCode() != -13)
                    StubServer.log("upload of " + upload.name + " failed: " + rsp.getResponseCode());
            }

            @Override
            public void timeOut(TiTransaction transaction) {
                StubServer.log("upload of " + upload.name + " timed out");
            }
        });
    }

    private void stored(Session s, byte[] key, final Upload upload, byte[] data) {
        if (!write(FOLDERS[upload.type] + upload.name, data))
            return;
        TiRequest req = new TiRequest((byte) 4);
        req.setEvent(4);
        req.addHeader((byte) 7, key);
        // the app tells a stored name from a local file by the leading slash (ImagePagerActivity)
        req.setBody("/" + upload.name);
        s.conn.createTransaction(req).sendRequestOnEvent(new TiEventTransaction() {
            @Override
            public void responseReceived(TiTransaction transaction, TiResponse rsp) {
                if (rsp.getBody() != null && THUMBS[upload.type] != null)
                    write(THUMBS[upload.type] + upload.name, rsp.getBody().getValue());
            }

            @Override
            public void timeOut(TiTransaction transaction) {
            }
        });
    }

    private static boolean write(String path, byte[] data) {
        File file = new File(StubServer.root(), path);
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            return true;
        } catch (IOException e) {
            StubServer.log("cannot store " + file + ": " + e);
            return false;
        }
    }
}
