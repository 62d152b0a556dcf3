// Plain stand-in for the Play services Tasks: forValue(value) = forResult, a task completed with value.
package taskutil;

import tasks.TaskHandle;

public class TaskFactory {

    public static TaskHandle forValue(Object value) {
        return new TaskHandle(value);
    }
}
