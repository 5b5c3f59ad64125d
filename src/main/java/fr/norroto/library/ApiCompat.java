/*
 * Forwards receiver registration, class-based system-service lookup and runtime permission
 * requests to the object passed in, so calls that need newer Android releases sit behind
 * @TargetApi methods. Display, for one, reaches them only after its own SDK_INT check.
 */
package fr.norroto.library;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public final class ApiCompat {
	/**
	 * Uses the four-argument registerReceiver that takes flags such as
	 * Context.RECEIVER_NOT_EXPORTED and returns its Intent unchanged. Each overload below does the
	 * same for another activity type.
	 */
	@TargetApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
	public static Intent registerReceiver(Display context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
	    return context.registerReceiver(receiver, filter, flags);
	}
	
	@TargetApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
	public static Intent registerReceiver(Multiview context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
	    return context.registerReceiver(receiver, filter, flags);
	}
	
	@TargetApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
	public static Intent registerReceiver(CameraList context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
	    return context.registerReceiver(receiver, filter, flags);
	}
	
	@TargetApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
	public static Intent registerReceiver(DateTimePicker context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
	    return context.registerReceiver(receiver, filter, flags);
	}
	
	@TargetApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
	public static Intent registerReceiver(ConnectList context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
	    return context.registerReceiver(receiver, filter, flags);
	}
	
	@TargetApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
	public static Intent registerReceiver(NotificationList context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
	    return context.registerReceiver(receiver, filter, flags);
	}
	
	@TargetApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
	public static Intent registerReceiver(NotificationDisplay context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
	    return context.registerReceiver(receiver, filter, flags);
	}
	
	@TargetApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
	public static Intent registerReceiver(DeviceList context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
	    return context.registerReceiver(receiver, filter, flags);
	}

	/**
	 * Class-based getSystemService, available from Android 6; the result is whatever the context
	 * returns for that class.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static Object getSystemService(Application context, Class<?> serviceClass) {
	    return context.getSystemService(serviceClass);
	}
	
	/**
	 * The outcome arrives in the display's onRequestPermissionsResult under the same requestCode.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static void requestPermissions(Display display, String[] permissions, int requestCode) {
		display.requestPermissions(permissions, requestCode);
	}
}
