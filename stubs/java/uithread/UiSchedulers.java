// Stands in for RxAndroid's AndroidSchedulers under an invented name: hands on to e2.c
package uithread;

public final class UiSchedulers {
    public static o2.e_2 mainThread() {
        return e2.c.a();
    }
}
