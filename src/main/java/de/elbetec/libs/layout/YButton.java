/*
 * Turns the raw touch stream of its ViewWithTouchEvents into click and long-click observables
 * while tracking a pressed state. Each stream drops all events while the button is busy or
 * disabled, then runs handleTouch, which calls setOn and setOff when the pressed state changes,
 * before picking out releases inside or long presses. onClickWithBusyCheck sets the busy flag on a
 * click, which blocks further events until setBusy(false). The four state hooks only log here.
 */
package de.elbetec.libs.layout;

import android.content.Context;
import android.util.Log;

import de.elbetec.libs.layout.views.ViewWithTouchEvents;

import rxcompat.Observable;
import rxcompat.ObservableSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class YButton extends YLayout {

    /**
     * Makes setOn and setOff fire once per change; with several subscribed streams handleTouch
     * runs once per subscriber, and later runs find the state already set.
     */
    private boolean isPressed=false;
    /**
     * Set by checkBusyAndClick and cleared only through setBusy(false).
     */
    protected boolean isBusy =false;

    protected boolean isDisabled=false;
    public CompositeDisposable disposables=new CompositeDisposable();
    private final ViewWithTouchEvents touchView;
    protected static final String TAG="btn:";

    public YButton(Context context) {
        // The touch view is built here and passed to YLayout, then read back from the inherited
        // view field with a cast that holds because of that argument.
        super(new ViewWithTouchEvents(context));
        this.touchView = (ViewWithTouchEvents) view;
    }

    public void disable() {
        isDisabled=true;
        setDisabled();
    }

    public void enable() {
        isDisabled=false;
        setEnabled();
    }

    // Touch events while the button is neither busy nor disabled, updating the pressed state on the way
    private Observable<ViewWithTouchEvents.Event> getTouchViewEvents() {
        return touchView.getSubject()
                .filter(this::isEnabledForTouch)
                .doOnNext(this::handleTouch);
    }

    boolean isEnabledForTouch(ViewWithTouchEvents.Event it) {
        return  !isBusy && !isDisabled;
    }

    public static boolean isReleaseInside(ViewWithTouchEvents.Event it) {
        return (it.action== ViewWithTouchEvents.Action.UP && it.isInside);
    }

    public static boolean isLongPressed(ViewWithTouchEvents.Event it) {
        // Counts as a long press only on the LONG event, so each press emits at most once.
        return (it.action== ViewWithTouchEvents.Action.LONG);
    }


    ObservableSource<YButton> checkBusyAndClick(YButton it) {
        // While busy, the click maps to an empty stream, so flatMap emits nothing for it.
        if (isBusy) return Observable.empty();
        setBusy(true);
        return Observable.just(it);
    }

    YButton clickTarget(ViewWithTouchEvents.Event it) {
        return this;
    }

    YButton longClickTarget(ViewWithTouchEvents.Event event) {
        return this;
    }

    public Observable<YButton> onClick() {
        return getTouchViewEvents()
                .filter(YButton::isReleaseInside)
                .map(this::clickTarget);
    }

    public Observable<YButton> onLongClick() {
        return getTouchViewEvents()
                .filter(YButton::isLongPressed)
                .map(this::longClickTarget);
    }

    public Observable<YButton> onClickWithBusyCheck() {
        return onClick().flatMap(this::checkBusyAndClick);
    }

    public void setBusy(boolean busy) {
        isBusy=busy;
    }

    /**
     * DOWN presses and UP, CANCEL and LONG release; MOVE tracks the finger, so leaving the view
     * releases and coming back presses again.
     */
    void handleTouch(ViewWithTouchEvents.Event it) {
        if (isBusy) return;
        if (it.action == ViewWithTouchEvents.Action.DOWN) {
            if (!isPressed) {
                isPressed =true;
                setOn();
            }
        }
        else if (it.action == ViewWithTouchEvents.Action.CANCEL || it.action == ViewWithTouchEvents.Action.UP || it.action == ViewWithTouchEvents.Action.LONG) {
            if (isPressed) {
                isPressed =false;
                setOff();
            }
        }
        else if (it.action == ViewWithTouchEvents.Action.MOVE) {
            if (it.isInside && !isPressed) {
                isPressed =true;
                setOn();
            }
            else if (!it.isInside && isPressed) {
                isPressed =false;
                setOff();
            }

        }
    }

    public void setOn() {
        Log.d(TAG,"on!");
    }

    public void setOff() {
        Log.d(TAG,"off!");
    }

    public void setEnabled() {
        Log.d(TAG,"enabled!");
    }

    public void setDisabled() {
        Log.d(TAG,"disabled!");
    }
}
