/*
 * Requests the blessing picture for one show date and show time and posts it to mRespHandler as a
 * BlessingPicture. run sends show_date and show_time as form fields and hands the response to
 * BlessingPictureResponseHandler, whose parseJSON builds the picture together with its comments
 * and likes. The success message code depends on isForDetailPicture: 4 by default, or 18 after
 * setupForDetailPicture, which has to be called before run. A result of 0 or any caught exception
 * posts empty message 5.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.CommentUser;
import com.priralin.dailyconfesson.model.Like;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.JsonParser;
import com.priralin.dailyconfesson.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * this web helper is to get blessing picture according to the corresponding date and time(morning of night).
 */
public class GetBlessingPictureHelper implements Runnable {

    private String mShowDate;
    private String mShowTime;
    private Handler mRespHandler;
    /**
     * Selects the success message code: false gives 4, true gives 18.
     */
    private boolean isForDetailPicture;

    /**
     * constructor fo this class
     * @param shwoDate
     * @param showTime
     * @param handler
     */
    public GetBlessingPictureHelper(String shwoDate, String showTime, Handler handler) {
        mShowDate = shwoDate;
        mShowTime = showTime;
        mRespHandler = handler;
        isForDetailPicture = false;
    }

    /**
     * this method will mark the object is to get the picture for detail
     */
    public void setupForDetailPicture() {
        // Must be called before the thread runs, because parseJSON reads the flag only when the
        // response arrives.
        isForDetailPicture = true;
    }

    /**
     * main function to be executed when calling the thread
     */
    @Override
    public void run() {
        HttpClient httpClient = new DefaultHttpClient();
        // specify the URL you want to post to
        HttpPost httppost = new HttpPost(Utils.getCorrectURL(Constants.HOST_URL + Constants.API_BLESSING_PICTURE));

        try {
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);

            // The same mShowDate and mShowTime are reused when building the picture, so the result
            // carries the requested values rather than any returned by the server.
            nameValuePairs.add(new BasicNameValuePair("show_date", mShowDate));
            nameValuePairs.add(new BasicNameValuePair("show_time", mShowTime));

            // UrlEncodedFormEntity is an entity composed of a list of url-encoded pairs
            HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);
            httppost.setEntity(entity);
            // create a custom response handler
            ResponseHandler<Object> responseHandler = new BlessingPictureResponseHandler();
            // Parsing and the success or failure message all happen inside this call; the prints
            // below run only after it returns.
            httpClient.execute(httppost, responseHandler);

            System.out.println("=== mShowDate : " + mShowDate);
            System.out.println("=== mShowTime : " + mShowTime);

        } catch (Exception ex) {
            ex.printStackTrace();
            mRespHandler.sendEmptyMessage(5);
        }
        // Runs after both the success and the failure path, releasing the client's connections.
        httpClient.getConnectionManager().shutdown();
    }

    private class BlessingPictureResponseHandler implements ResponseHandler<Object> {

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
                switch (result) {
                    case 0: // failure
                        mRespHandler.sendEmptyMessage(5);
                        break;
                    // Any non-zero result is treated as success; a response without a pic object,
                    // id or filename then throws and posts 5.
                    default: // success
                        JSONObject pic = jsonObject.getJSONObject("pic");
                        String id = pic.getString("id");
                        String filename = pic.getString("filename");

                        ArrayList<Comment> comments = new ArrayList<Comment>();
                        // Missing or malformed comments do not fail the request; comments parsed
                        // before the error are kept.
                        try {
                            JSONArray commentsArray = pic.getJSONArray("comments");
                            for (int i = 0; i < commentsArray.length(); i++) {
                                JSONObject commentObject = commentsArray.getJSONObject(i);
                                String commentContent = commentObject.getString("content");
                                String createTime = commentObject.getString("create_time");
                                String status = commentObject.getString("status");
                                JSONObject userObject = commentObject.getJSONObject("user");
                                String username = userObject.getString("username");
                                String avatar = userObject.getString("avatar");
                                CommentUser commentUser = new CommentUser(username, Utils.getCorrectURL(Constants.AVATARS_URL + avatar));
                                Comment comment = new Comment(commentContent, createTime, status, commentUser);
                                comments.add(comment);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        ArrayList<Like> likes = new ArrayList<Like>();
                        // Likes follow the same rule as comments: a missing or malformed likes
                        // array keeps whatever was read before the error.
                        try {
                            JSONArray likesArray = pic.getJSONArray("likes");
                            for (int i = 0; i < likesArray.length(); i++) {
                                JSONObject likesObject = likesArray.getJSONObject(i);
                                String like_id = likesObject.getString("id");
                                Like like = new Like(like_id);
                                likes.add(like);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The image URL is PICS_URL plus the file name, passed through
                        // Utils.getCorrectURL like every other URL built in these helpers.
                        BlessingPicture blessingPicture = new BlessingPicture(id, filename, Utils.getCorrectURL(Constants.PICS_URL + filename), mShowDate, mShowTime, comments, likes);
                        Message msg = mRespHandler.obtainMessage();
                        msg.obj = blessingPicture;
                        if (!isForDetailPicture) {
                            msg.what = 4;
                        } else {
                            msg.what = 18;
                        }
                        mRespHandler.sendMessage(msg);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRespHandler.sendEmptyMessage(5);
            }
        }
    }
}
