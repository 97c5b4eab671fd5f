/*
 * Logs a user in on whatever thread runs it: a UTF-8 form with the username and password is posted
 * to the login endpoint, and LoginResponseHandler reads the JSON reply, stores the user on success
 * and messages the handler. The progress dialog passed in is dismissed on each path, whether a
 * reply arrives or the request fails.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.DatabaseHelper;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.JsonParser;
import com.priralin.dailyconfesson.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Runnable that logs a user in and reports to the handler as RegisterUserHelper does: 1 on
 * success (the user is then kept in DatabaseHelper), 21 with the server's error text, -2
 * otherwise.
 */
public class LoginUserHelper implements Runnable {

	private String mUsername;
	private String mPassword;
	private ProgressDialog mProgressDialog;
	private Handler mRespHandler;

	public LoginUserHelper(String username, String password, ProgressDialog progressDialog, Handler respHandler) {
		mUsername = username;
		mPassword = password;
		mProgressDialog = progressDialog;
		mRespHandler = respHandler;
	}

	@Override
	public void run() {
		try {
			HttpPost httpPost = new HttpPost(Utils.getCorrectURL(Constants.HOST_URL + Constants.API_LOGIN));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("username", mUsername));
			nameValuePairs.add(new BasicNameValuePair("password", mPassword));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			// execute blocks until LoginResponseHandler returns; any exception the handler lets
			// out escapes execute and lands in the catch below.
			new DefaultHttpClient().execute(httpPost, new LoginResponseHandler());
		} catch (Exception e) {
			e.printStackTrace();
			mProgressDialog.dismiss();
			mRespHandler.sendEmptyMessage(-2);
		}
	}

	private class LoginResponseHandler implements ResponseHandler<Object> {

		@Override
		public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			// Parsing comes before the dismiss, so an exception from the parser skips this
			// dismissal and ends in run's catch, which dismisses the dialog and sends -2.
			JSONObject jresp = new JsonParser(response.getEntity()).getJSONObject();
			mProgressDialog.dismiss();
			try {
				if (jresp.getInt("result") == 1) {
					// The stored user takes its id and email from the reply but its name from what
					// was typed.
					CurrentUser currentUser = new CurrentUser(jresp.getInt("user_id"), mUsername, jresp.getString("email"));
					DatabaseHelper.getInstance().addNewUser(currentUser);
					mRespHandler.sendEmptyMessage(1);
				} else {
					Message msg = mRespHandler.obtainMessage();
					msg.what = 21;
					// A reply without error_msg throws here, and the catch below then sends -2
					// instead of 21.
					msg.obj = jresp.getString("error_msg");
					mRespHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mRespHandler.sendEmptyMessage(-2);
			}
			return null;
		}
	}
}
