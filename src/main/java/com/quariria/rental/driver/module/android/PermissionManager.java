/*
 * Wraps the TedPermission library to check and request the runtime permissions used for calling
 * passengers, photo upload, location-based order recommendations, contacts and notifications. Most
 * features pair a synchronous isGranted check with a get method that builds a request with Korean
 * dialog texts and starts it with check(). The outcome of a request reaches the caller only
 * through the PermissionListener passed in, so follow-up work belongs in that listener rather than
 * after the get call returns.
 */
package com.quariria.rental.driver.module.android;

import android.content.Context;
import android.os.Build;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.gun0912.tedpermission.TedPermissionBase;

public class PermissionManager {

    /**
     * Fixed once when the class loads: above API level Q it is READ_PHONE_NUMBERS, otherwise
     * READ_PHONE_STATE, and both the call check and the call and combined requests use this same
     * choice.
     */
    private static final String PERMISSION_PHONE_STATE = (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) ?
            "android.permission.READ_PHONE_NUMBERS" : "android.permission.READ_PHONE_STATE";
    private static final String PERMISSION_LOCATION_FINE = "android.permission.ACCESS_FINE_LOCATION";
    private static final String PERMISSION_LOCATION_COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    private static final String PERMISSION_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    private static final String PERMISSION_READ_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    private static final String PERMISSION_READ_CONTACTS = "android.permission.READ_CONTACTS";


    private Context context;

    private PermissionManager(Context context) {
        this.context = context;
    }

    /**
     * Builds a new manager on every call and caches nothing, so each instance only holds the
     * Context it was given.
     */
    public static PermissionManager createInstance(Context context) {
        return new PermissionManager(context);
    }

    public boolean isGrantedCallPermission() {
        return TedPermissionBase.isGranted(context, PERMISSION_PHONE_STATE);
    }

    /**
     * A rationale dialog first explains that calling passengers needs this permission and that the
     * service can't be used without it. If the user denies, a dialog lists the steps to turn on
     * the Phone item in the app settings, with a button to settings and a close button labelled as
     * cancelling the call.
     */
    public void getCallPermission(PermissionListener permissionListener) {
        TedPermission.with(context)
                .setPermissionListener(permissionListener)
                .setPermissions(PERMISSION_PHONE_STATE)
                .setRationaleTitle("승객과 통화하기")
                .setRationaleMessage("승객과의 통화를 위해 뒤에 나오는 전화 설정을 허용해주세요. 허용하지 않으면 서비스 이용이 불가합니다.")
                .setRationaleConfirmText("확인")
                .setDeniedTitle("승객과의 통화를 위해 설정이 필요합니다.")
                .setDeniedMessage("1. 확인 버튼을 눌러 설정화면으로 이동합니다.\n\n" +
                        "2. 아래쪽에 위치한 [권한] 버튼을 누릅니다.\n\n" +
                        "3. [전화] 항목을 눌러 활성화 합니다.\n\n" +
                        "4. 앱을 껐다 다시 켜주세요.\n")
                .setGotoSettingButtonText("확인")
                .setDeniedCloseButtonText("전화걸기 취소")
                .check();
    }

    public boolean isGrantedStoragePermission() {
        return TedPermissionBase.isGranted(context, PERMISSION_READ_STORAGE);
    }

    /**
     * Follows the same flow as the call request for reading external storage, with texts about
     * uploading photos and the Storage item in settings.
     */
    public void getStoragePermission(PermissionListener permissionListener) {
        TedPermission.with(context)
                .setPermissionListener(permissionListener)
                .setPermissions(PERMISSION_READ_STORAGE)
                .setRationaleTitle("사진 올리기")
                .setRationaleMessage("사진을 올리기 위해 뒤에 나오는 권한 설정을 허용해주세요. 허용하지 않으면 서비스 이용이 불가합니다.")
                .setRationaleConfirmText("확인")
                .setDeniedTitle("사진을 올리기 위해 설정이 필요합니다.")
                .setDeniedMessage("1. 확인 버튼을 눌러 설정화면으로 이동합니다.\n\n" +
                        "2. 아래쪽에 위치한 [권한] 버튼을 누릅니다.\n\n" +
                        "3. [저장공간] 항목을 눌러 활성화 합니다.\n\n" +
                        "4. 앱을 껐다 다시 켜주세요.\n")
                .setGotoSettingButtonText("확인")
                .setDeniedCloseButtonText("취소")
                .check();
    }

