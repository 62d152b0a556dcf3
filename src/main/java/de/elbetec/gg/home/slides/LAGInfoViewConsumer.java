/*
 * Routes received parcels to a LAGInfoView: mode 0 applies them as the item list, and any other
 * mode triggers a refresh.
 */
package de.elbetec.gg.home.slides;

/**
 * {@link functions.RxConsumer} implementations for {@link LAGInfoView}.
 */
public final class LAGInfoViewConsumer implements functions.RxConsumer {

    /**
     * Only 0 is distinguished; every other value selects the refresh branch.
     */
    public final int mode;
    public final LAGInfoView view;

    public LAGInfoViewConsumer(final LAGInfoView view, final int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void accept(Object value) {
        switch (mode) {
            case 0:
                this.view.applyItems((de.elbetec.libs.common.RxParcel) value);
                return;

            default:
                this.view.refreshOnTrigger((de.elbetec.libs.common.RxParcel) value);
        }
    }

}
