/*
 * Wraps the native licensing functions in static Java methods, and adds one pure-Java helper that
 * reads a whole license stream into a string. IdentificationControllerImpl.registerLicense chains
 * three calls in order: getLicenseString on the file stream, then register with that key, then
 * registerComponents with the product list. Its deregisterLicense and destroy call deregister. The
 * native calls keep whatever license state exists; this class holds no fields.
 */
package com.nortaren.audioid.framework;

import android.content.Context;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

class License
{
	@SuppressWarnings("unused")
	private static native String Check(String key);

	@SuppressWarnings("unused")
	private static native int Register(String licenseKey, String userId, Object androidContext);

	@SuppressWarnings("unused")
	private static native void Deregister();

	@SuppressWarnings("unused")
	private static native int RegisterComponent(int componentId, String registrationCode);

	@SuppressWarnings("unused")
	private static native int RegisterComponents(List<LicenseComponent.Info> components);
	
	@SuppressWarnings("unused")
	private static native int DeregisterComponent(int componentId);

	@SuppressWarnings("unused")
	private static native void DeregisterPreviousLicense();
	
	@SuppressWarnings("unused")
	private static native int LicenseKeyValuePairs(int componentId, Map<String,String> keyValuePairs);
	
	@SuppressWarnings("unused")
	private static native int Replace(String key, String userId, List<LicenseComponent.Info> components);

	//split output of scaner, use the pattern \A which represents the beginning of the input to split input into only one token (the whole file)
	public static String getLicenseString(InputStream licenseStream){

		Scanner s = null;
		try{
			// Closing this Scanner also closes licenseStream, because a Scanner closes a Closeable
			// source, so the caller must not reuse the stream.
			s = new Scanner(licenseStream).useDelimiter("\\A");
			// An empty stream has no token, so the result is "" rather than an exception.
			return s.hasNext() ? s.next() : "";
		}
		finally{
			// s stays null only if the Scanner could not be built, so the finally block must check
			// for null before closing.
			if(s != null)
				s.close();
		}
	}
	
	public static int register(Context context, String license, String userId) throws LicenseException
	{
		// Hands native code the application context instead of the context passed in, and passes
		// null when context is null.
		return Register(license, userId, context != null ? context.getApplicationContext() : null);
	}
	
	public static void deregister()
	{
		Deregister();
	}

	/**
	 * This method and the wrappers below return the native result code unchanged, without checking
	 * it.
	 */
	public static int registerComponent(int componentId, String registrationCode) throws LicenseException{
		return RegisterComponent(componentId, registrationCode);
	}

	public static int registerComponents(List<LicenseComponent.Info> codes) throws LicenseException{
		return RegisterComponents(codes);
	}

	public static int deregisterComponent(int componentId) throws LicenseException{
		return DeregisterComponent(componentId);
	}

	public static int replace(String license, String userId, List<LicenseComponent.Info> components) throws LicenseException{
		return Replace(license, userId, components);
	}

	public static void deregisterPreviousLicense(){
		DeregisterPreviousLicense();
	}

}
