// Plain stand-in for the Play services SuccessContinuation: then(result) gives the next task.
package tasks;

public interface SuccessStep {

    TaskHandle then(Object result);
}
