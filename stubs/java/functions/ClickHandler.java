// Stands in for RxJava 3's Action under an invented name (method run)
package functions;

public interface ClickHandler extends i2.a {
}
