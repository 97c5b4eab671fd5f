/*
 * One screen serves registering, logging in or viewing the account, chosen by an int extra. Each
 * button starts a helper on a new thread and hands it the typed fields, the progress dialog and a
 * handler. The helper's reply comes back through SignupRespHandler on the main thread as a message
 * code, which closes the screen, shows an error or sets the avatar. The account view asks for the
 * avatar the same way as soon as it opens.
 */
package com.priralin.dailyconfesson;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.webhelpers.GetAvatarHelper;
import com.priralin.dailyconfesson.webhelpers.LoginUserHelper;
import com.priralin.dailyconfesson.webhelpers.RegisterUserHelper;

/**
 * Register (what_layout_extra 1), log in (2) or the signed-in user's account (3).
 */
public class SignupActivity extends Activity implements View.OnClickListener {

	private static final int PICK_AVATAR_REQUEST = 100;

	private EditText mUsernameEt;
	private EditText mPasswordEt;
	private EditText mEmailEt;
	private ImageView mAvatarImage;
	private TextView mErrorTv;
	private Uri mAvatarUri;
	private ProgressDialog mProgressDialog;
	private SignupRespHandler mRespHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRespHandler = new SignupRespHandler();
		// Any value other than 2 or 3, including a missing extra, gives the register layout.
		switch (getIntent().getIntExtra("what_layout_extra", 1)) {
		case 3:
			setContentView(R.layout.activity_account);
			// The account view reads the user from the local database, not from the server.
			CurrentUser user = DatabaseHelper.getInstance().getCurrentUser();
			((TextView) findViewById(R.id.account_username_tv)).setText(user.getUsername());
			((TextView) findViewById(R.id.account_email_tv)).setText(user.getEmail());
			new Thread(new GetAvatarHelper(mRespHandler)).start();
			break;
		case 2:
			setContentView(R.layout.activity_login);
			findViewById(R.id.signup_login_btn).setOnClickListener(this);
			break;
		default:
			setContentView(R.layout.activity_register);
			findViewById(R.id.signup_register_btn).setOnClickListener(this);
			// Only the register layout sets mEmailEt, and onClick uses its being non-null to tell
			// that layout apart.
			mEmailEt = (EditText) findViewById(R.id.signup_email_et);
			break;
		}
		// These lookups run for every layout; an id that the layout lacks gives null, which is why
		// the avatar view is null-checked below.
		mUsernameEt = (EditText) findViewById(R.id.signup_username_et);
		mPasswordEt = (EditText) findViewById(R.id.signup_password_et);
		mErrorTv = (TextView) findViewById(R.id.signup_error_tv);
		mAvatarImage = (ImageView) findViewById(R.id.signup_avatar_image);
		if (mAvatarImage != null) {
			mAvatarImage.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signup_avatar_image:
			// Picking a new avatar is offered only on the register screen, because mEmailEt is set
			// only there.
			if (mEmailEt != null) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
						PICK_AVATAR_REQUEST);
			}
			break;
		case R.id.signup_register_btn:
			showProgressDialog();
			// Username and email are trimmed, but the password is sent exactly as typed, so any
			// spaces in it count.
			new Thread(new RegisterUserHelper(mUsernameEt.getText().toString().trim(), mPasswordEt.getText().toString(),
					mEmailEt.getText().toString().trim(), mAvatarUri, mProgressDialog, mRespHandler)).start();
			break;
		case R.id.signup_login_btn:
			showProgressDialog();
			new Thread(new LoginUserHelper(mUsernameEt.getText().toString().trim(), mPasswordEt.getText().toString(),
					mProgressDialog, mRespHandler)).start();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_AVATAR_REQUEST && resultCode == RESULT_OK && data != null) {
			mAvatarUri = data.getData();
			// The picked image is shown from its file path, while mAvatarUri itself is what the
			// next registration sends.
			mAvatarImage.setImageBitmap(BitmapFactory.decodeFile(Helper.uriToPath(mAvatarUri)));
		}
	}

	@Override
	protected void onDestroy() {
		// A helper may still answer after the activity is gone; its dialog goes with the window.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	private void showProgressDialog() {
		mErrorTv.setText("");
		// The old error text is cleared first so it does not linger. The dialog cannot be
		// cancelled, and the helpers receive the dialog itself.
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.text_wait), false, false);
	}

	/**
	 * Replies of the register, log-in and avatar helpers.
	 */
	private class SignupRespHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Message codes are: 1 signed in (toast, then close), 21 an error text in obj, -2 the
			// generic signup error, 34 an avatar file path in obj, 33 the default avatar.
			switch (msg.what) {
			case 1:
				Toast.makeText(SignupActivity.this, getString(R.string.text_signed_in), Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 21:
				mErrorTv.setText((String) msg.obj);
				break;
			case -2:
				mErrorTv.setText(getString(R.string.text_signup_error));
				break;
			case 34:
				mAvatarImage.setImageBitmap(BitmapFactory.decodeFile((String) msg.obj));
				break;
			case 33:
				mAvatarImage.setImageResource(R.drawable.user_default);
				break;
			default:
				break;
			}
		}
	}
}
