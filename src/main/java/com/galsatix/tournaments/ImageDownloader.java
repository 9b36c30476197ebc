/*
 * Downloads a picture in the background from the URL passed to execute, decodes it, saves it as a
 * PNG in app-private storage and keeps a 50x50 Base64 JPEG copy. If no earlier cached picture
 * exists, or it differs at a sampled pixel, the saved file is posted to the server for the user's
 * UUID. setContext, setDownloaderListener and setUUID must be called before execute:
 * doInBackground reads mContext, uploadImage builds its path from userUUID, and onPostExecute
 * passes base64Image, the success flag and imageChangedFlag to the listener on the UI thread.
 */
package com.galsatix.tournaments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageDownloader extends AsyncTask<String, Void, Boolean> {

    /**
     * The host comes from the game.server system property, with a fallback; uploadImage appends
     * the UUID and a trailing slash.
     */
    public static final String UPLOAD_IMAGE_URL = "http://" + System.getProperty("game.server", "203.0.113.10") + "/tournament/gamer/picture/";

    Context mContext;
    Base64ImageDownloadListener mImageDownloadListener;
    String userUUID = "zzz";
    String base64Image = null;

    /**
     * Written only by doInBackground and read by onPostExecute; it stays false whenever the
     * download fails.
     */
    boolean imageChangedFlag = false;

    public void setDownloaderListener(Base64ImageDownloadListener listener) {
        this.mImageDownloadListener = listener;
    }
    public void setContext(Context context){
        this.mContext = context;
    }

    public void setUUID(String uuid) {
        this.userUUID = uuid;
    }


    /**
     * method downloads the player's image from the GooglePlus and creates cached copy in the app. return true if it was loaded,
     * false if some error
     * @param files   url to image
     * @return        success flag
     */
    @Override
    protected Boolean doInBackground(String... files) {
        Log.d("ImageDownloader", "starting");

        // This must run before openFileOutput below overwrites the same file, or the comparison
        // would see the new picture against itself.
        Bitmap lastBitmap = getLastBitmap(); //retrieve a copy of the last loaded image
        Bitmap currentBitmap = null;

        try {
            URL url = new URL(files[0]);
            Log.d("ImageDownloader", "loading:" + url.toString());

            try (InputStream inputStream = url.openConnection().getInputStream()) {
                currentBitmap = BitmapFactory.decodeStream(inputStream);
            }
            // decodeStream returns null for undecodable data; returning here leaves the cached
            // file untouched and base64Image null.
            if (currentBitmap == null) return false;
            try (FileOutputStream fileOutputStream = mContext.openFileOutput("selfGoogleImg.png", Context.MODE_PRIVATE)) {
                currentBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            }

            base64Image = getBase64Image(currentBitmap);

            Log.d("ImageDownloader", "success");

        } catch (Exception e) {
            Log.d("ImageDownloader", "Catch block error");
            return false;
        }

        //we compare one pixel of the previous and the new picture; if the previous one does not exist then the image is new
        if (lastBitmap != null) {
            if (lastBitmap.getPixel(10, 10) != currentBitmap.getPixel(10, 10)) {
                Log.d("ImageDownloader", "Pixels not equals");
                imageChangedFlag = true;
            }
        } else {
            Log.d("ImageDownloader", "Previous = null");
            imageChangedFlag = true;
        }
        // The upload runs synchronously on the background thread, so onPostExecute fires only
        // after it finishes.
        if (imageChangedFlag) {
            uploadImage();
        }
        return true;
    }

    /**
     * @return the last player's image from the GooglePlus
     */
    private Bitmap getLastBitmap() {
        // Returns null when no file has been saved yet or it cannot be decoded; doInBackground
        // treats that as a new picture.
        Bitmap bitmap = null;
        try {
            FileInputStream fileInputStream = mContext.openFileInput("selfGoogleImg.png");
            bitmap = BitmapFactory.decodeStream(fileInputStream);
            fileInputStream.close();
            Log.e("ImageDownloader", "getLastBitmap success");
        } catch (Exception ex) {
            Log.e("ImageDownloader", ex.toString());
        }
        return bitmap;
    }

    /**
     * Scales to exactly 50x50 without filtering, whatever the aspect ratio. Base64.DEFAULT wraps
     * the output with line breaks.
     */
    private String getBase64Image(Bitmap bitmap) {
        Bitmap newimage = Bitmap.createScaledBitmap(bitmap, 50, 50, false);
        ByteArrayOutputStream str = new ByteArrayOutputStream();
        newimage.compress(Bitmap.CompressFormat.JPEG, 100, str);
        return Base64.encodeToString(str.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Sends the saved PNG file, not the in-memory bitmap, as the multipart part "image".
     * Exceptions and non-201 statuses are only logged, so the listener never learns whether the
     * upload worked.
     */
    private void uploadImage() {
        final HttpClient httpclient = new DefaultHttpClient();
        final HttpPost httppost = new HttpPost(UPLOAD_IMAGE_URL + userUUID + "/");

        Log.d("ImageDownloader", "Send picture to " + UPLOAD_IMAGE_URL + userUUID + "/");

        // The stream must stay open through execute, because InputStreamBody reads from it while
        // the request body is sent.
        try (FileInputStream fileInputStream = mContext.openFileInput("selfGoogleImg.png")) {
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            entity.addPart("image", new InputStreamBody(fileInputStream, "image"));

            httppost.setEntity(entity);

            HttpResponse response = httpclient.execute(httppost);
            response.getEntity();

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                Log.d("ImageDownloader", "image upload to server status " + HttpStatus.SC_CREATED);
            }

        } catch (Exception ex) {
            Log.d("ImageDownloader", ex.toString());
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread; when result is false, imageChangedFlag is also false and
        // base64Image is null.
        mImageDownloadListener.onCompleted(base64Image, result, imageChangedFlag);
    }
}
