/*
 * Carries customfunction calls both ways between Java and the native connector library through
 * JNA. A native call comes in through CallCustomfunction and is decoded into a MultiHashMap on the
 * calling thread. A cached thread pool then runs it through CustomfunctionUtil, and the result, or
 * an error map, goes back with callCustomfunctionCallback. Outgoing calls first write a map or
 * object into a numbered native custom parameter with setCustomParam, then call the library
 * synchronously, without a reply, or with a CustomFunctionCallbackHandler kept in callbacks until
 * clear() removes it. The first add registers the native handler and creates customfunctionUtil,
 * and setStateApi must be called before any serial customfunction replies.
 */
package com.minetro.docportal.jdpconnect;

import com.cgm.cgmassist.common.CustomfunctionUnknownException;
import com.cgm.cgmassist.common.CustomfunctionUtil;
import com.cgm.cgmassist.common.CustomparamConverter;
import com.cgm.cgmassist.common.ISerialCustomfunctionRegisterListener;
import com.cgm.cgmassist.common.MultiHashMap;
import com.cgm.cgmassist.common.Util;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * This class implements interfaces for ICustomfunctionApi, ICallbackHolder, ISerialCustomfunctionRegisterListener
 * and IInitDoneListener.
 * 
 */

public class JnaCustomfunctionApi implements ICustomfunctionApi, ICallbackHolder, ISerialCustomfunctionRegisterListener, IInitDoneListener {
	private Logger logger = Logger.getLogger(JnaCustomfunctionApi.class.getName());
	
	// Executor service. Customfunctions are usually handled in callback functions.
	// Because processing a customfunction to sequent API calls, especially if the connector
	// works in synchronous mode, it has to be handled in another thread.
	private ExecutorService executor = Executors.newCachedThreadPool();
	
	/**
	 * Class CallCustomfunction is the inner interface subclass of JnaCustomfunctionApi. This is used
	 * to receive customfunction calls
	 */
	public class CallCustomfunction implements JnaConnector.ConnectorLibrary.CustomfunctionCall {
		/**
		 * Native entry point for incoming customfunctions; the library always gets back 0, because
		 * the real work is queued on the executor.
		 */
		public int invoke(Pointer functionName, Pointer paramName, Pointer callId) {
			helperApi.logMessage("JnaCustomfunctionApi", "invoke", IHelperApi.LOGLEVEL.NORMAL, "Customfunction called, pass to handler");
			return callCustomfunction(functionName, paramName, callId);
		}
	}
	
	// DocPortal connector library interface
	protected JnaConnector.ConnectorLibrary library = null;
	
	// ConnectorApi StateApi interface
	private IStateApi stateApi = null;
	
	// ConnectorApi InitApi interface
	private IInitApi initApi = null;
	
	// ConnectorApi HelperApi interface
	private IHelperApi helperApi = null;
	
	/**
	 * Null until prepareHostcustomfunctionHandling succeeds, which is why removeCustomfunction
	 * checks it before use.
	 */
	protected CustomfunctionUtil customfunctionUtil;
	
	// first call indicator
	// for a process a hostcustomfunction handler has to be set
	boolean firstCall = true;
	
	// converter for customfunction translation
	private CustomparamConverter converter = new CustomparamConverter();
	
	/**
	 * Names of customfunctions that need serial processing; the add and the worker's lookup go
	 * through synchronized blocks on this instance.
	 */
	private Set<String> serialCustomfunctions = new HashSet<>();
	
