/*
 * Fetches a list of liked pictures from the server on whatever thread runs it, and reports back
 * through an Android Handler. run picks one of two endpoints by whether a user id was given, and
 * posts the id as a form field when there is one. It hands the response to the inner handler,
 * which parses the JSON into BlessingPicture objects with their comments and likes. Only morning
 * pictures after a fixed date are kept; the list goes out as message 17, and failures send empty
 * message 16.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetLikedPicturesHelper implements Runnable{
	
	/**
	 * Receives message 17 with the picture list, or empty message 16; both are sent from the
	 * thread that runs run.
	 */
	private Handler mRespHandler;
	private String mUserId;
	private String mShowTime;
	private String mShowDate;
	
	public GetLikedPicturesHelper(Handler respHandler, String userId){
		mRespHandler = respHandler;
		mUserId = userId;
	}

	@Override
	public void run() {
		HttpClient httpClient = new DefaultHttpClient();
		
		String url = "";
		// mUserId must not be null. An empty id selects the endpoint without a user and leaves the
		// post without a body; any other value selects the per-user endpoint.
		if(mUserId.length() == 0){
			url  = Constants.HOST_URL + Constants.API_GET_LIKED_PICS;
			url = Utils.getCorrectURL(url);
		}else {
			url = Constants.HOST_URL + Constants.API_GET_LIKED_BY_USER_PICS;
			url = Utils.getCorrectURL(url);
		} 
		
		System.out.println("==== GetLikedPicturesHelper : " + url);
		System.out.println("==== mUserId : " + mUserId);
		
		HttpPost httpPost = new HttpPost(url);
		if(mUserId.length() != 0){
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("user_id", mUserId));
				// If building the form entity fails, the exception is only printed and the post is
				// still sent without a body.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		try {
			// The response handler parses and reports the result itself on this thread. This catch
			// only sees exceptions from the request, or ones the handler lets escape, and reports
			// them as 16.
			httpClient.execute(httpPost, new LikedPicturesResponseHandler());
		} catch (Exception e) {
			e.printStackTrace();
			mRespHandler.sendEmptyMessage(16);
		}
		// Runs after both success and failure, so the client's connections are released each time.
		httpClient.getConnectionManager().shutdown();
	}
	
	private class LikedPicturesResponseHandler implements ResponseHandler<Object>{

		@Override
		public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			HttpEntity httpEntity = response.getEntity();
			JSONObject jresp = new JsonParser(httpEntity).getJSONObject();
			// parseJSON catches its own errors, including a NullPointerException when the parser
			// yields no object, so handleResponse reports nothing itself.
			parseJSON(jresp);
			return null;
		}

		private void parseJSON(JSONObject jparse) {
			int result;
			try {
				// A missing result key throws and ends in message 16. Result 0 also sends 16, and
				// any other value is treated as success.
				result = jparse.getInt("result");
				if(result == 0){
					mRespHandler.sendEmptyMessage(16);
					return;
				}
				//get data
				ArrayList<BlessingPicture> listPictures = new ArrayList<BlessingPicture>();
				JSONArray jArray = jparse.getJSONArray("pics");
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObject = jArray.getJSONObject(i);
					// These four keys are read outside the inner try blocks, so one picture
					// missing any of them fails the whole response with message 16.
					String id = jObject.getString("id");
					String filename = jObject.getString("filename");
					String showDate = jObject.getString("show_date");
					String showTime = jObject.getString("show_time");
					ArrayList<Comment> comments = new ArrayList<Comment>();
					// A bad comment stops this loop but keeps the comments read before it and the
					// picture itself; for example, if the third comment has no user object, the
					// first two are kept.
					try {
						JSONArray jCommentArray = jObject.getJSONArray("comments");
						for (int j = 0; j < jCommentArray.length(); j++) {
							JSONObject jCommentObj = jCommentArray.getJSONObject(j);
							String content = jCommentObj.getString("content");
							String commentDate = jCommentObj.getString("create_time");
							String status = jCommentObj.getString("status");
							//user
							JSONObject jUserObj = jCommentObj.getJSONObject("user");
							String username = jUserObj.getString("username");
							String avatar = jUserObj.getString("avatar");
							avatar = Constants.AVATARS_URL + avatar;
							avatar = Utils.getCorrectURL(avatar);
							CommentUser user = new CommentUser(username, avatar);
							Comment comment = new Comment(content, commentDate, status, user);
							comments.add(comment);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					//likes
					ArrayList<Like> likes = new ArrayList<Like>();
					// Likes are read the same way: a malformed like ends the loop, keeps the likes
					// already read, and does not drop the picture.
					try {
						JSONArray jLikesArray = jObject.getJSONArray("likes");
						for (int j = 0; j < jLikesArray.length(); j++) {
							JSONObject jLikeObj = jLikesArray.getJSONObject(j);
							String idLike = jLikeObj.getString("id");
							Like like = new Like(idLike);
							likes.add(like);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					//build object
					String url = Constants.PICS_URL + filename;
					url = Utils.getCorrectURL(url);
					BlessingPicture blessingPicture = new BlessingPicture(id, filename, url,
										showDate, showTime, comments, likes);
					try {
						
						// keep only morning pictures shown after the cutoff date
						SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
						// after is strict, so a picture shown on the cutoff day itself is dropped,
						// as is any picture whose show time is not exactly morning. An unparsable
						// show_date throws ParseException, and only that picture is skipped.
						Date date_compare = sdf.parse("2020-03-14");
						Date date_item = sdf.parse(showDate);
						if(blessingPicture.getShowTime().equals("morning") && date_item.after(date_compare)){
							listPictures.add(blessingPicture);
						}
						
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				// Sent even when no picture passes the filter, so the receiver gets an empty list
				// rather than message 16.
				Message msgSend = mRespHandler.obtainMessage();
				msgSend.obj = listPictures;
				msgSend.what = 17;
				mRespHandler.sendMessage(msgSend);
			} catch (Exception e) {
				e.printStackTrace();
				mRespHandler.sendEmptyMessage(16);
			}
		}
	}

}
