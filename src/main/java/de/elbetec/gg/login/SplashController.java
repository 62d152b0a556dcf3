/*
 * Adds nothing to RootController; all its behavior is inherited.
 */
package de.elbetec.gg.login;

import de.elbetec.gg.common.RootController;

public class SplashController extends RootController {
}