	/**
	 * Reads everything from the native pointers here, on the library's thread, and hands only Java
	 * objects to the worker; the return value is 0 even when decoding fails, in which case the
	 * failure is only logged and no reply is sent.
	 */
	private int callCustomfunction(Pointer functionName, Pointer paramName, Pointer callId) {
		try {
			//resolve utf8 pointers
			final String function = UTF8Converter.fromUTF8(functionName);
			final String callid = UTF8Converter.fromUTF8(callId);
			helperApi.logMessage("JnaCustomfunctionApi", "callCustomfunction", IHelperApi.LOGLEVEL.NORMAL, "Customfunction called: " + function);
			
			// getCustomParamByName deletes the native parameter after reading it, so it is read
			// now, before the callback returns, rather than inside the runnable.
			final MultiHashMap<String, Object> param = getCustomParamByName(paramName, new MultiHashMap<String, Object>());
			
			helperApi.logMessage("JnaCustomfunctionApi", "callCustomfunction", IHelperApi.LOGLEVEL.NORMAL, "Create runnable...");
			
			Runnable rHandleCustomfunction = new Runnable() {
				
				@Override
				public void run() {
					// Decides whether sending the reply must also release serial processing
					// through stateApi.
					boolean isSerial = false;
					synchronized (JnaCustomfunctionApi.this) {
						isSerial = serialCustomfunctions.contains(function);
					}
					try {
						helperApi.logMessage("JnaCustomfunctionApi", "callCustomfunction", IHelperApi.LOGLEVEL.NORMAL, "Handle customfunction '" + function + "'");
						// When the handler returns null, no callback is sent from here.
						Map<String, Object> ret = customfunctionUtil.handleCustomfunction(function, param, callid);
						if (ret != null) {
							helperApi.logMessage("JnaCustomfunctionApi", "callCustomfunction", IHelperApi.LOGLEVEL.NORMAL, "Customfunction has return value, handle it'");
							callCustomfunctionCallback(callid, ret, isSerial);
						}
						helperApi.logMessage("JnaCustomfunctionApi", "callCustomfunction", IHelperApi.LOGLEVEL.NORMAL, "Customfunction '" + function + "' handled");
					} catch(Throwable ex) {
						logger.severe(String.format("JDPCONNECT: %s",  Util.stackTraceToString(ex)));
						helperApi.logMessage("JnaCustomfunctionApi", "callCustomfunction", IHelperApi.LOGLEVEL.ERROR,   ex.getMessage());
						Map<String, Object> ret = new HashMap<>();
						// Every Throwable still produces a reply, so the caller gets an answer: an
						// unknown function maps to DP_CUSTOMFUNCTION_UNKNOWN and anything else to
						// DP_ERROR, and the exception text, its cause and the full stack trace are
						// added under the assist:: keys.
						if (ex instanceof CustomfunctionUnknownException) {
							ret.put("cgmassist::customfunctionerror", String.valueOf(DpReturnCode.DP_CUSTOMFUNCTION_UNKNOWN));
						} else {
							ret.put("cgmassist::customfunctionerror", String.valueOf(DpReturnCode.DP_ERROR));
						}
						ret.put("assist::exception", ex.toString());
						ret.put("assist::cause", Util.toString(ex.getCause()));
						
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						ex.printStackTrace(pw);
						ret.put("assist::stacktrace", sw.toString());
						// Also releases serial processing for a serial function, exactly as the
						// success path does.
						callCustomfunctionCallback(callid, ret, isSerial);
					}
				}
			};
			helperApi.logMessage("JnaCustomfunctionApi", "callCustomfunction", IHelperApi.LOGLEVEL.NORMAL, "... and execute");
			executor.execute(rHandleCustomfunction);
			
		} catch(Exception e) {
			logger.severe(String.format("JDPCONNECT: %s",  Util.stackTraceToString(e)));
		}
		
		return 0;
	}
	
	/**
	 * Kept in a field so that the callback object passed to the native library stays reachable;
	 * JNA callbacks that are garbage collected can no longer be invoked.
	 */
	public CallCustomfunction callCustomfunction = new CallCustomfunction();
	
	// list of customfunction callback handlers
	private List<JnaStateApi.ICallback> callbacks = Collections.synchronizedList(new ArrayList<JnaStateApi.ICallback>());
	
