// Stand-in for the AIDL interface of the fiscal printer driver's service (another app,
// not to be had here), written from MyApp's calls: only the members that it uses.
package ru.atol.drivers10.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFptrService extends IInterface {

    String getServiceVersion() throws RemoteException;

    String processJson(String json) throws RemoteException;

    abstract class Stub extends Binder implements IFptrService {
        private static final String DESCRIPTOR = "ru.atol.drivers10.service.IFptrService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFptrService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IFptrService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
