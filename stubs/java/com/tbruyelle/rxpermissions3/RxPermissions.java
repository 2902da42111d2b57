// Stand-in for RxPermissions, which no registry serves: a small working replacement on rxjava3 that
// asks Android for a permission through the activity's result registry and emits whether it was granted.
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.rxjava3.core.Observable;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class RxPermissions {

    private static final AtomicInteger sNextKey = new AtomicInteger();

    private final FragmentActivity mActivity;

    public RxPermissions(FragmentActivity activity) {
        mActivity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Emits once, on the main thread, when Android answers; an already granted permission answers true.
     */
    public Observable<Boolean> request(String permission) {
        return Observable.create(emitter -> {
            AtomicReference<ActivityResultLauncher<String>> launcher = new AtomicReference<>();
            launcher.set(mActivity.getActivityResultRegistry().register("RxPermissions#" + sNextKey.getAndIncrement(),
                    new ActivityResultContracts.RequestPermission(), granted -> {
                        launcher.get().unregister();
                        emitter.onNext(granted);
                        emitter.onComplete();
                    }));
            launcher.get().launch(permission);
        });
    }
}
