// Stands in for RxJava 3's Consumer of errors under an invented name
package handlers;

public interface ErrorAction extends i2.c<Throwable> {
}
