// Plain stand-in for the Play services OnCompleteListener.
package tasks;

public interface CompletionListener {

    void onComplete(TaskResult result);
}
