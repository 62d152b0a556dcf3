// Plain stand-in for the Play services CancellationTokenSource.
package tasks;

public class CancelSource {
}