	/** Constructor has to be passed the library instance. */
	public JnaCustomfunctionApi(JnaConnector.ConnectorLibrary library, IInitApi initApi, IHelperApi helperApi) {
		
		this.library = library;
		this.initApi = initApi;
		this.helperApi = helperApi;
		
		//add ourself as init done listener
		this.initApi.addInitDoneListener(this);
	}
	
	/**
	 * Must be set before a serial customfunction replies, because callCustomfunctionCallback calls
	 * stateApi.releaseSerialProcessing().
	 */
	public void setStateApi(IStateApi stateApi) {
		this.stateApi = stateApi;
	}
	
	@Override
	public int addCustomfunction(Object obj) throws ConnectorException {
		// Runs first so that the native handler is registered and customfunctionUtil exists before
		// the handler is added.
		prepareHostcustomfunctionHandling();
		customfunctionUtil.addCustomfunctionHandler(obj);
		return 0;
	}
	
	@Override
	public void addCustomfunction(String functionName, Object obj, Method method) throws ConnectorException {
		prepareHostcustomfunctionHandling();
		// This overload always registers the function with serial processing disabled.
		customfunctionUtil.addCustomfunction(functionName, obj, method, false);
	}
	
	@Override
	public void addCustomfunction(String functionName, Object obj, Method method, boolean serialProcessing) throws ConnectorException {
		prepareHostcustomfunctionHandling();
		customfunctionUtil.addCustomfunction(functionName, obj, method, serialProcessing);
	}
	
	@Override
	public void removeCustomfunction(Object object) {
		if (customfunctionUtil != null) {
			customfunctionUtil.removeCustomfunctionHandler(object);
		}
	}

	// Helper method to prepare for hostcustomfunction handling
	// The proxy must be instructed to handle hostcustomfunction calls
	// by adding a proxy callback handler for hostcustomfunction calls.
	private void prepareHostcustomfunctionHandling() throws ConnectorException  {// Prepare object for hostcustomfunction handling
		try {
			int ret = 0;
			
			// firstCall is cleared only after the native registration succeeds, so a failed
			// attempt is repeated on the next add; the check itself is not synchronized.
			if (firstCall == true) {
				// Convert the hostcustomfunction name to a byte array
				String name = "all";
				
				// One native callback is registered under the name "all", and a nonzero result
				// becomes a ConnectorException.
				ret = library.custom_addHostCustomfunction(UTF8Converter.toUTF8(name), callCustomfunction);
				if (ret != 0) {
					throw new ConnectorException("failed to resolve hostcustomfunction handling");
				} else {
					firstCall = false;
					
					// CustomfunctionUtil is created once and gets this instance, which also
					// implements the serial-registration and init listener interfaces.
					customfunctionUtil = new CustomfunctionUtil(this);
				}
			}
		} catch(UnsatisfiedLinkError errorConnector) {
			// An UnsatisfiedLinkError, raised when the native function cannot be linked, is
			// rethrown as a ConnectorException with the error as its cause.
			throw new ConnectorException("Couldn't add customfunction", errorConnector);
		}
	}

	@Override
	public void serialCustomfunctionAdded(String customfunctionName) {
		// A duplicate name returns early, so each serial function is announced to the server at
		// most once.
		if (serialCustomfunctions.contains(customfunctionName)) {
			return;
		}
		
		synchronized(this) {
			serialCustomfunctions.add(customfunctionName);
		}
		
		// Before init is done, the names are sent in bulk by initDone; afterwards each new name is
		// registered right away through a call to ":server:" "registerSerialCustomfunction" with
		// no handler, which takes the path with no reply.
		if (initApi.isInitDone()) {
			Map<String, Object> param = new HashMap<>();
			param.put("customfunction", customfunctionName);
			callCustomfunction(null, ":server:", "registerSerialCustomfunction", param, (StringBuffer)null);
		}
	}
	
	@Override
	public void initDone() {
		// The set is sent as one comma-joined host information value, for example {"a","b"}
		// becomes "a,b".
		String functions = Util.join(serialCustomfunctions, ",");
		
		initApi.setHostinformation("serialcustomfunction", functions);
	}
	
