package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;

import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.JsonParser;
import com.priralin.dailyconfesson.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Runnable that posts form fields to one API path and sends the handler the success code when the
 * reply's result is 1, the failure code on any other result or error.
 */
abstract class FormPostHelper implements Runnable {

	private String mApiPath;
	private int mSuccessCode, mFailureCode;
	private Handler mRespHandler;
	private List<NameValuePair> mParams = new ArrayList<NameValuePair>();

	/**
	 * @param namesAndValues form field names, each followed by its value
	 */
	FormPostHelper(String apiPath, Handler respHandler, int successCode, int failureCode, String... namesAndValues) {
		mApiPath = apiPath;
		mRespHandler = respHandler;
		mSuccessCode = successCode;
		mFailureCode = failureCode;
		// Pairs are read two at a time: ("a", "1", "b", "2") gives a=1 and b=2; an odd count
		// throws here in the constructor.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			mParams.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
	}

	/**
	 * The code sent for a reply whose result is 1.
	 */
	int successCode(JSONObject reply) throws Exception {
		return mSuccessCode;
	}

	@Override
	public void run() {
		try {
			HttpPost httpPost = new HttpPost(Utils.getCorrectURL(Constants.HOST_URL + mApiPath));
			// The form is encoded as UTF-8.
			httpPost.setEntity(new UrlEncodedFormEntity(mParams, "UTF-8"));
			JSONObject reply = new DefaultHttpClient().execute(httpPost, new ResponseHandler<JSONObject>() {
				@Override
				public JSONObject handleResponse(HttpResponse response) throws IOException {
					return new JsonParser(response.getEntity()).getJSONObject();
				}
			});
			// A reply without "result" throws and so sends the failure code.
			mRespHandler.sendEmptyMessage(reply.getInt("result") == 1 ? successCode(reply) : mFailureCode);
		} catch (Exception e) {
			e.printStackTrace();
			mRespHandler.sendEmptyMessage(mFailureCode);
		}
	}
}
