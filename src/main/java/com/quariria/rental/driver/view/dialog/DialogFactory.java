/*
 * Builds preconfigured MaterialDialog builders for the app's fixed notices (no internet, update
 * required, maintenance, extra app install, denied permissions, battery settings) and for showing
 * messages relayed from JavaScript alert, confirm and beforeunload. Each public method starts a
 * fresh builder from the stored context, sets the Korean title, body and button labels, and marks
 * it non-cancelable. Callers attach their own button callbacks and show the dialog themselves.
 * Instances come only from create, because the constructor is private.
 */
package com.quariria.rental.driver.view.dialog;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

public class DialogFactory {

    /**
     * The context passed to create; every builder this factory makes is created against it.
     */
    private Context context;

    private DialogFactory(Context context) {
        this.context = context;
    }

    /**
     * A new builder per call, so settings made for one dialog never carry over to another.
     */
    private MaterialDialog.Builder getBuilder() {
        return new MaterialDialog.Builder(context);
    }

    public static DialogFactory create(Context context) {
        return new DialogFactory(context);
    }

    /**
     * With cancelable(false), back press and outside touch do not close the dialog, so the single
     * positive button is the user's only way out and the caller's positive callback decides what
     * happens next.
     */
    public MaterialDialog.Builder needInternetConnection() {
        return getBuilder()
                .title("인터넷 연결이 필요합니다.")
                .content("이 앱을 사용하기 위해서 인터넷 연결이 필요합니다.\n인터넷을 연결한 후 앱을 다시 켜주세요.")
                .positiveText("확인")
                .cancelable(false);
    }

    /**
     * Two buttons, install and exit; the builder only labels them, and the caller wires what each
     * one does.
     */
    public MaterialDialog.Builder needVersionUpdate() {
        return getBuilder()
                .title("앱 업데이트 안내")
                .content("현재 앱이 최신버전이 아닙니다.\n최신버전으로 업데이트 해주세요.")
                .positiveText("설치하기")
                .negativeText("종료")
                .cancelable(false);
    }

    public MaterialDialog.Builder inServerMaintenance() {
        return getBuilder()
                .title("현재 점검중입니다.")
                .content("불편을 끼쳐드려 죄송합니다.\n30분내에 점검을 마칠 예정입니다.\n잠시 후에 이용 부탁드립니다.")
                .positiveText("확인")
                .cancelable(false);
    }

    public MaterialDialog.Builder needChromeInstall() {
        return getBuilder()
                .title("이용 안내")
                .content("오래된 핸드폰에서 앱을 이용하려면 추가 앱 설치가 필요합니다.\n하단의 '설치하기' 를 눌러주시면 자동으로 안내됩니다.")
                .positiveText("설치하기")
                .negativeText("종료하기")
                .cancelable(false);
    }

    public MaterialDialog.Builder needKakaoTalkInstall() {
        return getBuilder()
                .title("앱 설치가 필요합니다.")
                .content("카카오톡으로 초대를 하기 위해서\n카카오톡 앱 설치가 필요합니다.")
                .positiveText("설치하기")
                .negativeText("취소")
                .cancelable(false);
    }

    /**
     * Shown when location and call permissions are refused; like the location-only variant below,
     * it offers just one confirm button.
     */
    public MaterialDialog.Builder permissionDenied_Location_Call() {
        return getBuilder()
                .title("권한이 필요합니다")
                .content("권한이 허용되지 않으면 앱을 사용할 수 없습니다")
                .positiveText("확인")
                .cancelable(false);
    }

    public MaterialDialog.Builder batteryOptimizationIgnored() {
        return getBuilder()
                .title("배터리 설정 허용이 필요합니다.")
                .content("콜버스 앱이 꺼지는걸 방지하기 위해 배터리 설정을 허용해주세요.")
                .positiveText("확인")
                .cancelable(false);
    }

    public MaterialDialog.Builder permissionDenied_Location() {
        return getBuilder()
                .title("위치 권한이 필요합니다")
                .content("위치 권한이 허용되지 않으면 앱을 사용할 수 없습니다")
                .positiveText("확인")
                .cancelable(false);
    }

    /**
     * The page-supplied message becomes the body under a fixed title; with one button, the
     * caller's positive callback is where the script's alert should be acknowledged.
     */
    public MaterialDialog.Builder onJsAlert(String message) {
        return getBuilder()
                .title("알림")
                .content(message)
                .positiveText("확인")
                .cancelable(false);
    }

    /**
     * Confirm and cancel buttons map to the two answers a JavaScript confirm can return; the
     * caller must resolve the result in each callback.
     */
    public MaterialDialog.Builder onJsConfirm(String message) {
        return getBuilder()
                .title("알림")
                .content(message)
                .positiveText("확인")
                .negativeText("취소")
                .cancelable(false);
    }

    /**
     * Same two-button shape as onJsConfirm, but under a fixed "leave this page?" title with the
     * page's message as the body.
     */
    public MaterialDialog.Builder onJsBeforeUnload(String message) {
        return getBuilder()
                .title("이 페이지에서 나가시겠습니까?")
                .content(message)
                .positiveText("확인")
                .negativeText("취소")
                .cancelable(false);
    }
}
