/*
 * Shows a GlobalException passed in the intent and closes afterwards. onCreate reads the
 * serializable extra and hands it to the inherited handleGlobalException with a callback that
 * finishes the activity; it finishes at once when the intent, its extras or a GlobalException
 * extra is missing.
 */
package com.obdaro.android.ui;

import android.content.Intent;
import android.os.Bundle;

import com.obdaro.android.data.exceptions.GlobalException;

import java.io.Serializable;

public class GlobalExceptionActivity extends BaseActivity {

    public static final String EXTRA_EXCEPTION = "EXTRA_EXCEPTION";

    @Override
    protected void onResumeInitialized() {
        //no-op
    }

    @Override
    protected void onResumeNotInitialized() {
        //no-op
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        GlobalException ex = null;

        Intent i = getIntent();
        if(i != null)
        {
            Bundle extras = i.getExtras();
            if(extras != null)
            {
                Serializable objExtra = extras.getSerializable(EXTRA_EXCEPTION);
                if(objExtra instanceof GlobalException)
                {
                    ex = (GlobalException)objExtra;
                }
            }
        }

        // Finishing waits for the handler's callback, so the activity stays open until that
        // callback runs.
        if(ex != null)
        {
            handleGlobalException(this, ex, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
        else
        {
            finish();
        }

    }

    @Override
    public void setDefaultContent() {
    }
}
