/*
 * Produces styled versions of a local image by uploading it to a remote endpoint and keeping each
 * result as a file in an app cache directory, so repeat requests for the same image and style
 * reuse that file. loadAsync first resolves the cache file for a (uri, type) pair through
 * getCacheFile. It then hands work to BillingManager.runAsync, which locks on that File, checks
 * whether the file already decodes as an image, and only otherwise calls download to post a
 * multipart request and write the reply into the file. Because cachedFiles always returns the same
 * File instance for a key, concurrent loads of one image and style wait on the same lock. Outcomes
 * are reported through Callback.
 */
package cartoon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import app.image.BitmapUtils;
import fenlario.com.stickers.BillingManager;
import util.FileUtils;

public class CartoonImageCache {

    /**
     * Created on the first getInstance call and kept for the process; only the Context passed on
     * that first call is stored.
     */
    private static CartoonImageCache instance;

    private Context context;
    /**
     * Entries are never removed, so after a failed load deletes the file the same File object is
     * reused and the next load recreates it on disk.
     */
    private Map<String, File> cachedFiles = Collections.synchronizedMap(new HashMap<>());

    private CartoonImageCache(Context context) {
        this.context = context;
    }

    private void download(String host, Uri originUri, final File targetFile, String type, String stickerCode) throws Exception {
        //upload file not url
        String uriPath = originUri.getPath();
        File originFile = new File(uriPath);

        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost("http://" + host + "/" + type);
        FilePart imagePart = new FilePart("image", originFile);
        Part[] parts = new Part[]{
                new StringPart("cartoon_sticker_code", stickerCode, "utf-8"),
                imagePart,
        };
        MultipartEntity multipartEntity = new MultipartEntity(parts, post.getParams());
        post.setEntity(multipartEntity);
        try {
            HttpResponse response = client.execute(post);
            if (response.getStatusLine().getStatusCode() != 200)
                throw new Exception();


            boolean isRepainting = "repainting".equals(type);
            InputStream is = response.getEntity().getContent();
            if(isRepainting) {
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                Bitmap croppedBitmap = BitmapUtils.removeSmallRegions(bitmap);
                BitmapUtils.saveBitmap(croppedBitmap, targetFile, Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.WEBP);
                BitmapUtils.recycleBitmap(bitmap);
                BitmapUtils.recycleBitmap(croppedBitmap);
            }else {
                FileUtils.copyStream(is, targetFile);
            }
        } finally {
            // Runs on success, on a non-200 status and on a decode failure alike, so the client's
            // connections are always released.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Same upload as download, but any exception is only logged, so the caller cannot tell whether
     * targetFile was written.
     */
    private void downloadSafely(String host, Uri originUri, File targetFile, String type, String stickerCode) {
        try {
            download(host, originUri, targetFile, type, stickerCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so two threads asking for one key cannot each create and store a different
     * File. The name is the uri's hashCode followed by type, e.g. hash 12345 and type "3d" give
     * "123453d".
     */
    private synchronized File getCacheFile(Context context, Uri originUri, String type) {
        File file = cachedFiles.get(cacheKey(originUri, type));
        if (file == null) {
            file = new File(getCacheDir(context), originUri.hashCode() + type);
            cachedFiles.put(cacheKey(originUri, type), file);
        }
        return file;
    }

    public static synchronized CartoonImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new CartoonImageCache(context);
        }
        return instance;
    }

    /**
     * Counts a file as valid when loadBitmap returns non-null without throwing; the bitmap is
     * recycled at once because only decodability matters. An empty placeholder file fails this
     * check, so it leads to a download.
     */
    private boolean isValidImage(File file) {
        try {
            Bitmap bitmap = BitmapUtils.loadBitmap(file);
            if (bitmap == null) return false;
            bitmap.recycle();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String cacheKey(Uri originUri, String type) {
        return originUri.hashCode() + type;
    }

    public void loadAsync(String host, Context context, final Uri originUri, final String stickerCode, final String type, Callback callback) {
        // Resolved before the async work so that every task for this key locks the same object.
        final File file = getCacheFile(context, originUri, type);
        BillingManager.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                // Serializes work per cache file: a second request for the same image and type
                // waits here, then finds a valid file and skips the download.
                synchronized (file) {
                    try {
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        if (!isValidImage(file)) {
                            download(host, originUri, file, type, stickerCode);
                            // Callbacks run inside the task while the lock is held, so callers
                            // must switch threads before touching views, as StyleDialog does
                            // through runUI.
                            callback.onSuccess(file);
                        } else {
                            callback.onSuccess(file);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Removes a partly written or empty file so a later load does not treat it
                        // as a result, then reports the error.
                        file.delete();
                        callback.onError(e);
                        return;
                    }
                }
            }
        });
    }

    public File getCacheDir(Context context) {
        // Resolved through FileUtils.trimCacheDir on every cache lookup rather than once.
        return FileUtils.trimCacheDir(context, "cartoon_cache", 70);
    }

    public interface Callback {
        void onSuccess(File file);

        void onError(Exception e);
    }
}
