// Stands in for RxJava 3's schedulers under an invented name: BACKGROUND is io, INSTANCE computation
package schedulers;

public final class ComputationScheduler {
    public static final o2.e_2 BACKGROUND = t2.e_2.b;
    public static final o2.e_2 INSTANCE = t2.e_2.a;
}
