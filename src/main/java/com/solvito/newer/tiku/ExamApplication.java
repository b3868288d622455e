package com.solvito.newer.tiku;

import android.app.Application;

/**
 * The app's Application; getInstance() returns the running one.
 */
public class ExamApplication extends Application {
    private static ExamApplication instance;

    public static ExamApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
