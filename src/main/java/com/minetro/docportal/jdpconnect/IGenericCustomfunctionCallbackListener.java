package com.minetro.docportal.jdpconnect;

/**
 * Listener für Customcallbacks
 */
public interface IGenericCustomfunctionCallbackListener<T> {
    /**
     * Wird aufgerufen wenn der Host das Callback ausführt
     * @param params
     * @param errorCode
     * @param callId
     */
    public void pluginCallbackCustomFunctionReceived(T params, int errorCode, String callId);
}
