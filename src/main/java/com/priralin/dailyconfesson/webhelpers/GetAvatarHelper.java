/*
 * Looks up the current user's avatar file name on the server, downloads that image to local
 * storage and reports the saved path to mRespHandler. run posts the user's id to the avatar
 * endpoint; AvatarResponseHandler reads the avatar name and starts ImageDownloader with the full
 * avatar URL. ImageDownloader shares the msg field with the outer class: onPreExecute obtains it,
 * doInBackground puts the absolute file path in msg.obj, and onPostExecute sends it as message 34.
 * Errors caught on the way post empty message 33 instead.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.DatabaseHelper;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.FileHelper;
import com.priralin.dailyconfesson.util.JsonParser;
import com.priralin.dailyconfesson.util.SaveMediaUtil;
import com.priralin.dailyconfesson.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * this web helper is for sending request to get the avatar of current user
 */

public class GetAvatarHelper implements Runnable {

    /**
     * Obtained in onPreExecute and filled in doInBackground before onPostExecute sends it, so it
     * belongs to the download currently in progress.
     */
    Message msg;
    private Handler mRespHandler;

    /**
     * constructor of this class
     *
     * @param handler
     */
    public GetAvatarHelper(Handler handler) {
        mRespHandler = handler;
    }

    /**
     * main function to be executed when calling the thread
     */
    @Override
    public void run() {

        // get the current user
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        // The returned user is dereferenced inside the try below, so a null user ends in message
        // 33 rather than a crash.
        CurrentUser currentUser = dbHelper.getCurrentUser();


        HttpClient httpClient = new DefaultHttpClient();
        // specify the URL you want to post to
        HttpPost httppost = new HttpPost(Utils.getCorrectURL(Constants.HOST_URL + Constants.API_GET_AVATAR));

        try {
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(currentUser.getId())));

            // UrlEncodedFormEntity is an entity composed of a list of url-encoded pairs
            HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);
            httppost.setEntity(entity);
            // create a custom response handler
            ResponseHandler<Object> responseHandler = new AvatarResponseHandler();
            httpClient.execute(httppost, responseHandler);

        } catch (Exception ex) {
            ex.printStackTrace();
            mRespHandler.sendEmptyMessage(33);
        }
        // Shut down once execute returns; the image itself is downloaded later by the AsyncTask
        // over its own connections.
        httpClient.getConnectionManager().shutdown();
    }

    private class AvatarResponseHandler implements ResponseHandler<Object> {

        @Override
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            HttpEntity entity = response.getEntity();
            JsonParser jsonParser = new JsonParser(entity);
            JSONObject jsonObject = jsonParser.getJSONObject();

            parseJSON(jsonObject);

            return null;
        }

        /**
         * parse JSON Object sent from server and send message according to the status
         *
         * @param jsonObject
         */
        private void parseJSON(JSONObject jsonObject) {
            try {
                int result = jsonObject.getInt("result");
                // Only results 0 and 1 are handled; any other value sends no message.
                switch (result) {
                    case 0: // failure
                        mRespHandler.sendEmptyMessage(33);
                        break;
                    case 1: // success
                        // response data
                        String avatar = jsonObject.getString("avatar");
                        String avatarUrl = Utils.getCorrectURL(Constants.AVATARS_URL + avatar);

                        ImageDownloader imageDownloder = new ImageDownloader();
                        // Returns at once; success or failure is reported later from
                        // onPostExecute, not from this thread.
                        imageDownloder.execute(avatarUrl);

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRespHandler.sendEmptyMessage(33);
            }
        }
    }

    /**
     * this class will download the image from the server and save in the local directory.
     */
    private class ImageDownloader extends AsyncTask<String, Void, Boolean> {
        /**
         * Set by downloadBitmap to the saved file's path; the newer-API branch uses a local
         * variable of the same name instead.
         */
        String pathOnDevice;

        @Override
        protected Boolean doInBackground(String... strings) {
            // Take the first one if there're multiple url passed in
            String urlString = strings[0];
            // API levels above Q decode the stream into a Bitmap and save it through
            // SaveMediaUtil, which returns a content Uri; older levels copy the raw bytes straight
            // to a file on external storage.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                // > 10
                try {

                    URL url = new URL(urlString);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();

                    // save file from bitmap
                    Uri uri = SaveMediaUtil.saveImage(DailyVersesApplication.getContext(), myBitmap, "web_avatar.png");

                    if (uri != null) { // file saved, get the file path from the `uri`
                        FileHelper fileHelper = new FileHelper(DailyVersesApplication.getContext());
                        // FileHelper maps the content Uri back to a filesystem path, which is what
                        // the receiver gets in msg.obj.
                        String realFile = fileHelper.getRealPathFromUri(uri);
                        File pathOnDevice = new File(realFile);

                        msg.obj = pathOnDevice.getAbsolutePath(); // put the absolute path on device

                        // IMPORTANT `uri` != path on device
                    } else {
                        return false; // uri not created, failed
                    }
                } catch (Exception ex) {
                    // Any network, decode or save error in this branch reports failure without
                    // printing a stack trace.
                    return false;
                }
            } else {
                return downloadBitmap(strings[0]);
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the thread that called execute, before doInBackground, so msg exists before
            // either branch writes msg.obj.
            msg = mRespHandler.obtainMessage();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure a separate empty message 33 is sent and msg is never sent, even if its
            // obj was already set.
            if (!result) {
                mRespHandler.sendEmptyMessage(33);
                return;
            }
            msg.what = 34;
            mRespHandler.sendMessage(msg);
        }

        private boolean downloadBitmap(String url) {
            final DefaultHttpClient client = new DefaultHttpClient();
            final HttpGet getRequest = new HttpGet(url);

            try {
                HttpResponse response = client.execute(getRequest);
                final int statusCode = response.getStatusLine().getStatusCode();
                // Any status other than 200 counts as failure and the body is not read.
                if (statusCode != 200) {
                    return false;
                }

                final HttpEntity entity = response.getEntity();
                if (entity == null)
                    return false;
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();

                    // Saved under a DailyConfession folder in external storage; mkdir creates only
                    // that one level and its result is not checked, so a folder that cannot be
                    // created surfaces as an exception from FileOutputStream.
                    File sdCardDirectory = new File(
                            Environment.getExternalStorageDirectory()
                                    + File.separator + "DailyConfession");

                    if (!sdCardDirectory.exists()) {
                        sdCardDirectory.mkdir();
                    }

                    // Every download overwrites the same web_avatar.png file.
                    File image = new File(sdCardDirectory.getAbsolutePath()
                            + File.separator
                            + "web_avatar.png");

                    // The path is recorded before writing; if the write then fails the method
                    // returns false and onPostExecute leaves msg unsent.
                    msg.obj = image.getAbsolutePath();

                    pathOnDevice = image.getAbsolutePath();
                    FileOutputStream fOut = new FileOutputStream(image);

                    try {
                        byte[] imageByte = new byte[1024];
                        while (true) {
                            // -1 marks end of stream; otherwise only the bytes read are written.
                            int count = inputStream.read(imageByte);
                            if (count == -1)
                                break;
                            fOut.write(imageByte, 0, count);
                        }

                        fOut.flush();
                    } finally {
                        fOut.close();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                } finally {
                    // Closing the stream and consuming the entity run on every path; an
                    // IOException thrown here reaches the outer catch and turns the result into
                    // false.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // The client is shut down whatever the outcome, including the early returns above.
                client.getConnectionManager().shutdown();
            }
            return true;
        }

    }

}
