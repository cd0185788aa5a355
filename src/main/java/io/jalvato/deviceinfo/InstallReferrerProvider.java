/*
 * Reads install-referrer data through the Play Install Referrer library entirely by reflection, so
 * the host app does not need that library at compile time. setInstalledReferrer builds a client,
 * starts a connection with a dynamic Proxy standing in for the state listener, and when setup
 * finishes copies the click timestamp, install-begin timestamp and referrer string into Config and
 * saves it. On success, on a failed read, on disconnect and on each caught reflection error,
 * LifecycleTracker.installDataFuture is completed, so code waiting for install data can continue.
 */
package io.jalvato.deviceinfo;

import android.content.Context;

import io.jalvato.Config;
import io.jalvato.internal.log.Logger;
import io.jalvato.statistics.page.LifecycleTracker;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class InstallReferrerProvider {
    private static Context context;
    private static InstallReferrerProvider instance;

    public void setInstalledReferrer(final Context context){
        try {
            // When the library is absent this throws ClassNotFoundException, which the catch below
            // logs before completing the future.
            Class<?> installReferrerClientClass = Class.forName("com.android.installreferrer.api.InstallReferrerClient");
            Method newBuilderMethod = installReferrerClientClass.getMethod("newBuilder", Context.class);
            // newBuilder is static, so the invoke target is null.
            final Object installReferrerClientBuilder = newBuilderMethod.invoke(null, context);

            Method buildMethod = installReferrerClientBuilder.getClass().getMethod("build");
            final Object installReferrerClient = buildMethod.invoke(installReferrerClientBuilder);

            // The handler receives every method call made on the proxy. Only the two listener
            // callbacks below have effect; any other method gets null back.
            final InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // The setup response code in args is not inspected. If setup failed,
                    // getInstallReferrer throws and the catch completes the future without saving
                    // anything.
                    if (method.getName().equals("onInstallReferrerSetupFinished")) {
                        try{
                            Class<?> referrerDetailsClass = Class.forName("com.android.installreferrer.api.ReferrerDetails");

                            Method getReferrerDetailsMethod = installReferrerClient.getClass().getMethod("getInstallReferrer");
                            Object referrerDetails = getReferrerDetailsMethod.invoke(installReferrerClient);

                            Method getReferrerClickTimestampSecondsMethod = referrerDetailsClass.getMethod("getReferrerClickTimestampSeconds");
                            Method getInstallBeginTimestampSecondsMethod = referrerDetailsClass.getMethod("getInstallBeginTimestampSeconds");
                            Method getInstallReferrerMethod = referrerDetailsClass.getMethod("getInstallReferrer");

                            // Values are stored as the reflective calls return them: boxed longs
                            // for the two timestamps and a String for the referrer.
                            Config.getInstance().put("ReferrerClickTimestampSeconds", getReferrerClickTimestampSecondsMethod.invoke(referrerDetails));
                            Config.getInstance().put("InstallBeginTimestampSeconds", getInstallBeginTimestampSecondsMethod.invoke(referrerDetails));
                            Config.getInstance().put("InstallReferrer", getInstallReferrerMethod.invoke(referrerDetails));

                            // Saving after all three puts persists them together.
                            Config.getInstance().save();

                            LifecycleTracker.installDataFuture.complete();
                        } catch (Exception remoteException) {
                            Logger.w("ReferrerDetails Remote Exception : " + remoteException.toString());
                            LifecycleTracker.installDataFuture.complete();
                        }
                    } else if (method.getName().equals("onInstallReferrerServiceDisconnected")) {
                        // A disconnect also completes the future, so waiters are released even
                        // when no referrer was read.
                        Logger.w("onInstallReferrerServiceDisonnected");
                        LifecycleTracker.installDataFuture.complete();
                    }

                    return null;
                }
            };

            // The proxy implements only the listener interface and is defined in that interface's
            // class loader, so the library accepts it as its own listener type.
            Object listenerProxy = Proxy.newProxyInstance(
                    Class.forName("com.android.installreferrer.api.InstallReferrerStateListener").getClassLoader(),
                    new Class[]{Class.forName("com.android.installreferrer.api.InstallReferrerStateListener")},
                    handler);

            //com.android.installreferrer.api.InstallReferrerClient 접속
            Method startConnectionMethod = installReferrerClientClass.getMethod("startConnection", Class.forName("com.android.installreferrer.api.InstallReferrerStateListener"));
            // Results arrive later through the listener proxy, not from this call's return value.
            startConnectionMethod.invoke(installReferrerClient, listenerProxy);

        } catch (ClassNotFoundException e) {
            Logger.w("ClassNotFoundException : " + e.toString());
            LifecycleTracker.installDataFuture.complete();
        } catch (NoSuchMethodException e) {
            Logger.w("NoSuchMethodException : " + e.toString());
            LifecycleTracker.installDataFuture.complete();
        } catch (IllegalAccessException e) {
            Logger.w("IllegalAccessException : " + e.toString());
            LifecycleTracker.installDataFuture.complete();
        } catch (InvocationTargetException e) {
            Logger.w("InvocationTargetException : " + e.toString());
            LifecycleTracker.installDataFuture.complete();
        }
    }
}
