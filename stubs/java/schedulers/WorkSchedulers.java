// Stands in for RxJava 3's computation scheduler under an invented name
package schedulers;

public final class WorkSchedulers {
    public static final o2.e_2 COMPUTATION = t2.e_2.a;
}
