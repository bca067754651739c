/*
 * Downloads the file named by a chat message's "file" URL on a background thread and saves it
 * where Utils places files of that message's chat type. Progress is logged as a percentage. Back
 * on the UI thread, onPostExecute puts the saved path into the message's localLink and passes the
 * message with its list index to ChatActivity.updateImageInDatabase. The context given to the
 * constructor must be a ChatActivity for that last step.
 */
package com.zalrora.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zalrora.ChatActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class DownloadFileAsync extends AsyncTask<String, String, String> {

    /**
     * Position of the message in the caller's list, handed back unchanged to
     * updateImageInDatabase.
     */
    int updateIndex = 0;
    Context context;
    String fileUrl = "";
    JSONObject jOBjChatMessage;
    constants.CHAT_MSG_TYPE chatMessageType;

    public DownloadFileAsync(Context context, JSONObject args, int index) {
        try {
            updateIndex = index;
            jOBjChatMessage = args;
            fileUrl = args.getString("file");
            // optInt gives 0 for a missing chatType, which selects the first enum constant. An
            // out-of-range value throws, and context, assigned after this line, then stays null.
            chatMessageType = constants.CHAT_MSG_TYPE.values()[args.optInt("chatType")];
            this.context = context;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.v("onPreExecute", "Start File Dwonloading : " + fileUrl);
    }

    @Override
    protected String doInBackground(String... f_url) {
        int count;
        File fileCreated = null;
        try {
            // The URL comes from the message, not from the execute arguments.
            URL url = new URL(fileUrl);
            URLConnection conection = url.openConnection();
            conection.connect();
            // used to report the download progress as a percentage
            int lenghtOfFile = conection.getContentLength();
            // download the file

            Log.d("ANDRO_ASYNC", "Length of file: " + lenghtOfFile);

            InputStream input = new BufferedInputStream(url.openStream());

            Log.d("TAG", "fileUrl: " + fileUrl);

            String filename = Utils.getFileNameFromURL(fileUrl);
            fileCreated = Utils.getFilepathForDownload(chatMessageType, filename);

            OutputStream output = new FileOutputStream(fileCreated);
            byte data[] = new byte[1024];

            long total = 0;

            while ((count = input.read(data)) != -1) {
                // The percentage is total*100/length in long arithmetic; for example, 512 of 2048
                // bytes gives 25. If the server sends no length, getContentLength is -1 and the
                // logged values come out negative.
                total += count;
                // publishing the progress....
                // After this onProgressUpdate will be called
                publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                // writing data to file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();

        } catch (Exception e) {
            e.printStackTrace();
            // A failed download hands back no path, so no partial file is taken for the picture.
            return null;
        }
        // Reached only when the copy finished, so the path names a complete file.
        return fileCreated.getAbsolutePath();
    }

    /**
     * Logs the download progress
     */
    @Override
    protected void onProgressUpdate(String... progress) {
        Log.d("ANDRO_ASYNC", progress[0]);
        Log.v("onProgressUpdate", "Downloading: " + progress[0] + "%");
    }

    @Override
    protected void onPostExecute(String resp) {
        try {
            Log.v("onPostExecute", "Finish Download : " + resp);
            // The cast throws if the context is not a ChatActivity; the catch below then logs it
            // and nothing is updated.
            ChatActivity chatActData = (ChatActivity) context;

            // Without a path the message keeps its link, and its row offers the download again.
            if (resp != null) {
                jOBjChatMessage.remove("localLink");
                jOBjChatMessage.put("localLink", resp);
            }

            // Called even when the download failed, so the row is refreshed either way.
            chatActData.updateImageInDatabase(jOBjChatMessage, false, updateIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
