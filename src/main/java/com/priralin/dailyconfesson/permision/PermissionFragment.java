/*
 * Shows a dialog explaining the storage permission. When its Okay text is tapped, it requests
 * write and read access to external storage with request code 112. The system's answer arrives in
 * onRequestPermissionsResult, which reports a grant or a denial to the PermissionListener given to
 * the constructor. The dialog is dismissed as soon as Okay is tapped, before the request is made.
 * If write access is already granted, nothing is requested and the listener is not called.
 */
package com.priralin.dailyconfesson.permision;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.priralin.dailyconfesson.R;

public class PermissionFragment extends DialogFragment{

    final int REQUEST_WRITE_STORAGE = 112;

    PermissionListener permissionListener;

    /**
     * A public no-argument constructor lets the framework re-create the fragment. An instance made
     * this way has no listener, so only the other constructor wires up the result callbacks.
     */
    public PermissionFragment() {
    }

    public PermissionFragment(PermissionListener permissionListener) {
        this.permissionListener = permissionListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is shown embedded rather than as a dialog, hence
        // the check before the window is styled.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//This makes the dialog window transparent
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);//This sets the dimensions of the dialog window
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_permission, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hides the dialog title and keeps the soft keyboard closed when the dialog appears.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The font is loaded from the app's assets each time the view is created, then applied to
        // all three texts.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NunitoSemiBold.ttf");

        TextView txtTitle        = (TextView) view.findViewById(R.id.txtTitle);
        TextView txtPermissionMsg = (TextView) view.findViewById(R.id.txtPermissionMessage);
        TextView txtOkay      = (TextView) view.findViewById(R.id.txtOkay);

        txtTitle.setTypeface(typeface);
        txtPermissionMsg.setTypeface(typeface);
        txtOkay.setTypeface(typeface);

        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();

                // Only write access is checked before the request is made.
                boolean granted = ( ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED );
                if(!granted) {

                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                            shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        //This is called if user has denied the permission before
                        //In this case I am just asking the permission again
                        requestPermissions(
                                new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_WRITE_STORAGE);
                    } else {
                        // Makes the same request as the rationale branch, so the user sees the
                        // system prompt whether or not they refused before.
                        requestPermissions(
                                new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_WRITE_STORAGE);
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for REQUEST_WRITE_STORAGE are handled.
        if(requestCode==REQUEST_WRITE_STORAGE){
            // The first grant result belongs to WRITE_EXTERNAL_STORAGE because it is first in the
            // requested array, and the read result is not consulted. An empty result array, as
            // when the request is interrupted, is reported as a denial.
            if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                System.out.println("===== PermissionFrg onPermissionGrant");
                permissionListener.onPermissionGrant();
            }else{
                System.out.println("===== PermissionFrg onPermissionDeny");
                permissionListener.onPermissionDeny();
            }
        }
    }
}