	public int callCustomfunctionCallback(String callId, Object customParam) {
		// Writes the object into a new numbered native parameter and passes that parameter's name,
		// not the data, to the library.
		byte[] paramName = UTF8Converter.toUTF8(setCustomParam(customParam));
		return library.custom_callCustomfunctionCallback(paramName, UTF8Converter.toUTF8(callId));
	}
	
	public int callCustomfunctionCallback(String callId, Object customParam, boolean releaseSerialProcessing) {
		// Serial processing is released before the reply is sent.
		if (releaseSerialProcessing) {
			stateApi.releaseSerialProcessing();
		}
		
		return callCustomfunctionCallback(callId, customParam);
	}
	
	////////////////////////////////
	//// From ICustomfunctionApi ////
	
	@Override
	public int callCustomFunctionSynchron(String plugin, String function, Map<String, Object> param, MultiHashMap<String, Object> retParam) {
		// The parameters go in by name, and the native result comes back as a parameter pointer in
		// returnParam.
		byte[] paramName = UTF8Converter.toUTF8(setCustomParam(param));
		PointerByReference returnParam = new PointerByReference();
		int err = library.dpstate_callCustomfunctionSynchronous(UTF8Converter.toUTF8(plugin), UTF8Converter.toUTF8(function), paramName, returnParam);
		// The reassignment does not reach the caller, but getCustomParamByName clears and fills
		// the map it was given, so the caller's retParam holds the result; the native error code
		// is returned unchanged.
		retParam = getCustomParamByName(returnParam.getValue(), retParam);
		return err;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public int callCustomfunction(IGenericCustomfunctionCallbackListener handler, String plugin, String function,
			Object param, Object sessiondata, StringBuffer callid) {
		
		try {
			int ret = 0;
			// With a handler, the reply comes back asynchronously through
			// CustomFunctionCallbackHandler; without one, the call is sent and no reply is
			// handled.
			if (handler != null) {
				// call dpconnect to handle the customfunction calling in an asynchronous way
				CustomFunctionCallbackHandler handle = new CustomFunctionCallbackHandler(this, this, handler, plugin, function, param, sessiondata);
				ret = callCustomFunctionAsyncReturn(handle, callid);
			} else {
				ret = callCustomFunction(plugin, function, param);
			}
			return ret;
		} catch(Exception ex) {
			logger.severe(String.format("JDPCONNECT: %s",  Util.stackTraceToString(ex)));
			return 0;
		}
	}

	@Override
	public int callCustomfunction(IGenericCustomfunctionCallbackListener handler, String plugin, String function,
			Object param, Object sessiondata) {
		
		return callCustomfunction(handler, plugin, function, param, sessiondata, null);
	}

	@Override
	public int callCustomfunction(IGenericCustomfunctionCallbackListener handler, String plugin, String function, Object param, StringBuffer callid) {
		return callCustomfunction(handler, plugin, function, param, null, callid);
	}
	
	// Internal method to call customfunction
	@Deprecated
	public int callCustomFunction(String plugin, String function, Object param) {
		// The call id filled in by the library is not read, and a null callback is passed, so no
		// reply reaches Java.
		PointerByReference callid = new PointerByReference();
		byte[] paramName = UTF8Converter.toUTF8(setCustomParam(param));
		return library.dpstate_callCustomfunction(UTF8Converter.toUTF8(plugin), UTF8Converter.toUTF8(function), paramName, null, callid);
	}
	
	// Internal method to call a customfunction with an asynchronous return
	@Deprecated
	public int callCustomFunctionAsyncReturn(CustomFunctionCallbackHandler handler, StringBuffer callid) {
		
		PointerByReference callIdPointer = new PointerByReference();
		
		// The handler is added before the native call and removed only if the call returns a
		// negative code; otherwise it stays in the list until clear() is called.
		callbacks.add(handler);
		
		int ret = 0;
		
		// A handler with a non-empty sessiondata name uses the sessiondata variant of the native
		// call.
		if (handler.getSessiondataName().isEmpty())  {
			
			ret = library.dpstate_callCustomfunction( UTF8Converter.toUTF8(handler.getPlugin()), 
					UTF8Converter.toUTF8(handler.getFunction()),
					UTF8Converter.toUTF8(handler.getParamName()), 
					handler.mCustomFunction, callIdPointer);
			
		} else {
			
			ret = library.dpstate_callCustomfunctionWithSessiondata( 
					UTF8Converter.toUTF8(handler.getPlugin()), 
					UTF8Converter.toUTF8(handler.getFunction()), 
					UTF8Converter.toUTF8(handler.getParamName()), 
					UTF8Converter.toUTF8(handler.getSessiondataName()), 
					handler.mCustomFunction, callIdPointer);
		}
		
		if (ret < 0) {
			callbacks.remove(handler);
		}
		
		// The buffer's contents are replaced with the call id from the library, whatever the
		// return code was.
		if (callid != null) {
			callid.delete(0, callid.length());
			String callIdString = UTF8Converter.fromUTF8(callIdPointer.getValue());
			callid.append(callIdString);
		}
		
		return ret;
	}
	
	//////////////////////////////////
	//// From ICallbackHolder ////

	@Override
	public void clear(JnaStateApi.ICallback callback) {
		// Removes a handler added by callCustomFunctionAsyncReturn.
		callbacks.remove(callback);
	}

	////////////////////////////////
	//// Helper methods  ////
	
	// Helper method to get the content of a custom parameter of a UTF-8 string
	public MultiHashMap<String, Object> getCustomParamByName(Pointer paramName, MultiHashMap<String, Object> hmap) {
		
		// The map is cleared first, and the native parameter is deleted at the end even when
		// custom_toFront fails, so the pointer must not be used after this call.
		hmap.clear();
		
		//switch cursor to the front of the parameter list
		if (library.custom_toFront(paramName) == 0) {
			PointerByReference prefkey = new PointerByReference();
			PointerByReference prefvalue = new PointerByReference();
			IntByReference prefValueType = new IntByReference();
			
			while (library.custom_getNextComplexCustomParamPair(paramName, prefkey, prefvalue, prefValueType) == 0) {
				// get value type
				int valueType = prefValueType.getValue();
				
				// get parameter key name
				String key = UTF8Converter.fromUTF8(prefkey.getValue());
				
				switch (valueType) {
				case 0: { // string value
					hmap.put(key, UTF8Converter.fromUTF8(prefvalue.getValue()));
					break;
				}
				case 1: { // child parameter
					// Recurses with a fresh map; the child's native parameter is deleted by that
					// recursive call.
					MultiHashMap<String, Object> child = getCustomParamByName(prefvalue.getValue(), new MultiHashMap<String, Object>());
					hmap.put(key, child);
					break;
				}
				case 2: { // binary value
					// The length comes from the library for the current pair; a size of 0 or less
					// stores a null value under the key.
					int size = library.custom_getCurrentCustomParamValueLength(paramName);
					
					if (size > 0) {
						byte[] bytes = prefvalue.getValue().getByteArray(0, size);
						hmap.put(key, bytes);
					} else {
						logger.info("JDPCONNECT: Binary value of customparam contains null");
						hmap.put(key, null);
					}
					
					break;
				}
					
				default:
					// do nothing
					break;
				}
			}
		}
		
		// delete custom parameter
		library.custom_deleteCustomParam( UTF8Converter.toUTF8(paramName.getString(0)) );
		
		return hmap;
	}

	/**
	 * One counter is shared by top-level parameter names, child parameter names and binary values,
	 * so the names stay distinct within this instance.
	 */
	private final AtomicInteger paramId = new AtomicInteger();	// create unique id for parameter onto the fly!
	
	// Helper method to set the content of a custom parameter
	@SuppressWarnings("rawtypes")
	public String setCustomParam(Object hmap)  {
		
		// A null argument produces an empty parameter, not an error.
		if (hmap == null) {
			hmap = new MultiHashMap<>();
		}
		
		// The first call gets the name "1", the next "2", and so on.
		String paramName = String.valueOf(paramId.incrementAndGet());
		
		return setCustomParam(hmap, paramName);
		
	}
	
	// Helper method to set the content of a custom parameter
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public String setCustomParam(Object o, String paramName) {
		
		Map<String, Object> hmap;
		
		// A Map is used as it is; any other object is first turned into a map by
		// CustomparamConverter.
		if (o instanceof Map) {
			hmap = (Map<String, Object>) o;
		} else {
			hmap = converter.convertToCustomparam(o);
		}
		
		byte[] paramNameByte = UTF8Converter.toUTF8(paramName);
		
		try {
			library.custom_newCustomParam(paramNameByte);
			
			if (!hmap.isEmpty()) {
				Iterator<Map.Entry<String, Object>> entries = hmap.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<String, Object> entry = entries.next();
					String key = entry.getKey();
					Object value = entry.getValue();
					// A List value adds one entry under the same key for each element, so key "k"
					// with ["a","b"] produces two "k" values.
					if (value instanceof List) {
						List l = (List) value;
						for (Object e : l) {
							setCustomParamValue(paramNameByte, key, e);
						}
					} else {
						setCustomParamValue(paramNameByte, key, value);
					}
				}
			}
		} catch (Exception ex) {
			logger.severe(String.format("JDPCONNECT: %s",  Util.stackTraceToString(ex)));
		}
		
		return paramName;
	}
	
