/*
 * Builds service instances for the Registry. createService maps a requested class to a new
 * instance of that class, and passes the Application obtained by reflection to the services whose
 * constructors need a context.
 */
package de.elbetec.gg.common.services;

import android.util.Log;

import de.elbetec.gg.common.services.push.MessagingService;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.networking.NetworkingService;
import de.elbetec.libs.common.networking.ReachabilityService;
import de.elbetec.libs.encryption.PasswordStorageService;

public class GGServiceFactory implements Registry.ServiceFactory {

    private static final String TAG = "app";

    /**
     * Matches by exact class identity, so a subclass or an unlisted class gets null. Each call
     * constructs a new instance. The unchecked casts hold because each branch creates the class it
     * tested.
     */
    @Override
    public <T> T createService(Class<T> serviceClass) {
        if (serviceClass == AppService.class) {
            Log.d(TAG, "yes, it's appservice!");
            return (T) new AppService();
        }

        if (serviceClass == ReachabilityService.class) {
            // If the Application cannot be obtained by reflection, the stack trace is printed and
            // null is returned. The DatabaseService and PasswordStorageService branches behave the
            // same way.
            try {
                return (T) new ReachabilityService(CommonUtils.getApplicationUsingReflection());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        if (serviceClass == NetworkingService.class) {
            return (T) new NetworkingService();
        }

        if (serviceClass == BackendService.class) {
            return (T) new BackendService();
        }

        if (serviceClass == DatabaseService.class) {
            try {
                return (T) new DatabaseService(CommonUtils.getApplicationUsingReflection());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        if (serviceClass == AuthService.class) {
            return (T) new AuthService();
        }

        if (serviceClass == UserService.class) {
            return (T) new UserService();
        }

        if (serviceClass == PasswordStorageService.class) {
            try {
                return (T) new PasswordStorageService(CommonUtils.getApplicationUsingReflection());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        if (serviceClass == EncryptionService.class) {
            return (T) new EncryptionService();
        }

        if (serviceClass == MessagingService.class) {
            return (T) new MessagingService();
        }

        if (serviceClass == HolidayService.class) {
            return (T) new HolidayService();
        }

        if (serviceClass == de.elbetec.gg.common.services.ThumbnailsService.class) {
            return (T) new de.elbetec.gg.common.services.ThumbnailsService();
        }

        if (serviceClass == LogService.class) {
            return (T) new LogService();
        }

        return null;
    }
}
