// Stands in for RxJava 3's Observable (obfuscated f2.b_2, also behind the invented observable names): wraps an RxJava Observable, operators are RxJava's
package f2;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.functions.Function;

import java.util.concurrent.TimeUnit;

@SuppressWarnings({"rawtypes", "unchecked"})
public class b_2 implements c, TypedSource<Object>, observables.ClickObservable, reactive.ClickObservable, reactive.RangeMatcher,
        subject.DateSubject, streams.ClickObservable {

    public final Observable<Object> o;

    public b_2(Observable<?> o) {
        this.o = (Observable<Object>) o;
    }

    protected static Observable<Object> rx(c source) {
        return c.rx(source);
    }

    /** A mapper to an f2.c as an RxJava mapper to its Observable. */
    protected static <T> Function<Object, Observable<Object>> sources(i2.d_2<? super T, ?> fn) {
        return value -> rx((c) fn.apply((T) value));
    }

    /** just */
    public static n2.x_2 g(Object value) {
        return new n2.x_2(value);
    }

    /** interval */
    public static b_2 f(long initialDelay, long period, TimeUnit unit) {
        return new b_2(Observable.interval(initialDelay, period, unit));
    }

    /** merge */
    public static b_2 h(c first, c second) {
        return new b_2(Observable.merge(rx(first), rx(second)));
    }

    /** fromIterable */
    public static b_2 e(Iterable items) {
        return new b_2(Observable.fromIterable(items));
    }

    /** delay */
    public b_2 b(long delay, TimeUnit unit) {
        return new b_2(o.delay(delay, unit));
    }

    /** flatMap */
    public <T> b_2 c(i2.d_2<? super T, ? extends c> fn) {
        return new b_2(o.flatMap(sources(fn)));
    }

    /** flatMap of untyped items */
    public b_2 c(FlatMapFn<Object, c> fn) {
        return new b_2(o.flatMap(sources(fn)));
    }

    /** concatMap */
    public <T> b_2 a(i2.d_2<? super T, ? extends c> fn) {
        return new b_2(o.concatMap(sources(fn)));
    }

    /** concatMap of untyped items */
    public b_2 a(FlatMapFn<Object, c> fn) {
        return new b_2(o.concatMap(sources(fn)));
    }

    /** flatMap with a limit of concurrent inner sources */
    public <T> b_2 d(i2.d_2<? super T, ? extends c> fn, int maxConcurrency, int bufferSize) {
        return new b_2(o.flatMap(sources(fn), false, maxConcurrency, bufferSize));
    }

    /** flatMap of untyped items with a limit of concurrent inner sources */
    public b_2 d(FlatMapFn<Object, c> fn, int maxConcurrency, int bufferSize) {
        return new b_2(o.flatMap(sources(fn), false, maxConcurrency, bufferSize));
    }

    /** switchMap */
    public <T> b_2 p(i2.d_2<? super T, ? extends c> fn) {
        return new b_2(o.switchMap(sources(fn)));
    }

    /** switchMap of untyped items */
    public b_2 p(FlatMapFn<Object, c> fn) {
        return new b_2(o.switchMap(sources(fn)));
    }

    /** observeOn */
    public n2.z_2 i(o2.e_2 scheduler) {
        return new n2.z_2(this, scheduler);
    }

    /** subscribeOn */
    public b_2 o(o2.e_2 scheduler) {
        return new b_2(o.subscribeOn(scheduler.a));
    }

    /** withLatestFrom */
    public <A, B> n2.L_2 r(c other, i2.b_2<? super A, ? super B, ?> combiner) {
        return new n2.L_2(this, other, combiner);
    }

    /** withLatestFrom of untyped items */
    public n2.L_2 r(TypedSource<?> other, i2.b_2<Object, Object, Object> combiner) {
        return new n2.L_2(this, other, combiner);
    }

    /** subscribe(Observer) */
    public void l(d observer) {
        o.subscribe((Observer) observer);
    }

    /** subscribe(Observer) with a LambdaObserver of untyped items, for callers without a typed receiver (Kotlin) */
    public void l(m2.c<Object> observer) {
        o.subscribe(observer);
    }

    /** subscribe() */
    public m2.c<Object> j() {
        m2.c<Object> observer = new m2.c<>(k2.b_2.d, k2.b_2.e, k2.b_2.c);
        l(observer);
        return observer;
    }

    /** toList */
    public e q() {
        return new e(o.toList());
    }

    public <T> b_2 flatMap(i2.d_2<? super T, ? extends c> fn) {
        return c(fn);
    }

    public b_2 flatMap(FlatMapFn fn) {
        return c(fn);
    }

    public operators.ObserveOnOperator observeOn(o2.e_2 scheduler) {
        return new operators.ObserveOnOperator(this, scheduler);
    }

    public b_2 subscribeOn(o2.e_2 scheduler) {
        return o(scheduler);
    }

    public void subscribe(d observer) {
        l(observer);
    }

    public m2.c<Object> subscribe() {
        return j();
    }

    public <A, B> n2.L_2 combineWith(c other, i2.b_2<? super A, ? super B, ?> combiner) {
        return r(other, combiner);
    }

    public <A, B> n2.L_2 withLatestFrom(c other, i2.b_2<? super A, ? super B, ?> combiner) {
        return r(other, combiner);
    }

    public <T> rxcompat.Observable<T> filter(i2.e_2<? super T> predicate) {
        return new rxcompat.Observable<>(o.filter((i2.e_2) predicate));
    }

    public <T> rxcompat.Observable<T> doOnNext(i2.c<? super T> onNext) {
        return new rxcompat.Observable<>(o.doOnNext((i2.c) onNext));
    }

    public <T, R> rxcompat.Observable<R> map(i2.d_2<? super T, ? extends R> fn) {
        return new rxcompat.Observable<>(o.map((i2.d_2) fn));
    }
}