    /**
     * True only when fine and coarse location are both granted; for example, coarse granted with
     * fine denied gives false.
     */
    public boolean isGrantedLocationPermission() {
        return TedPermissionBase.isGranted(context, PERMISSION_LOCATION_FINE) &&
                TedPermissionBase.isGranted(context, PERMISSION_LOCATION_COARSE);
    }

    /**
     * Asks for fine and coarse location together in one request, with texts about recommending
     * orders in the driver's area.
     */
    public void getLocationPermissionForRental(PermissionListener permissionListener) {
        TedPermission.with(context)
                .setPermissionListener(permissionListener)
                .setPermissions(PERMISSION_LOCATION_FINE, PERMISSION_LOCATION_COARSE)
                .setRationaleTitle("맞춤 주문 추천받기")
                .setRationaleMessage("기사님의 지역 주문을 추천받기 위해 뒤에 나오는 권한 설정을 허용해주세요. 허용하지 않으면 서비스 이용이 불가합니다.")
                .setRationaleConfirmText("확인")
                .setDeniedTitle("주문 추천을 받기 위해 설정이 필요합니다.")
                .setDeniedMessage("1. 확인 버튼을 눌러 설정화면으로 이동합니다.\n\n" +
                        "2. 아래쪽에 위치한 [권한] 버튼을 누릅니다.\n\n" +
                        "3. [위치] 항목을 눌러 활성화 합니다.\n\n" +
                        "4. 앱을 껐다 다시 켜주세요.\n")
                .setGotoSettingButtonText("확인")
                .setDeniedCloseButtonText("취소")
                .check();
    }

    /**
     * Asks for the phone permission chosen for PERMISSION_PHONE_STATE plus both location
     * permissions at once; no rationale is set, so only the denied dialog, naming the Location and
     * Call items, explains them.
     */
    public void getLocationCallLogPermission(PermissionListener permissionListener) {
        TedPermission.with(context)
                .setPermissionListener(permissionListener)
                .setPermissions(PERMISSION_PHONE_STATE, PERMISSION_LOCATION_FINE, PERMISSION_LOCATION_COARSE)
                .setDeniedTitle("권한 허용이 필요합니다.")
                .setDeniedMessage("1. 확인 버튼을 눌러 설정화면으로 이동합니다.\n\n" +
                        "2. 아래쪽에 위치한 [권한] 버튼을 누릅니다.\n\n" +
                        "3. [위치] [통화] 항목을 눌러 활성화 합니다.\n\n" +
                        "4. 앱을 껐다 다시 켜주세요.\n")
                .setGotoSettingButtonText("확인")
                .setDeniedCloseButtonText("취소")
                .check();
    }

    /**
     * Android requires READ_CONTACTS before the contacts query in PhoneBookManager can return
     * rows.
     */
    public boolean isGrantedPhoneBookPermission() {
        return TedPermission.isGranted(context, PERMISSION_READ_CONTACTS);
    }

    /**
     * No rationale is set, and this denied message has no step telling the user to restart the
     * app.
     */
    public void getPhoneBookPermission(PermissionListener permissionListener) {
        TedPermission.with(context)
                .setPermissionListener(permissionListener)
                .setPermissions(PERMISSION_READ_CONTACTS)
                .setDeniedTitle("권한 허용이 필요합니다.")
                .setDeniedMessage("1. 확인 버튼을 눌러 설정화면으로 이동합니다.\n\n" +
                        "2. 아래쪽에 위치한 [권한] 버튼을 누릅니다.\n\n" +
                        "3. [주소록] 항목을 눌러 활성화 합니다.")
                .setGotoSettingButtonText("확인")
                .setDeniedCloseButtonText("취소")
                .check();
    }

    public boolean isGrantedNotificationPermission() {
        return TedPermissionBase.isGranted(context, PERMISSION_NOTIFICATIONS);
    }

    /**
     * Requests POST_NOTIFICATIONS with no rationale; the denied steps point to the Notifications
     * button instead of Permissions.
     */
    public void getNotificationPermission(PermissionListener permissionListener) {
        TedPermission.with(context)
                .setPermissionListener(permissionListener)
                .setPermissions(PERMISSION_NOTIFICATIONS)
                .setDeniedTitle("권한 허용이 필요합니다.")
                .setDeniedMessage("1. 확인 버튼을 눌러 설정화면으로 이동합니다.\n\n" +
                        "2. 아래쪽에 위치한 [알림] 버튼을 누릅니다.\n\n" +
                        "3. [알림 허용] 항목을 눌러 활성화 합니다.")
                .setGotoSettingButtonText("확인")
                .setDeniedCloseButtonText("취소")
                .check();
    }
}
