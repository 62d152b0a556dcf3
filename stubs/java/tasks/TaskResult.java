// Plain stand-in for the Play services Task (second name).
package tasks;

public class TaskResult {
}
