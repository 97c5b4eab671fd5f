/*
 * Registers a new account by posting a multipart form with username, password, email and an avatar
 * file, then acts on the JSON reply. run builds and sends the request. The inner response handler
 * parses the body and, on success, stores the new user through DatabaseHelper. It notifies the
 * Handler with 1, with 21 and the server's error text, or with -2 on any failure. The progress
 * dialog is dismissed on each path before the message is sent.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.DatabaseHelper;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.util.JsonParserRegister;
import com.priralin.dailyconfesson.util.Utils;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegisterUserHelper implements Runnable {

	private String mUsername;
	private String mPassword;
	private String mEmail;
	private Uri mImageUri;
	private ProgressDialog mProgressDialog;
	private Handler mRespHandler;
	/**
	 * Created at the start of run and shut down at its end, so it is only usable while run
	 * executes.
	 */
	private DefaultHttpClient mHttpClient;
	
	public RegisterUserHelper(String username, String password, String email, 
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
			
			// When a picture was chosen it is uploaded, and the default avatar file in the
			// DailyConfession folder is still created if it is missing.
			if(mImageUri != null){
				String pathFile = Helper.uriToPath(mImageUri);
				File fileAvatar = new File(pathFile);
				FileBody fileBody = new FileBody(fileAvatar);
				entityBuilder.addPart("User[avatar]", fileBody);
				String path = Environment.getExternalStorageDirectory() +File.separator+"DailyConfession";
				File pathDir = new File(path);
				if (!pathDir.exists()) {
					// mkdir creates only the last directory level and its result is not checked,
					// so a failure only shows up later as a missing file.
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
				// This FileBody is built up front but attached only when the default file already
				// exists; otherwise the else branch attaches a new body for the saved location.
				FileBody fileBody = new FileBody(file);
				
				if(file.exists()){
					entityBuilder.addPart("User[avatar]", fileBody);
				}else {
					Helper.saveDefaultAvatar(file.getAbsolutePath());
					// Above API 29 the default avatar goes to the media store, not to this path;
					// saveDefaultAvatar keeps where it went under key_user_avatar.
					String saved = DailyVersesApplication.getContext().getSharedPreferences("daily_verses_preferences",
							Context.MODE_PRIVATE).getString("key_user_avatar", file.getAbsolutePath());
					entityBuilder.addPart("User[avatar]", new FileBody(new File(Helper.uriToPath(Uri.parse(saved)))));
				}
				
			}
			
			httpPost.setEntity(entityBuilder.build());
			
			mHttpClient.execute(httpPost, new UserRegisterResponseHandler());
			
		} catch (Exception e) {
			// Reached for failures while building, sending or reading the response, including an
			// IOException thrown out of handleResponse. The dialog is dismissed and -2 is sent.
			mProgressDialog.dismiss();
			e.printStackTrace();
			mRespHandler.sendEmptyMessage(-2);
		}
		mHttpClient.getConnectionManager().shutdown();
	}
	
	private class UserRegisterResponseHandler implements ResponseHandler<Object>{

		@Override
		public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			// Reads the whole body as UTF-8 text, which is printed and then parsed.
			String resposnseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
			System.out.println("=== resposnseStr : " + resposnseStr);
			JsonParserRegister jsonParserRegister = new JsonParserRegister(resposnseStr);
			JSONObject jresp = jsonParserRegister.getJSONObject();
			// A null object means the reply could not be parsed, and it gets the same -2 as a
			// transport failure.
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
				
				// Only result 1 counts as success. Any other value takes the error path, which
				// needs an error_msg key; if that key is missing, the read throws and the catch
				// sends -2.
				if(reuslt == 1){
					int user_id = jparse.getInt("user_id");
					CurrentUser currentUser = new CurrentUser(user_id, mUsername, mEmail);
					// The user is stored before message 1 is sent, so the receiver of 1 can
					// already read it from the database.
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
