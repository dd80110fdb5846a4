/*
 * Sends a face image to a face-swap HTTP service, writes the returned picture to a local file, and
 * checks whether a result file has the expected size. swapFace posts the source file as a
 * multipart form and decodes a 200 response body as a bitmap. It saves that bitmap as WEBP through
 * BitmapUtils. Any other status, or any other failure except a truncated stream, reaches the
 * caller as an exception carrying the style. One shared instance comes from getInstance.
 */
package cartoon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.impl.client.DefaultHttpClient;

import app.image.BitmapUtils;

public class FaceSwapClient {
    private static FaceSwapClient instance = null;
    private Map<String, File> fileCache = Collections.synchronizedMap(new HashMap<String, File>());

    /**
     * Creates the shared instance on first use; synchronizing on the class keeps two concurrent
     * first calls from creating two instances.
     */
    public static synchronized FaceSwapClient getInstance() {
        if (instance == null) {
            instance = new FaceSwapClient();
        }
        return instance;
    }

    /**
     * Returns true only when the file exists, BitmapUtils.loadBitmap gives a non-null bitmap, and
     * that bitmap is exactly 512 by 512. Decode exceptions are swallowed and count as invalid, as
     * does a missing file or a null argument.
     */
    public static boolean isValidSwapResult(File source) {
        if (source == null) {
            return false;
        }
        try {
            if (source.exists()) {
                Bitmap bitmap = BitmapUtils.loadBitmap(source);
                if (bitmap != null && bitmap.getWidth() == 512 && bitmap.getHeight() == 512) {
                    bitmap.recycle();
                    return true;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
        }

        return false;
    }

    public void swapFace(String host, File src, File dst, String style) {
        try {
            new DefaultHttpClient();

            // The style is sent as the template query value; the processors and distance values
            // are the same for every call.
            String uploadUrl = "http://" + host + "/faceswap?template=" + style + "&processors=face_swapper&distance=3.0";
            MediaType mediaType = MediaType.parse("image/webp");
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", "image.jpg",
                            RequestBody.create(src, mediaType))
                    .build();
            // OkHttp builds a new client per call, each with 30-second connect, write and read
            // timeouts.
            Request request = new Request.Builder()
                    .url(uploadUrl)
                    .post(requestBody)
                    .build();
            // try-with-resources closes the response and its body stream on every path, including
            // when the non-200 exception below is thrown.
            try (Response response = client.newCall(request).execute()) {
                if (response.code() == 200) {
                    // The destination file is created before decoding, so it already exists when
                    // saveBitmap writes into it.
                    dst.createNewFile();

                    InputStream inputStream = new BufferedInputStream(response.body().byteStream());
                    // The body is decoded fully into a bitmap and re-encoded as WEBP, so the saved
                    // file is not the raw response bytes.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    BitmapUtils.saveBitmap(bitmap, dst, Bitmap.CompressFormat.WEBP);
                    BitmapUtils.recycleBitmap(bitmap);
                } else {
                    // Non-200 statuses become an exception naming the style and the code, which
                    // the catch below wraps and rethrows.
                    throw new Exception("faceswap error " + style + " " + response.code());
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            // A truncated response is tolerated, any other failure is reported with the style
            if (!exception.toString().contains("unexpected end of stream")) {
                // Wrapped with the style as its message and rethrown through sneakyThrow, so
                // callers receive a checked Exception that swapFace does not declare.
                throw sneakyThrow(new Exception(style, exception));
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type exists only so callers can write throw sneakyThrow(...).
        throw (T) throwable;
    }


}
