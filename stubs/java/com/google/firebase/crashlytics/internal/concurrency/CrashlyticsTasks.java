// Plain stand-in for Crashlytics' CrashlyticsTasks: a(...) is the continuation of its task race; the
// plain task stand-ins carry no outcome to pass on.
package com.google.firebase.crashlytics.internal.concurrency;

import java.util.concurrent.atomic.AtomicBoolean;

import tasks.CancelSource;
import tasks.TaskCompletion;
import tasks.TaskHandle;

public class CrashlyticsTasks {

    public static Object a(TaskCompletion completion, AtomicBoolean finished, CancelSource cancel, TaskHandle task) {
        return null;
    }
}
