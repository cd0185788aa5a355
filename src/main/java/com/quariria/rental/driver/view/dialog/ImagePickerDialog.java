/*
 * Offers gallery and camera as choices through the ItemSelectDialog list, launches the matching
 * intent for the running API level (one path for Android Q and above, another for older versions),
 * and hands the resulting image Uri to OnImageSelectedListener. The camera paths store the target
 * Uri in a field before launching, and onActivityResult reads it back by request code. complete
 * sets isCompleted before dismissing, so onDismiss reports a cancel only when no image was
 * delivered. Both listeners are set only through createInstance, and each use checks them for
 * null.
 */
package com.quariria.rental.driver.view.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quariria.rental.driver.model.rental.dto.IntentWithUri;
import com.quariria.rental.driver.module.android.media.AndroidLegacyMediaException;
import com.quariria.rental.driver.module.android.media.AndroidLegacyMediaIntentFactory;
import com.quariria.rental.driver.module.android.media.AndroidLegacyMediaPathUtil;
import com.quariria.rental.driver.module.android.media.AndroidQMediaIntentFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.LinkedHashMap;

public class ImagePickerDialog extends ItemSelectDialog {

    /**
     * Authority string handed to the legacy camera intent factory when it builds the camera output
     * target.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.quariria.rental.driver.provider";
    /**
     * Four distinct request codes let onActivityResult tell the launch paths apart; they are
     * unrelated to the item keys 1 and 2 used in getItemList.
     */
    private static final int REQ_CODE_CAMERA_BELOW_29 = 1;
    private static final int REQ_CODE_CAMERA_MORE_29 = 2;
    private static final int REQ_CODE_GALLERY = 3;
    private static final int REQ_CODE_GALLERY_MORE_29 = 4;

    /**
     * The camera output Uri is captured when the intent is built and read back in
     * onActivityResult. These fields are not saved in instance state.
     */
    private Uri cameraImageUriBelow29;
    private Uri cameraImageUriMore29;

    private OnImageSelectedListener onImageSelectedListener;
    private OnSelectCanceledListener onSelectCanceledListener;
    /**
     * Set only by complete; onDismiss uses it to tell a finished pick from a cancel.
     */
    private boolean isCompleted;

