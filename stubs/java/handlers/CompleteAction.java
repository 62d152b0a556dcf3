package handlers;

// Stands in for RxJava 3's Action under an invented name (method run)
public interface CompleteAction extends i2.a {
}
