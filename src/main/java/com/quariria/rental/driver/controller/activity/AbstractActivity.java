/*
 * Routes activity results to listeners registered by request code in this activity's SparseArray,
 * so callers can attach result handling without overriding onActivityResult.
 */
package com.quariria.rental.driver.controller.activity;

import android.content.Intent;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;

public abstract class AbstractActivity extends AppCompatActivity {

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    SparseArray<OnActivityResultListener> mOnActivityResultArray = new SparseArray<>();

    public SparseArray<OnActivityResultListener> getOnActivityResultArray() {
        return mOnActivityResultArray;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A request code with no registered listener is ignored. A listener is not removed after
        // it is called, so it also receives later results with the same code.
        if (getOnActivityResultArray().get(requestCode) != null) {
            getOnActivityResultArray().get(requestCode).onActivityResult(requestCode, resultCode, data);
        }
    }
}