    public static ImagePickerDialog createInstance(OnImageSelectedListener onImageSelectedListener, OnSelectCanceledListener onSelectCanceledListener) {
        ImagePickerDialog dialog = new ImagePickerDialog();
        dialog.onImageSelectedListener = onImageSelectedListener;
        dialog.onSelectCanceledListener = onSelectCanceledListener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Cleared on every creation, so a cancel is reported unless complete runs during this
        // lifetime of the fragment.
        isCompleted = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {

        // onDismiss also fires for the dismissal inside complete; the flag stops the cancel
        // callback from following a successful pick.
        if (isCompleted == false && onSelectCanceledListener != null) {
            onSelectCanceledListener.onSelectCanceled();
        }

        super.onDismiss(dialog);
    }

    @Override
    protected LinkedHashMap<Integer, String> getItemList() {
        LinkedHashMap<Integer, String> items = new LinkedHashMap<>();
        // The keys decide display order, not the insertion order. ItemSelectDialog sorts them
        // ascending, so camera (1) appears above gallery (2).
        items.put(2, "갤러리");
        items.put(1, "카메라");
        return items;
    }

    @Override
    protected OnItemSelectedListener createOnItemSelectedListener() {
        // The switch matches the label text, not the key, so any label change in getItemList must
        // be made in these cases too.
        return (key, value) -> {
            switch (value) {
                case "갤러리":
                    // Q is API 29. From there on, the Q factory is used and its launch carries its
                    // own request code.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startGalleryIntent_ForMore29();
                    } else {
                        startGalleryIntent_ForBelowAPI29();
                    }
                    break;
                case "카메라":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startCameraIntent_ForMore29();
                    } else {
                        startCameraIntent_ForBelowAPI29();
                    }
                    break;
            }
        };
    }

    @Override
    protected void setItemAttribute(TextView textView) {
        textView.setGravity(Gravity.CENTER);
    }

    private void startCameraIntent_ForBelowAPI29() {

        try {
            // createCameraIntent may throw AndroidLegacyMediaException. In that case nothing is
            // launched and cameraImageUriBelow29 keeps its previous value.
            IntentWithUri intentWithUri = AndroidLegacyMediaIntentFactory.createCameraIntent(getContext(), FILE_PROVIDER_AUTHORITY);
            cameraImageUriBelow29 = intentWithUri.getUri();
            Intent cameraIntent = intentWithUri.getIntent();
            startActivityForResult(cameraIntent, REQ_CODE_CAMERA_BELOW_29);
        } catch (AndroidLegacyMediaException exception) {

            // The failure is reported to Crashlytics and shown as a long toast, and the dialog
            // stays open so the user can pick again.
            FirebaseCrashlytics.getInstance().recordException(exception);
            Toast.makeText(getContext(), "카메라 앱 실행에 실패했습니다.", Toast.LENGTH_LONG).show();
        }
    }

    private void startCameraIntent_ForMore29() {
        IntentWithUri intentWithUri = AndroidQMediaIntentFactory.createCameraIntent(getContext());
        cameraImageUriMore29 = intentWithUri.getUri();
        Intent cameraIntent = intentWithUri.getIntent();
        startActivityForResult(cameraIntent, REQ_CODE_CAMERA_MORE_29);
    }

    private void startGalleryIntent_ForBelowAPI29() {

        try {
            Intent intent = AndroidLegacyMediaIntentFactory.createGalleryIntent(getContext());
            startActivityForResult(intent, REQ_CODE_GALLERY);
        } catch (AndroidLegacyMediaException exception) {
            // The exception's message is shown as a short toast; if it is null, errorMessage
            // substitutes its generic text.
            errorMessage(exception.getMessage());
        }
    }

    private void startGalleryIntent_ForMore29() {
        Intent intent = AndroidQMediaIntentFactory.createGalleryIntent();
        startActivityForResult(intent, REQ_CODE_GALLERY_MORE_29);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. A canceled camera or gallery leaves the dialog open with no
        // callback, so the user can choose again or dismiss it.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_CAMERA_BELOW_29:
                    onActivityResultCamera(cameraImageUriBelow29);
                    break;
                case REQ_CODE_CAMERA_MORE_29:
                    onActivityResultCameraMore29(cameraImageUriMore29);
                    break;
                case REQ_CODE_GALLERY:
                    onActivityResultGallery(data);
                    break;
                case REQ_CODE_GALLERY_MORE_29:
                    onActivityResultGalleryMore29(data);
                    break;
                default:
                    errorMessage(null);
                    break;
            }
        }
    }

    private void onActivityResultCameraMore29(Uri cameraImageUri) {
        // complete is posted through the activity's UI thread rather than called directly.
        getActivity().runOnUiThread(() -> {
            complete(cameraImageUri);
        });
    }

    private void onActivityResultCamera(final Uri cameraImageUri) {
        // On the legacy path, the captured JPEG path is passed to the media scanner, and complete
        // waits for onScanCompleted. That callback is moved onto the UI thread before the listener
        // is notified and the dialog dismissed.
        MediaScannerConnection.scanFile(
                getContext(),
                new String[]{cameraImageUri.getPath()},
                new String[]{"image/jpeg"},
                new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                complete(cameraImageUri);
                            }
                        });
                    }
                }
        );
    }

    /**
     * The flag must be set before dismissAllowingStateLoss, because that dismissal triggers
     * onDismiss, which reads it. The state-loss variant lets the dismissal go through even if the
     * result arrives after the host saved its state.
     */
    private void complete(Uri imageUri) {
        isCompleted = true;

        if (onImageSelectedListener != null) {
            onImageSelectedListener.onImageSelected(imageUri);
        }
        dismissAllowingStateLoss();
    }

    private void onActivityResultGallery(Intent data) {

        // If the result carries no Uri, a generic toast is shown and the dialog stays open without
        // a callback.
        Uri originalUri = data.getData();
        if (originalUri == null) {
            errorMessage(null);
            return;
        }

        // The gallery Uri is resolved to a file path and turned into a file Uri. If building the
        // File from that path throws, the raw string is parsed as a Uri instead.
        String realPath = AndroidLegacyMediaPathUtil.getRealPath(getActivity(), originalUri);
        Uri uri;

        try {
            uri = Uri.fromFile(new File(realPath));
        } catch (Exception e) {
            uri = Uri.parse(realPath);
        }

        complete(uri);
    }

    private void onActivityResultGalleryMore29(Intent data) {

        Uri originalUri = data.getData();
        if (originalUri == null) {
            errorMessage(null);
            return;
        }

        // On Q and above, the picker's Uri is passed on unchanged, with no path resolution.
        complete(originalUri);
    }

    private void errorMessage(String message) {
        // A null message falls back to a fixed English text, so callers can pass null for an
        // unspecified failure.
        if (message == null) {
            message = "Something wrong.";
        }

        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    public interface OnImageSelectedListener {
        void onImageSelected(Uri imageUri);
    }

    public interface OnSelectCanceledListener {
        void onSelectCanceled();
    }
}
