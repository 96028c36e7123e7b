/*
 * Runs one notification registration step as a WorkManager job. The step is chosen by the string
 * stored under TAG_WORK in the job's input data. Each run looks up the shared FcmController
 * instance and calls either registerOnGoogle or registerOnTfg. A true result gives success. A
 * false result, or a missing controller, gives retry. Any other tag gives failure.
 */
package com.eldatec.libs.notifications;

import android.content.Context;

import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.eldatec.libs.core.Logger;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

/**
 * Each run performs one registration step, chosen by the TAG_WORK input value. A successful step
 * returns success.
 */
public final class FcmWorker extends Worker {
    @NotNull
    public static final String TAG_REG_GOOGLE = "GCM:registerOnGoogle";
    @NotNull
    public static final String TAG_REG_TFG = "GCM:registerOnTfg";
    @NotNull
    public static final String TAG_WORK = "GCM:workTag";
    @NotNull
    public static final Companion Companion = new Companion();

    @NotNull
    private final WorkerParameters workerParameters;

    public FcmWorker(@NotNull Context context, @NotNull WorkerParameters workerParameters) {
        super(context, workerParameters);
        this.workerParameters = workerParameters;
    }


    @Override
    @NotNull
    public Result doWork() {
        // The tag is null when the input has no TAG_WORK entry; then neither branch matches and
        // the job fails.
        String tag = workerParameters.getInputData().getString(TAG_WORK);
        Logger.log(this, "Running task: tag=%s", tag);
        FcmController instance = FcmController.Companion.getInstance();
        if (Intrinsics.areEqual(tag, TAG_REG_GOOGLE)) {
            // A null controller counts as not done, so the job is retried later rather than failed
            // permanently.
            boolean done = instance != null && instance.registerOnGoogle();
            return done ? Result.success() : Result.retry();
        }
        if (Intrinsics.areEqual(tag, TAG_REG_TFG)) {
            boolean done = instance != null && instance.registerOnTfg();
            return done ? Result.success() : Result.retry();
        }
        return Result.failure();
    }


    public static final class Companion {
        private Companion() {
        }
    }
}
