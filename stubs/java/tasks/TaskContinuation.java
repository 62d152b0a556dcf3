// Plain stand-in for the Play services Continuation: continueWith(task) = then(task). Its two users
// name the task type differently, so it offers both; each passes the task on unless overridden.
package tasks;

public interface TaskContinuation {

    default Object continueWith(TaskHandle task) {
        return task;
    }

    default Object continueWith(TaskResult task) {
        return task;
    }
}
