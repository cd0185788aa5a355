package com.quariria.rental.driver.module.android.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.quariria.rental.driver.model.rental.dto.IntentWithUri;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Android Media 관련 유틸리티 함수 모음
 */
public class AndroidLegacyMediaIntentFactory {
  private AndroidLegacyMediaIntentFactory() {}

  /**
   * 카메라 앱으로 사진 촬영하기 위한 Intent 생성
   * @param context Context
   * @param authority FileProvider authority
   * @return IntentWithUri
   */
  public static IntentWithUri createCameraIntent(Context context, String authority) throws AndroidLegacyMediaException {
    // 카메라 어플리케이션이 있는지 확인함
    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if (cameraIntent.resolveActivity(context.getPackageManager()) == null) {
      throw new AndroidLegacyMediaException("카메라 앱이 존재하지 않습니다.");
    }

    // 사진파일을 저장하고 생성할 경로를 지정함
    // 임시파일을 생성하고
    // FileProvider를 이용해서 uri 를 파일의 경로를 공유함
    File imageFile;
    try {
      imageFile = getImageFile(context);
    } catch (IOException e) {
      throw new AndroidLegacyMediaException("카메라 이미지 저장을 위한 파일생성에 실패했습니다.", e);
    }
    Uri photoUri = FileProvider.getUriForFile(context, authority, imageFile);
    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

    return IntentWithUri.of(Uri.fromFile(imageFile), cameraIntent);
  }

  // Create an image file
  private static File getImageFile(Context context) throws IOException {
    String imageFileName = getImageFileName();
    File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

    if (!path.exists()) {
      path.mkdirs();
    }

    return File.createTempFile(
        imageFileName,  /* prefix */
        ".jpg",         /* suffix */
        path      /* directory */
    );
  }

  private static String getImageFileName() {
    String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
    return "JPEG_" + timeStamp + "_";
  }


  /**
   * 갤러리 이미지를 선택할 수 있는 Intent 생성
   * @param context Context
   * @return Intent
   */
  public static Intent createGalleryIntent(Context context) throws AndroidLegacyMediaException {
    // 갤러리 앱을 불러오기 위한 Intent
    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    intent.setType("image/*");

    // 갤러리 앱이 있는지 확인함
    if (intent.resolveActivity(context.getPackageManager()) == null) {
      throw new AndroidLegacyMediaException("갤러리 앱이 존재하지 않습니다.");
    }

    return intent;
  }

}
