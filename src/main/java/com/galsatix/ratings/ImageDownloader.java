/*
 * Runs as an AsyncTask that fetches the picture at the first URL passed to execute and overwrites
 * the app-private PNG with it. If there was no earlier copy, or the new pixels differ from it, the
 * change listener is called on the background thread. The download listener then gets true or
 * false on the main thread. setContext must come before execute, since both file steps use the
 * context.
 */
package com.galsatix.ratings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the player's image to selfGoogleImg.png and tells the change listener when it differs
 * from the last copy; the upload is the listener's.
 */
public class ImageDownloader extends AsyncTask<String, Void, Boolean> {
    static final String FILE_NAME = "selfGoogleImg.png";

    Context mContext;
    ImageDownloadListener mDownloadListener;
    ImageChangedListener mChangedListener;

    public void setContext(Context context) {
        mContext = context;
    }

    public void setDownloaderListener(ImageDownloadListener listener) {
        mDownloadListener = listener;
    }

    public void setImageChangedListener(ImageChangedListener listener) {
        mChangedListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        Bitmap lastBitmap = null;
        // A missing or unreadable old file leaves lastBitmap null, which counts as a change below.
        try (FileInputStream in = mContext.openFileInput(FILE_NAME)) {
            lastBitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.d(ExtendedLeaderBoard.TAG, "no previous image");
        }
        Bitmap bitmap;
        try (InputStream in = new URL(urls[0]).openConnection().getInputStream()) {
            bitmap = BitmapFactory.decodeStream(in);
            FileOutputStream out = mContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            Log.d(ExtendedLeaderBoard.TAG, "image download error " + e);
            // A download, decode or write failure skips the change check, and the download
            // listener gets false.
            return false;
        }
        if ((lastBitmap == null || !lastBitmap.sameAs(bitmap)) && mChangedListener != null) {
            mChangedListener.onChangedImage();
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mDownloadListener != null) mDownloadListener.onCompleted(result);
    }
}
