/*
 * Holds the state of one asynchronous custom function call: the listener, the plugin and function
 * names, and the names under which the constructor registered the parameter and session data
 * objects as custom params. When native code invokes mCustomFunction,
 * pluginCallbackCustomFunctionReceived reads the result params by name and decodes the call id. A
 * new thread then hands them to the listener, either as a MultiHashMap or converted to the
 * listener method's parameter type. After a successful delivery the handler removes itself from
 * its callback holder.
 */
package com.minetro.docportal.jdpconnect;

import com.cgm.cgmassist.common.CustomfunctionException;
import com.cgm.cgmassist.common.CustomparamConverter;
import com.cgm.cgmassist.common.MultiHashMap;
import com.cgm.cgmassist.common.Util;
import com.sun.jna.Pointer;

import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 * Handler für CustomfunctionCookies
 */
public final class CustomFunctionCallbackHandler implements JnaStateApi.ICallback {

    /**
     * Native call id pointer, decoded from UTF-8 by getCallId.
     */
    Pointer mCallid;
    private IGenericCustomfunctionCallbackListener mListener;
    private String mFunction;
    private String mPlugin;
    private ICallbackHolder mCallbackHolder;
    private JnaCustomfunctionApi mCustomfunctionApi;
    /**
     * Each callback starts a new thread, and this field refers to the most recent one.
     */
    private Thread thread = null;
    private String mCustomParamName;
    private String sessiondataName;

    /**
     * Keeping the callback in a field keeps it reachable, since JNA callback objects that become
     * unreachable can be garbage collected while native code still holds them.
     */
    public JnaConnector.ConnectorLibrary.PluginfunctionCallbackCustomfunctionIntern mCustomFunction;

    private CallPluginCustomFunctionCallbackFunctionIntern callbackcustomfunctionIntern = null;

    public class CallPluginCustomFunctionCallbackFunctionIntern implements JnaConnector.ConnectorLibrary.PluginfunctionCallbackCustomfunctionIntern {
        @Override
        public int invoke(Pointer paramName, Pointer callId, int error) {
            CustomFunctionCallbackHandler.this.pluginCallbackCustomFunctionReceived(paramName, callId, error);
            return 0;
        }
    }

    public JnaConnector.ConnectorLibrary.PluginfunctionCallbackCustomfunctionIntern getCallBackCustomApiIntern() {
        return callbackcustomfunctionIntern;
    }

    /**
     * param is registered before sessiondata, and the returned names are kept for getParamName and
     * getSessiondataName.
     */
    public CustomFunctionCallbackHandler(ICallbackHolder callbackHolder,
                                         JnaCustomfunctionApi customfunctionApi, IGenericCustomfunctionCallbackListener listener, String plugin, String function,
                                         Object param, Object sessiondata) {
        this.mCallbackHolder = callbackHolder;
        this.mCustomFunction = new CallPluginCustomFunctionCallbackFunctionIntern();
        this.mListener = listener;
        this.mCustomfunctionApi = customfunctionApi;
        this.mPlugin = plugin;
        this.mFunction = function;
        this.mCustomParamName = this.mCustomfunctionApi.setCustomParam(param);
        this.sessiondataName = this.mCustomfunctionApi.setCustomParam(sessiondata);
    }

    public void pluginCallbackCustomFunctionReceived(Pointer paramName, Pointer callId, int errorCode) {
        // With a null listener the callback is ignored and the holder keeps this handler.
        if (mListener != null) {
            // Both pointers are read here on the calling thread, before the worker starts, so the
            // worker only uses the Java copies hparam and id.
            MultiHashMap<String, Object> hparam = mCustomfunctionApi.getCustomParamByName(paramName, new MultiHashMap<String, Object>());
            final String id = UTF8Converter.fromUTF8(callId);
            Runnable r = new Runnable() {

                @Override
                @SuppressWarnings({"unchecked"})
                public void run() {
                    try {
                        IGenericCustomfunctionCallbackListener listener = mListener;
                        // Listeners that are not IPluginCallbackCustomFunctionListener are found
                        // by reflection: the first public method named
                        // pluginCallbackCustomFunctionReceived gives the target class, and
                        // CustomparamConverter builds that type from hparam.
                        if (!(listener instanceof IPluginCallbackCustomFunctionListener)) {
                            Method genericMethod = null;
                            Method[] methods = listener.getClass().getMethods();
                            for (Method m : methods) {
                                if(m.getName().equals("pluginCallbackCustomFunctionReceived")) {
                                    genericMethod = m;
                                    break;
                                }
                            }
                            if(genericMethod == null) {
                                throw new CustomfunctionException("Missing method pluginCallbackCustomFunctionReceived");
                            }

                            Class c = genericMethod.getParameterTypes()[0];
                            CustomparamConverter converter = new CustomparamConverter();
                            Object p = converter.convertFromCustomparam(hparam, c);
                            listener.pluginCallbackCustomFunctionReceived(p, errorCode, id);
                        }
                        else {
                            ((IPluginCallbackCustomFunctionListener)listener).pluginCallbackCustomFunctionReceived(hparam, errorCode, id);
                        }
                        // Reached only when delivery succeeds; if the listener or the conversion
                        // throws, the exception is logged and the handler stays in the holder.
                        mCallbackHolder.clear(CustomFunctionCallbackHandler.this);
                    }
                    catch (Exception ex) {
                        Logger.getLogger(this.getClass().getName()).severe(String.format("JDPCONNECT: Failed to execute customfunction callback: %s", Util.stackTraceToString(ex)));
                    }
                }
            };
            // Running the listener on its own thread lets the native callback return without
            // waiting for it.
            this.thread = new Thread(r);
            this.thread.start();

        }
    }

    public String getPlugin() {
        return mPlugin;
    }

    public String getFunction() {
        return mFunction;
    }

    String getCallId() {
        return UTF8Converter.fromUTF8(mCallid);
    }

    public String getParamName() {
        return mCustomParamName;
    }

    public String getSessiondataName() {
        return sessiondataName;
    }
}
