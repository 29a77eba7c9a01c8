/*
 * Turns a status code into a response object by reflection. A static table, built once from the
 * methods of IResponseProcessor, maps each status code to the parameter type of the matching
 * process method. createResponse looks the code up and calls that class's constructor taking
 * status, headers, body stream and request.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.IResponseProcessor;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class ResponseFactory {

	private static Map statusCodeToResponseClass;

	static {
		statusCodeToResponseClass = new HashMap();
		
		Method[] methods = IResponseProcessor.class.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			// Names are split at their first two underscores: for process_503_ServiceUnavailable,
			// j and k mark the two underscores and "503" lies between them. A method name without
			// two underscores, or a method without parameters, would make this block throw while
			// the class is being initialized.
			int j = m.getName().indexOf('_');
			int k = m.getName().indexOf('_', j + 1);
			String statusCode = m.getName().substring(j + 1, k);
			Class responseClass = m.getParameterTypes()[0];

			statusCodeToResponseClass.put(statusCode, responseClass);
		}
	}

	public final static HttpResponse createResponse(String statusCode, 
													String statusName,
													HttpHeaders headers, 
													InputStream body, 
													HttpRequest request) {
		Class responseClass = (Class)statusCodeToResponseClass.get(statusCode);
		// A code with no matching process method in IResponseProcessor raises UnknownResponseCode.
		if (responseClass == null)
			throw new UnknownResponseCode(statusCode, request);
		
		Class[] argumentTypes = new Class[] {ResponseStatus.class, HttpHeaders.class, InputStream.class, HttpRequest.class};
		try {
			// Every response class needs this four-argument constructor; getDeclaredConstructor
			// also finds non-public ones.
			Constructor constructor = responseClass.getDeclaredConstructor(argumentTypes);
			return (HttpResponse)constructor.newInstance(new Object[]{new ResponseStatus(statusCode, statusName), headers, body, request});
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			// The error message lists the expected parameter types by full class name, separated
			// by commas.
			StringBuffer s = new StringBuffer();
			for (int i = 0; i < argumentTypes.length; i++) {
				Class t = argumentTypes[i];
				s.append(t.getName());
				if (i+1 < argumentTypes.length)
					s.append(", ");
			}
			throw new RuntimeException(
				MessageFormat.format(
					Messages.getString("ResponseFactory.ClassDoesNotHaveMandatoryConstructor_Exception"), //$NON-NLS-1$
					new String[]{responseClass.getName(), s.toString()}),
				e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(
				MessageFormat.format(
					Messages.getString("ResponseFactory.CouldNotInstantiateClass_Exception"), //$NON-NLS-1$
					new String[]{responseClass.getName()}));
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}
}
