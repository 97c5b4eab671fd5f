/*
 * Registers a new account by posting a multipart form with username, password and email, plus an
 * avatar attached as a binary body, then handles the JSON reply. run builds and sends the request.
 * The inner response handler parses the body with JsonParser and adds the user through
 * DatabaseHelper when result is 1. It notifies the Handler with 1, with 21 carrying the server's
 * error text, or with -2 on any failure. Each path dismisses the progress dialog before sending
 * its message.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.DatabaseHelper;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.util.JsonParser;
import com.priralin.dailyconfesson.util.Utils;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class TestRegisterUserHelper implements Runnable {

	private String mUsername;
	private String mPassword;
	private String mEmail;
	private Uri mImageUri;
	private ProgressDialog mProgressDialog;
	private Handler mRespHandler;
	/**
	 * Set at the start of run and shut down when run finishes.
	 */
	private DefaultHttpClient mHttpClient;
	
	public TestRegisterUserHelper(String username, String password, String email, 
								Uri imageUri, ProgressDialog progressDialog, Handler respHandler){
		mUsername = username;
		mPassword = password;
		mEmail = email;
		mImageUri = imageUri;
		mProgressDialog = progressDialog;
		mRespHandler = respHandler;
	}

	@Override
	public void run() {
		mHttpClient = new DefaultHttpClient();			
		
		try {
			String urlRegister = Constants.HOST_URL + Constants.API_REGISTRATION;
			urlRegister = Utils.getCorrectURL(urlRegister);
			HttpPost httpPost = new HttpPost(urlRegister);
			
			MultipartEntityBuilder entityBuilder  = MultipartEntityBuilder.create();
			entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);		
			entityBuilder.addTextBody("User[username]", mUsername);
			entityBuilder.addTextBody("User[password]", mPassword);
			entityBuilder.addTextBody("User[email]", mEmail);
			
			// A chosen image is uploaded, and the default avatar is still written to the
			// DailyConfession folder if it is missing.
			if(mImageUri != null){
				String pathFile = Helper.uriToPath(mImageUri);
				File fileAvatar = new File(pathFile);
				entityBuilder.addBinaryBody("User[avatar]", fileAvatar);
				String path = Environment.getExternalStorageDirectory() +File.separator+"DailyConfession";
				File pathDir = new File(path);
				if (!pathDir.exists()) {
					pathDir.mkdir();
				}
				File file = new File(pathDir.getAbsolutePath()+ File.separator + "user_default.png");
				if(!file.exists()){
					Helper.saveDefaultAvatar(file.getAbsolutePath());
				}
			}else {
				String path = Environment.getExternalStorageDirectory() +File.separator+"DailyConfession";
				File pathDir = new File(path);
				if (!pathDir.exists()) {
					pathDir.mkdir();
				}
				File file = new File(pathDir.getAbsolutePath()+ File.separator + "user_default.png");
				
				
				// Both branches attach the default file path, which is only read when the request
				// is sent. If no file exists there by then, reading it fails and the catch below
				// sends -2.
				if(file.exists()){
					entityBuilder.addBinaryBody("User[avatar]", file);
				}else {
					Helper.saveDefaultAvatar(file.getAbsolutePath());
					entityBuilder.addBinaryBody("User[avatar]", file);
				}
				
			}
			
			httpPost.setEntity(entityBuilder.build());
			
			mHttpClient.execute(httpPost, new UserRegisterResponseHandler());
			
		} catch (Exception e) {
			// Any failure before or during the request, or an IOException thrown out of
			// handleResponse, dismisses the dialog and sends -2.
			mProgressDialog.dismiss();
			e.printStackTrace();
			mRespHandler.sendEmptyMessage(-2);
		}
		// Releases the client's connections after both success and failure.
		mHttpClient.getConnectionManager().shutdown();
	}
	
	private class UserRegisterResponseHandler implements ResponseHandler<Object>{

		@Override
		public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			HttpEntity httpEntity = response.getEntity();
			// A null result from the parser is treated as an unreadable reply and gets -2.
			JSONObject jresp = new JsonParser(httpEntity).getJSONObject();
			if(jresp != null){
				parseJson(jresp);
			}else {
				mProgressDialog.dismiss();
				mRespHandler.sendEmptyMessage(-2);
			}
			
			return null;
		}
		
		private void parseJson(JSONObject jparse) {
			System.out.println("==== parseJson REsponse : " + jparse.toString());
			try {
				int reuslt = jparse.getInt("result");
				
				// Only 1 is success. Other values read error_msg, and a missing error_msg throws
				// into the catch and becomes -2.
				if(reuslt == 1){
					int user_id = jparse.getInt("user_id");
					CurrentUser currentUser = new CurrentUser(user_id, mUsername, mEmail);
					// Stored before message 1 goes out, so the receiver can load the new user from
					// the database.
					DatabaseHelper.getInstance().addNewUser(currentUser);
					mProgressDialog.dismiss();//make sure to dismiss before notify handler
					mRespHandler.sendEmptyMessage(1);
				}else {
					//error handle
					String error_msg = jparse.getString("error_msg");
					mProgressDialog.dismiss();
					Message msg = mRespHandler.obtainMessage();
					msg.what = 21;
					msg.obj = error_msg;
					mRespHandler.sendMessage(msg);
				}
				
			} catch (Exception e) {
				mProgressDialog.dismiss();//make sure to dismiss before notify handler
				e.printStackTrace();
				mRespHandler.sendEmptyMessage(-2);
			}
		}
		
	}

}
