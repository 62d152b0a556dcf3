// Plain stand-in for the Play services Task: result is the value it completed with.
package tasks;

public class TaskHandle {

    public final Object result;

    public TaskHandle(Object result) {
        this.result = result;
    }
}
