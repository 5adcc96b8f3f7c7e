package com.dalvitix.dev18.hebrewaudiobible;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients: a reference to the service itself, so that they call
 * it directly. Weak, so a client that keeps the binder does not keep a destroyed service.
 */
public class ServiceBinder<T extends Service> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
