// Stands in for RxJava 3's computation scheduler under an invented name
package scheduler;

public final class ComputationScheduler {
    public static final o2.e_2 DEFAULT = t2.e_2.a;
}
