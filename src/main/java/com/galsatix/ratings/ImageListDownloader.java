/*
 * Downloads leaderboard thumbnail images from the server's media path and saves each one as a PNG
 * in app-private storage, skipping any saved within the last minute. The caller sets the context,
 * listener and list before execute. doInBackground works through the list, and onPostExecute then
 * tells the listener of success.
 */
package com.galsatix.ratings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ImageListDownloader extends AsyncTask<String,Void,Boolean> {
    static final String prefixUrl = ExtendedLeaderBoard.ROOT_URL + "media/";
    static final String PREF_CACHE_NAME = "PREF_CACHE_NAME";
    /**
     * One minute in milliseconds; a file saved more recently than this is not fetched again.
     */
    static final long cachedTime = 1000 * 60;
    Context mContext;
    ArrayList<String> href;
    LeaderBoardListener mListener;

    public void setContext(Context context){
        mContext = context;
    }

    public void  setListener(LeaderBoardListener listener){
        mListener = listener;
    }


    public void setList(ArrayList<String> mValue){
        href = mValue;
    }

    protected Boolean doInBackground(String... src) {
        Bitmap bitmap;
        int _size = href.size();
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_CACHE_NAME, Context.MODE_PRIVATE);
        for (int i = 0; i < _size; i++) {
            String pathToImage = href.get(i);
            // The local name is the second path segment minus its first two characters, so
            // mini/xyphoto.png becomes photo.png. The same name keys the timestamp.
            String fileName = pathToImage.split("/")[1].substring(2);
            Log.d(ExtendedLeaderBoard.TAG, fileName);
            if(prefs.contains(fileName)){
                // The save time from the last download plus cachedTime.
                long expired = prefs.getLong(fileName, 0) + cachedTime;
                if(expired>System.currentTimeMillis()){
                    Log.d(ExtendedLeaderBoard.TAG, "Cached time not yet expired for " + fileName );
                    Log.d(ExtendedLeaderBoard.TAG, "Cached expired at " + Long.toString(expired - System.currentTimeMillis()));
                    continue;
                }
            }
            try {
                Log.d(ExtendedLeaderBoard.TAG, prefixUrl+pathToImage);
                HttpURLConnection connection = (HttpURLConnection) new URL(prefixUrl+pathToImage).openConnection();
                try (InputStream input = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                }
                try (FileOutputStream out_stream = mContext.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out_stream);
                }
                SharedPreferences.Editor editor = prefs.edit();
                // The save time is recorded only after the file is written, so a failed download
                // is tried again on the next run.
                editor.putLong(fileName, System.currentTimeMillis());
                editor.commit();

            } catch (Exception e) {
                // A failed item is skipped, and the task returns true in every case.
                if (i == _size-1) {
                    return true;
                }
                Log.d(ExtendedLeaderBoard.TAG, "Exception at downloaded " + e.toString());
            }
        }
        return true;

    }

    protected void onPostExecute(Boolean res) {
        Log.d(ExtendedLeaderBoard.TAG, "POST EXECUTE INVOKE");
        try {
            // Success is reported whatever res holds, and if no listener was set the
            // NullPointerException is only logged.
            mListener.onSeccess();
        }catch(NullPointerException ex) {
            Log.d(ExtendedLeaderBoard.TAG, ex.toString());
        }

    }
}
