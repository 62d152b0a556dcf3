/*
 * Runnable bound to an EditEventController: branch 0 shows a toast, while any other branch sets
 * the controller's public isFormInitialized flag directly instead of going through a method.
 */
package de.elbetec.gg.home.slides.event;

// Shared runnable for EditEventController; branch selects the handler that runs.
public final class EditEventRunner implements Runnable {
    public final int branch;
    public final EditEventController controller;

    public EditEventRunner(EditEventController controller, int branch) {
        this.branch = branch;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (branch) {
            case 0:
                controller.showToast();
                return;
            default:
                controller.isFormInitialized = true;
                return;
        }
    }
}
