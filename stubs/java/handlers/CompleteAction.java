// Stands in for RxJava 3's Action under an invented name (method run)
package handlers;

public interface CompleteAction extends i2.a {
}
