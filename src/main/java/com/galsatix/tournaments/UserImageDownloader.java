/*
 * Fetches a player's PNG image from the server's tournament media folder by id on a background
 * thread. It decodes the image and re-encodes it into app-private storage as "userImage_<id>.png",
 * then passes the success flag and id to the listener on the main thread.
 */
package com.galsatix.tournaments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class UserImageDownloader extends AsyncTask<String, Void, Boolean> {
    /**
     * Same host rule as Tournament: the "game.server" property, or a fixed fallback.
     */
    public static final String DOWNLOAD_IMAGE_URL = "http://" + System.getProperty("game.server", "203.0.113.10") + "/media/tournaments/";

    Context mContext;
    UserImageDownloadListener mListener;
    String mId;

    public void setContext(Context context) {
        mContext = context;
    }

    public void setUserImageDownloadListener (UserImageDownloadListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... arg) {
        try {
            // Only the first argument is used, as the player id.
            mId = arg[0];
            URL url = new URL(DOWNLOAD_IMAGE_URL+mId+".png");
            Log.d("UserImageDownloader", url.toString());
            Bitmap yourBitmap;
            try (InputStream in = url.openConnection().getInputStream()) {
                yourBitmap = BitmapFactory.decodeStream(in);
            }
            // A stream that does not decode as an image returns false before anything is written.
            if (yourBitmap == null) return false;
            try (FileOutputStream out = mContext.openFileOutput("userImage_"+mId+".png", Context.MODE_PRIVATE)) {
                yourBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            Log.d("ImageDownloader", "Catch block error");
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Any failure, including a missing context, reaches the listener as false together with
        // the id.
        if (mListener!=null)
            mListener.onCompleted(result, mId);
    }
}
