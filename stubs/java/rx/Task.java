// Stands in for RxJava 3's Action under an invented name (method run)
package rx;

public interface Task extends i2.a {
}
