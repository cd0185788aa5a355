package com.quariria.rental.driver.module.android.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Android 10 미만에서 선택한 이미지의 파일 경로를 구하는 유틸리티
 */
public class AndroidLegacyMediaPathUtil {
  private AndroidLegacyMediaPathUtil() {}

  /**
   * 이미지 Uri 의 실제 파일 경로를 반환함
   * @param context Context
   * @param uri file: Uri 또는 MediaStore content: Uri
   * @return file: Uri 는 그 경로, content: Uri 는 MediaStore 의 DATA 컬럼 값 (찾지 못하면 null)
   */
  public static String getRealPath(Context context, Uri uri) {
    if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
      return uri.getPath();
    }

    String realPath = null;
    String[] projection = {MediaStore.Images.Media.DATA};
    Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          realPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        }
      } finally {
        cursor.close();
      }
    }
    return realPath;
  }
}
