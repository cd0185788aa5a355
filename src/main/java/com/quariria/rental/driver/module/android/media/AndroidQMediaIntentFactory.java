/*
 * Builds intents for taking a photo or picking one from the gallery through MediaStore. For the
 * camera, it first inserts a new row into the shared external images collection, then hands that
 * content Uri to the camera app as EXTRA_OUTPUT. It returns the Uri with the intent so the caller
 * can read the photo after capture.
 */
package com.quariria.rental.driver.module.android.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.quariria.rental.driver.model.rental.dto.IntentWithUri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Android Media 관련 유틸리티 함수 모음
 */
public class AndroidQMediaIntentFactory {
  private AndroidQMediaIntentFactory() {}

  /**
   * 카메라 앱으로 사진 촬영하기 위한 Intent 생성
   * @param context Context
   * @return IntentWithUri
   */
  public static IntentWithUri createCameraIntent(Context context) {
    String imageFileName = createCameraIntentImageFileName();

    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName);
    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
    // IS_PENDING 0 makes the new entry visible to other apps at once instead of hiding it until it
    // is marked complete.
    values.put(MediaStore.MediaColumns.IS_PENDING, 0);

    Uri imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

    return IntentWithUri.of(imageUri, intent);
  }

  private static String createCameraIntentImageFileName() {
    String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
    // Produces names of the form JPEG_ plus 14 timestamp digits plus _.jpg, with one-second
    // resolution, so two calls within the same second give the same display name.
    return "JPEG_" + timeStamp + "_" + ".jpg";
  }

  /**
   * 갤러리 이미지를 선택할 수 있는 Intent 생성
   * @return Intent
   */
  public static Intent createGalleryIntent() {
    return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
  }

}
