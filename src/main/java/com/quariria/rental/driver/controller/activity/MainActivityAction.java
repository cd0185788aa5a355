/*
 * Factory methods that each build one step of the startup chain that MainActivity runs, as a
 * listener that receives the queue's promise. A step that passes calls promise.next(). A step that
 * cannot pass shows a dialog or toast instead, usually finishing the activity, and does not call
 * next. Several steps are asynchronous (a network call, permission prompts, a location dialog and
 * the FCM token task) and call next from their callbacks.
 */
package com.quariria.rental.driver.controller.activity;

import android.os.Build;
import android.widget.Toast;

import com.quariria.rental.driver.CompleteListener;
import com.quariria.rental.driver.PromiseQueue;
import com.quariria.rental.driver.RentalPreference;
import com.quariria.rental.driver.controller.service.location.RentalForegroundService;
import com.quariria.rental.driver.model.rental.response.RentalInfo;
import com.quariria.rental.driver.module.android.AndroidUtils;
import com.quariria.rental.driver.module.android.LocationFinderV2;
import com.quariria.rental.driver.module.android.PermissionManager;
import com.quariria.rental.driver.module.android.PhoneStateManager;
import com.quariria.rental.driver.module.network.NetworkService;
import com.quariria.rental.driver.view.dialog.DialogFactory;
import com.google.android.gms.common.util.Strings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gun0912.tedpermission.PermissionListener;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivityAction {
    public static CompleteListener<PromiseQueue.Promise> CHECK_INTERNET_CONNECTION(MainActivity activity) {
        return promise -> {
            if (AndroidUtils.isInternetConnected(activity)) {
                promise.next();
            } else {
                // Without a connection the only way out is the positive button, which closes the
                // app.
                DialogFactory.create(activity).needInternetConnection().onPositive((dialog, which) -> {
                    dialog.dismiss();
                    activity.finish();
                }).show();
            }
        };
    }

    public static CompleteListener<PromiseQueue.Promise> CHECK_PLAYSERVICE(MainActivity activity) {
        return promise -> {
            if (AndroidUtils.hasPlayService(activity)) {
                promise.next();
            } else {
                // Here the chain stops: next is not called, and this code does not finish the
                // activity.
                AndroidUtils.showInstallPlayServiceDialog(activity);
            }
        };
    }

    public static CompleteListener<PromiseQueue.Promise> CHECK_RENTAL_SYSTEM_INFO(MainActivity activity) {
        return promise -> {
            NetworkService.getInstance().getRentalAPI().getRentalInfo().enqueue(new Callback<RentalInfo>() {
                @Override
                public void onResponse(Call<RentalInfo> call, Response<RentalInfo> response) {
                    RentalInfo rentalInfo = response.body();
                    // no body (error response): continue like a failed request
                    if (rentalInfo == null) {
                        promise.next();
                        return;
                    }
                    int serverAppVersion = rentalInfo.getDriverVersionCode();
                    int localAppVersion = AndroidUtils.getAppVersion();

                    // An update is forced only when the server code is strictly higher. For
                    // example, server 42 with local 42 continues, while server 43 with local 42
                    // shows the update dialog.
                    if (serverAppVersion <= localAppVersion) {
                        promise.next();
                    } else {
                        //app version is old, please update
                        DialogFactory.create(activity).needVersionUpdate().onPositive((dialog, which) -> {
                            dialog.dismiss();
                            // Both buttons finish the activity, so an outdated app does not
                            // continue startup. The positive button first launches the intent from
                            // getPlayStoreIntent.
                            activity.startActivity(AndroidUtils.getPlayStoreIntent(activity));
                            activity.finish();
                        }).onNegative((dialog, which) -> {
                            dialog.dismiss();
                            activity.finish();
                        }).show();
                    }
                }

                @Override
                public void onFailure(Call<RentalInfo> call, Throwable t) {
                    // A failed version check does not block startup, but the chain continues only
                    // while the activity is still alive, because the callback can arrive after the
                    // activity has gone.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        promise.next();
                    }
                }
            });
        };
    }

    public static CompleteListener<PromiseQueue.Promise> CHECK_PERMISSION(MainActivity activity) {
        return promise -> {
            PermissionManager pm = PermissionManager.createInstance(activity);

            // Location and call permissions must both be granted already to skip the prompt.
            // Otherwise the prompt's grant callback resumes the chain.
            if (pm.isGrantedLocationPermission() && pm.isGrantedCallPermission()) {
                promise.next();
            } else {
                CompleteListener<Void> permissionCompleteListener = v -> {
                    promise.next();
                };

                showPermissionsWithDialog(activity, permissionCompleteListener);
            }
        };
    }
    public static CompleteListener<PromiseQueue.Promise> CHECK_NOTIFICATION_PERMISSION(MainActivity activity) {
        return promise -> {
            PermissionManager pm = PermissionManager.createInstance(activity);
            if (!pm.isGrantedNotificationPermission()) {
                // The runtime notification permission exists only from Android 13 (TIRAMISU), so
                // older versions continue even when the manager reports that it is not granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    CompleteListener<Void> permissionCompleteListener = v -> {
                        promise.next();
                    };
                    showNotificationPermissionWithDialog(activity, permissionCompleteListener);
                } else {
                    promise.next();
                }
            } else {
                promise.next();
            }

        };
    }

    public static CompleteListener<PromiseQueue.Promise> SET_CRASHLYTICS_INFO_PHONENUM(MainActivity activity) {
        return promise -> {
            PhoneStateManager psm = PhoneStateManager.createInstance(activity);
            String phoneNum = psm.getHostPhoneNum();
            // The phone number is attached to crash reports only when it is not blank, and this
            // step continues in every case.
            if (!Strings.isEmptyOrWhitespace(phoneNum)) {
                FirebaseCrashlytics.getInstance().setCustomKey("phoneNum", phoneNum);
            }

            promise.next();
        };
    }

    /**
     * Requests location and call-log permissions. A grant calls onSuccess. A denial shows a dialog
     * whose confirm button closes the app, and onSuccess is not called.
     */
    private static void showPermissionsWithDialog(MainActivity activity, CompleteListener<Void> onSuccess) {
        PermissionManager pm = PermissionManager.createInstance(activity);
        pm.getLocationCallLogPermission(new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                onSuccess.onComplete(null);
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                DialogFactory.create(activity).permissionDenied_Location_Call().onPositive((dialog, which) -> {
                    dialog.dismiss();
                    activity.finish();
                }).build().show();
            }
        });
    }

    private static void showNotificationPermissionWithDialog(MainActivity activity, CompleteListener<Void> onSuccess) {
        PermissionManager pm = PermissionManager.createInstance(activity);
        pm.getNotificationPermission(new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                onSuccess.onComplete(null);
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                // A denial ends startup the same way as in the location and call case.
                DialogFactory.create(activity).permissionDenied_Location_Call().onPositive((dialog, which) -> {
                    dialog.dismiss();
                    activity.finish();
                }).build().show();
            }
        });
    }

    public static CompleteListener<PromiseQueue.Promise> CHECK_LOCATION_ON(MainActivity activity) {
        return promise -> {
            // The first listener resumes the chain. The second shows a long toast and finishes the
            // activity, and is the only path here that ends startup.
            LocationFinderV2.showLocationCheckDialog(activity, new CompleteListener<Void>() {
                @Override
                public void onComplete(Void obj) {
                    promise.next();
                }
            }, new CompleteListener<Void>() {
                @Override
                public void onComplete(Void obj) {
                    Toast.makeText(activity, "위치를 키지 않으면 앱 이용이 불가합니다.", Toast.LENGTH_LONG).show();
                    activity.finish();
                }
            });
        };
    }
    public static CompleteListener<PromiseQueue.Promise> SAVE_FCM_TOKEN(MainActivity activity) {
        return promise -> {
            // The token is stored in preferences, where WebViewActivity reads it into its query
            // string. A failure is recorded in Crashlytics and startup continues without a new
            // token.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                RentalPreference.getInstance(activity).setFcmToken(token);
                promise.next();
            }).addOnFailureListener(e -> {
                FirebaseCrashlytics.getInstance().recordException(e);
                promise.next();
            });
        };
    }

    public static CompleteListener<PromiseQueue.Promise> START_FOREGROUND_SERVICE(MainActivity activity) {
        return promise -> {
            // The location service is started only for users with a partner account, and the step
            // continues either way.
            if (RentalPreference.getInstance(activity).hasPartnerAccount()) {
                RentalForegroundService.start(activity);
            }
            promise.next();
        };
    }

}
