package schedulers;

// Stands in for RxJava 3's computation scheduler under an invented name
public final class WorkSchedulers {
    public static final o2.e_2 COMPUTATION = t2.e_2.a;
}
