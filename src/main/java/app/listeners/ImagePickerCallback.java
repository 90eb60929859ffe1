/*
 * Acts on the choice made in the offline deposit screen's image source dialog. "Camera" launches
 * the camera into a new MediaStore entry when permission is granted, or else requests the camera
 * permission; any other choice opens a gallery picker. Results come back to the activity under the
 * fragment's camera or gallery request code. The dialog is dismissed after each selection,
 * including a null one.
 */
package app.listeners;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import app.ui.dialogs.SelectionDialog;

import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.fragment.OfflineDepositFragment;

public class ImagePickerCallback implements SelectionDialog.Listener {

    public final OfflineDepositFragment fragment;

    public ImagePickerCallback(OfflineDepositFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(int requestCode, String[] result) {
        if (result != null) {
            // Only result[0] is read, and it must match "Camera" exactly, case included.
            if (result[0].equals("Camera")) {
                MainActivity activity = this.fragment.activity;
                boolean granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    OfflineDepositFragment fragment = this.fragment;
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "New Picture");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                    // An empty MediaStore row is created first so that the camera writes into its
                    // URI. The same URI is passed as EXTRA_OUTPUT and stored on the activity as
                    // cameraImageUri, so both refer to one entry.
                    Uri uri = fragment.activity.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    fragment.activity.cameraImageUri = uri;
                    fragment.activity.startActivityForResult(intent, fragment.cameraRequestCode);
                } else {
                    // Without the permission, only the request is made, with request code 202; the
                    // camera is not opened in this call.
                    ActivityCompat.requestPermissions(this.fragment.activity,
                            new String[]{Manifest.permission.CAMERA},
                            202);
                }
            } else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                this.fragment.activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), this.fragment.galleryRequestCode);
            }
        }
        this.fragment.imageSourceDialog.dismiss();
    }

    @Override
    public void onFilter(String permission) {

    }
}
