// Stand-in for TedPermission 2.x's TedPermission: stands in for the system permission prompt.
// check() reports granted when the context holds every permission asked, else denied with the
// ones it lacks, on the main thread as a prompt's answer comes. No dialog is shown, so the
// rationale and denied texts are accepted and unused.
package com.gun0912.tedpermission;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class TedPermission extends TedPermissionBase {
    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PermissionListener listener;
        private String[] permissions = new String[0];

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setRationaleTitle(CharSequence rationaleTitle) {
            return this;
        }

        public Builder setRationaleMessage(CharSequence rationaleMessage) {
            return this;
        }

        public Builder setRationaleConfirmText(CharSequence rationaleConfirmText) {
            return this;
        }

        public Builder setDeniedTitle(CharSequence deniedTitle) {
            return this;
        }

        public Builder setDeniedMessage(CharSequence deniedMessage) {
            return this;
        }

        public Builder setGotoSettingButtonText(CharSequence gotoSettingButtonText) {
            return this;
        }

        public Builder setDeniedCloseButtonText(CharSequence deniedCloseButtonText) {
            return this;
        }

        /**
         * Posts the answer to the main looper.
         */
        public void check() {
            List<String> denied = deniedPermissions(context, permissions);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (denied.isEmpty()) {
                    listener.onPermissionGranted();
                } else {
                    listener.onPermissionDenied(denied);
                }
            });
        }
    }
}
