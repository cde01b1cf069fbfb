package com.minetro.docportal.jdpconnect;

/**
 * Interface für den Callbackholder
 */
interface ICallbackHolder {
    public void clear(JnaStateApi.ICallback callback);
}