	private void setCustomParamValue(byte[] paramName, String key, Object value) {
		
		// Convert a string to a byte array
		byte[] keyBytes = UTF8Converter.toUTF8(key);
		
		// A null value is sent as a null value pointer, and the key is still added.
		if (value == null) {
			library.custom_addCustomParamValue(paramName, keyBytes, null);
			
		} else if (value instanceof String) {
			// Convert a string to a byte array
			byte[] valueBytes = UTF8Converter.toUTF8(value.toString());
			library.custom_addCustomParamValue(paramName, keyBytes, valueBytes);
			
		} else if (value instanceof Map) {
			// The child parameter is built first under a name derived from the parent; for
			// example, parent "5", key "addr" and the counter reaching 6 give "5->addr,6". It is
			// then linked to the parent by that name.
			String name =setCustomParam((Map<String,Object>)value, Native.toString(paramName, "UTF-8") + "->" + key + "," + String.valueOf(paramId.incrementAndGet()));
			// Convert a string to a byte array
			byte[] childParamBytes = UTF8Converter.toUTF8(name);
			library.custom_addCustomParamChildParam( paramName, keyBytes, childParamBytes);
			
		} else if (value instanceof byte[]) {
			paramId.incrementAndGet();
			byte[] valueByte = (byte[]) value;
			int valueSize = valueByte.length;
			library.custom_addCustomParamBinaryValue(paramName, keyBytes, valueByte, valueSize);
			
		} else {
			// Convert a string to a byte array
			byte[] valueBytes = UTF8Converter.toUTF8(value.toString());
			// Any other type is sent as its toString() text, for example the Integer 42 becomes
			// "42".
			library.custom_addCustomParamValue(paramName, keyBytes, valueBytes);
		}
	}

	@Override
	public int resolveHostId(String callIdStr) {
		// Convert a string to a byte array
		byte[] callIdBytes = UTF8Converter.toUTF8(callIdStr);
		return library.custom_resolveHostId(callIdBytes);
	}

	@Override
	public String resolvePluginName(String callIdStr) {
		// Convert a string to a byte array
		byte[] callIdBytes = UTF8Converter.toUTF8(callIdStr);
		Pointer pluginNamePointer = library.custom_resolvePluginName(callIdBytes);
		return UTF8Converter.fromUTF8(pluginNamePointer);
	}

}
