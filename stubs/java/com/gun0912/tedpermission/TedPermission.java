// Stand-in for TedPermission 2.x (com.gun0912.tedpermission): asks for runtime permissions and calls the listener; not the real library.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * check(): all granted calls onPermissionGranted at once. Otherwise the missing ones are asked
 * for; from a FragmentActivity a headless fragment gets the user's answer, which then decides
 * between granted and denied. From another context the answer cannot come back, so the missing
 * ones are asked for (Activity) and reported denied. A denial shows the denied message, when
 * one is set, with a way to the app's settings.
 */
public final class TedPermission {

    private TedPermission() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context mContext;
        private PermissionListener mListener;
        private CharSequence mDeniedMessage;
        private String[] mPermissions = new String[0];

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setDeniedMessage(CharSequence deniedMessage) {
            mDeniedMessage = deniedMessage;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            mPermissions = permissions;
            return this;
        }

        /**
         * Unlike TedPermission, which throws when no listener or no permissions were set, here a
         * null listener is just skipped and an empty permission list is reported as all granted.
         */
        public void check() {
            List<String> missing = new ArrayList<>();
            for (String permission : mPermissions) {
                if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                if (mListener != null) {
                    mListener.onPermissionGranted();
                }
                return;
            }
            String[] request = missing.toArray(new String[0]);
            if (mContext instanceof FragmentActivity) {
                RequestFragment fragment = new RequestFragment();
                fragment.mBuilder = this;
                fragment.mPermissions = request;
                ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction()
                        .add(fragment, RequestFragment.TAG).commitNowAllowingStateLoss();
                return;
            }
            // TedPermission instead starts its own activity from any context, so there the user's
            // real answer is what reaches the listener.
            if (mContext instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) mContext, request, RequestFragment.REQUEST_CODE);
            }
            onDenied(missing);
        }

        void onDenied(List<String> denied) {
            if (!TextUtils.isEmpty(mDeniedMessage) && mContext instanceof Activity
                    && !((Activity) mContext).isFinishing()) {
                new AlertDialog.Builder(mContext)
                        .setMessage(mDeniedMessage)
                        .setNegativeButton("Close", null)
                        .setPositiveButton("Setting", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", mContext.getPackageName(), null));
                                mContext.startActivity(intent);
                            }
                        })
                        .show();
            }
            if (mListener != null) {
                mListener.onPermissionDenied(denied);
            }
        }

        void onGranted() {
            if (mListener != null) {
                mListener.onPermissionGranted();
            }
        }
    }

    /** Asks for the permissions once and hands the user's answer to its builder. */
    public static final class RequestFragment extends Fragment {
        static final String TAG = "com.gun0912.tedpermission.RequestFragment";
        static final int REQUEST_CODE = 10;

        Builder mBuilder;
        String[] mPermissions;

        private void removeSelf() {
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mBuilder == null) {
                // Recreated by the system without its request: nothing to answer.
                removeSelf();
                return;
            }
            requestPermissions(mPermissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE || mBuilder == null) {
                return;
            }
            List<String> denied = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                }
            }
            if (permissions.length == 0) {
                // The request was interrupted; nothing was granted.
                for (String permission : mPermissions) {
                    denied.add(permission);
                }
            }
            Builder builder = mBuilder;
            mBuilder = null;
            removeSelf();
            if (denied.isEmpty()) {
                builder.onGranted();
            } else {
                builder.onDenied(denied);
            }
        }
    }
}
