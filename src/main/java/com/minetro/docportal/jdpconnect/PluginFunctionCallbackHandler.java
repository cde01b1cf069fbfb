/*
 * Wraps a plugin listener in the JNA callback that the native side invokes when an asynchronous
 * plugin function finishes. The callback converts the seven native string pointers with
 * UTF8Converter.fromUTF8 and passes them on to the listener. It then asks its holder to forget
 * this handler, so each handler serves a single result.
 */
package com.minetro.docportal.jdpconnect;

import com.sun.jna.Pointer;

public class PluginFunctionCallbackHandler implements JnaStateApi.ICallback
{
    private IPluginCallbackFunctionListener pluginListener;

    private CallPluginFunctionCallbackFunction callbackfunction = null;

    private ICallbackHolder stateApi;

    public PluginFunctionCallbackHandler(ICallbackHolder stateApi, IPluginCallbackFunctionListener pluginActionListener)
    {
        this.pluginListener = pluginActionListener;
        // One callback object is created per handler and returned by getCallBackApi. The holder
        // keeps the handler, and through it this object, reachable for as long as the native side
        // may call it.
        callbackfunction = new CallPluginFunctionCallbackFunction();
        this.stateApi = stateApi;
    }

    public class CallPluginFunctionCallbackFunction implements JnaConnector.ConnectorLibrary.PluginfunctionCallbackfunction
    {
        @Override
        public int invoke(int callId, int resultCode,
                          Pointer param0,
                          Pointer param1,
                          Pointer param2,
                          Pointer param3,
                          Pointer param4,
                          Pointer param5,
                          Pointer param6)
        {
            // A null listener is allowed. The result is then dropped, but the handler is still
            // cleared below.
            if (pluginListener != null)
            {
                pluginListener.pluginCallbackFunctionReceived(callId, resultCode,
                        UTF8Converter.fromUTF8(param0),
                        UTF8Converter.fromUTF8(param1),
                        UTF8Converter.fromUTF8(param2),
                        UTF8Converter.fromUTF8(param3),
                        UTF8Converter.fromUTF8(param4),
                        UTF8Converter.fromUTF8(param5),
                        UTF8Converter.fromUTF8(param6));
            }

            // Unregistering after the listener returns ends the handler's life in the holder's
            // list. Any later native call through the same function would still run but reach no
            // registered handler.
            stateApi.clear(PluginFunctionCallbackHandler.this);

            return 0;
        }
    }

    public JnaConnector.ConnectorLibrary.PluginfunctionCallbackfunction getCallBackApi()
    {
        return callbackfunction;
    }
}
