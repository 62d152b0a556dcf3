// Plain stand-in for the Play services TaskCompletionSource.
package tasks;

public class TaskCompletion {
}
