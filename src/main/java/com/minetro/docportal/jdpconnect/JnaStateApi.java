/*
 * Turns an ObjectstateObject into a sequence of native begin, set and commit calls, and forwards
 * plugin function calls to the JNA library. Asynchronous calls register a
 * PluginFunctionCallbackHandler in the shared callbacks list. The handler removes itself through
 * clear once the native side has invoked it. The deprecated custom-function calls are handed to
 * the JnaCustomfunctionApi given to the constructor.
 */
package com.minetro.docportal.jdpconnect;

import com.cgm.cgmassist.common.MultiHashMap;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** This class implements the interface IStateApi. An instance can be obtained by calling
 * com.minetro.docportal.jdpconnect.IConnector.getStateApi() */
public final class JnaStateApi implements IStateApi, ICallbackHolder
{
    /** JNA library object for calling native functions */
    private JnaConnector.ConnectorLibrary library = null;

    /**
     * Marker type for callback handlers kept in the callbacks list. It declares no methods, so it
     * only gives the list its element type.
     */
    interface ICallback
    {
    }

    /**
     * Keeps pending asynchronous callback handlers strongly reachable while native code may still
     * invoke them, since JNA callbacks that are garbage collected can no longer be called. The
     * synchronized wrapper makes each single add or remove mutually exclusive.
     */
    private List<ICallback> callbacks = Collections.synchronizedList(new ArrayList<ICallback>());

    /** The JNA version of the API to call custom functions */
    private JnaCustomfunctionApi customfunctionApi = null;


    /** Constructor.
     * @param library  The JNA library object to call the native functions
     * @param customfunctionApi  The API used to call custom functions */
    protected JnaStateApi(JnaConnector.ConnectorLibrary library, JnaCustomfunctionApi customfunctionApi)
    {
        this.library = library;
        this.customfunctionApi = customfunctionApi;
    }

    @Override
    public int sendObjectState(ObjectstateObject o) throws ConnectorException
    {
        // A null object is not sent at all and reports -1, the same value used when the native
        // begin call fails.
        if (o == null)
        {
            return -1;
        }

        // The native begin call returns a handle for this state. Every later set call and the
        // final commit must pass this same id.
        int id = library.dpstate_beginObjectState(UTF8Converter.toUTF8(o.getObjectName()), UTF8Converter.toUTF8(o.getObjectId()), UTF8Converter.toUTF8(o.getObjectState()), o.getActionId());
        // An id of 0 means the native side did not open a state, so nothing further is sent.
        if (id == 0)
        {
            return -1;
        }

        try
        {
            // The parent is only transmitted when its name or its id is non-empty. With both set
            // to "" by the short constructors, no parent call is made. An exception here, for
            // example from a null parent field, is rethrown as ConnectorException.
            if (!o.getParentObjectName().isEmpty() || !o.getParentObjectId().isEmpty())
            {
                //only if a parent is set!!
                int e = library.dpstate_setParentObject(id, UTF8Converter.toUTF8(o.getParentObjectName()), UTF8Converter.toUTF8(o.getParentObjectId()));
                // A non-zero native result is returned at once, so the remaining properties, the
                // annotations and the commit are skipped.
                if (e != 0)
                {
                    return e;
                }
            }
        }
        catch (Exception e)
        {
            throw new ConnectorException("Failed to add parent: " + e);
        }

        try
        {
            // Property names are stored lower-cased by ObjectstateObject, so the keys passed to
            // the native side are lower-case.
            Set keys = o.getObjectPropertyNames();
            if (!keys.isEmpty())
            {
                Iterator itNames = keys.iterator();
                while (itNames.hasNext())
                {
                    String key = itNames.next().toString();
                    List values = o.getObjectPropertyValues(key);
                    Iterator itValues = values.iterator();
                    while (itValues.hasNext())
                    {
                        String value = itValues.next().toString();
                        // Empty values are skipped rather than sent. For example, values ["", "x"]
                        // under key "name" produce a single native call with "x".
                        if (!value.isEmpty())
                        {
                            int e = library.dpstate_setObjectProperty(id, UTF8Converter.toUTF8(key), UTF8Converter.toUTF8(value));
                            if (e != 0)
                            {
                                // The first failing property ends the whole send with that native
                                // code, and the state is not committed.
                                return e;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new ConnectorException("Failed to add properties: " + e);
        }


        // Annotations follow exactly the same rules as properties: lower-case keys, empty values
        // skipped, and the first non-zero result returned without committing.
        try
        {
            Set keys = o.getObjectAnnotationNames();
            if (!keys.isEmpty())
            {
                Iterator itNames = keys.iterator();
                while (itNames.hasNext())
                {
                    String key = itNames.next().toString();
                    List values = o.getObjectAnnotationValues(key);
                    Iterator itValues = values.iterator();
                    while (itValues.hasNext())
                    {
                        String value = itValues.next().toString();
                        if (!value.isEmpty())
                        {
                            int e = library.dpstate_setObjectAnnotation(id, UTF8Converter.toUTF8(key), UTF8Converter.toUTF8(value));
                            if (e != 0)
                            {
                                return e;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new ConnectorException("Failed to add annotations: " + e);
        }

        // The commit is reached only when every parent, property and annotation call returned 0.
        // Its result becomes the method's result.
        return library.dpstate_commitObjectState(id);
    }

    @Override
    public int callPluginFunctionAsyncReturn(String plugin,
            String function,
            String param0,
            String param1,
            String param2,
            String param3,
            String param4,
            String param5,
            String param6,
            IPluginCallbackFunctionListener l,
            IntByReference callId)
    {
        IntByReference asyncId = new IntByReference();

        // The handler is added to the list before the native call, so it is already held if the
        // native side calls back before this method returns.
        PluginFunctionCallbackHandler capi = new PluginFunctionCallbackHandler(this, l);
        callbacks.add(capi);

        int ret = library.dpstate_callPluginFunctionAsyncReturn(
                      UTF8Converter.toUTF8(plugin),
                      UTF8Converter.toUTF8(function),
                      UTF8Converter.toUTF8(param0),
                      UTF8Converter.toUTF8(param1),
                      UTF8Converter.toUTF8(param2),
                      UTF8Converter.toUTF8(param3),
                      UTF8Converter.toUTF8(param4),
                      UTF8Converter.toUTF8(param5),
                      UTF8Converter.toUTF8(param6),
                      capi.getCallBackApi(), asyncId);
        // A negative result means no callback will come, so the handler is dropped here instead of
        // waiting for it to clear itself.
        if (ret < 0)
        {
            callbacks.remove(capi);
        }
        // The id filled in by the native call is copied to the caller's holder whatever the
        // result. A null holder just skips the copy.
        if (callId != null)
        {
            callId.setValue(asyncId.getValue());
        }
        return ret;
    }

    @Override
    public int callPluginFunction(String plugin,
                                  String function,
                                  String param0,
                                  String param1,
                                  String param2,
                                  String param3,
                                  String param4,
                                  String param5,
                                  String param6,
                                  StringBuffer out0,
                                  StringBuffer out1,
                                  StringBuffer out2,
                                  StringBuffer out3,
                                  StringBuffer out4,
                                  StringBuffer out5,
                                  StringBuffer out6)
    {
        // Seven native output slots match the seven StringBuffer parameters by index. All slots
        // are passed even when a buffer is null.
        PointerByReference[] pOut = new PointerByReference[7];
        StringBuffer[] o = new StringBuffer[7];

        for (int i = 0 ; i < pOut.length ; i++)
        {
            pOut[i] = new PointerByReference();
        }

        o[0] = out0;
        o[1] = out1;
        o[2] = out2;
        o[3] = out3;
        o[4] = out4;
        o[5] = out5;
        o[6] = out6;

        // The boolean argument is true here, where output slots are supplied, and false in the
        // overload below, which passes null for every slot.
        int r = library.dpstate_callPluginFunction(
                    UTF8Converter.toUTF8(plugin),
                    UTF8Converter.toUTF8(function),
                    true,
                    UTF8Converter.toUTF8(param0),
                    UTF8Converter.toUTF8(param1),
                    UTF8Converter.toUTF8(param2),
                    UTF8Converter.toUTF8(param3),
                    UTF8Converter.toUTF8(param4),
                    UTF8Converter.toUTF8(param5),
                    UTF8Converter.toUTF8(param6),
                    pOut[0], pOut[1], pOut[2], pOut[3], pOut[4], pOut[5], pOut[6]);

        // Only buffers the caller supplied are filled. Each one's whole previous content is
        // replaced by the string the native side stored in the matching slot.
        for (int i = 0 ; i < pOut.length ; i++)
        {
            if (o[i] != null)
            {
                Pointer p = pOut[i].getValue();

                o[i].replace(0, o[i].length(), p.getString(0));
            }
        }

        return r;
    }

    @Override
    public int callPluginFunction(String plugin,
                                  String function,
                                  String param0,
                                  String param1,
                                  String param2,
                                  String param3,
                                  String param4,
                                  String param5,
                                  String param6)
    {
        // This variant passes no output slots, so any results are discarded and only the return
        // code reaches the caller.
        return library.dpstate_callPluginFunction(
                   UTF8Converter.toUTF8(plugin),
                   UTF8Converter.toUTF8(function),
                   false,
                   UTF8Converter.toUTF8(param0),
                   UTF8Converter.toUTF8(param1),
                   UTF8Converter.toUTF8(param2),
                   UTF8Converter.toUTF8(param3),
                   UTF8Converter.toUTF8(param4),
                   UTF8Converter.toUTF8(param5),
                   UTF8Converter.toUTF8(param6),
                   null, null, null, null, null, null, null);
    }

    @Override
    public void clear(ICallback handler)
    {
        // Called by PluginFunctionCallbackHandler after its callback has run, which releases the
        // handler for garbage collection.
        callbacks.remove(handler);
    }

    @Deprecated
    @Override
    public int callPluginCustomFunctionSynchron(String plugin, String function, Map<String, Object> paramIn, MultiHashMap<String, Object> paramOut)
    {
        // The deprecated custom-function methods add nothing of their own; arguments and results
        // pass straight through to the JnaCustomfunctionApi.
        return customfunctionApi.callCustomFunctionSynchron(plugin, function, paramIn, paramOut);

    }

    @Deprecated
    @Override
    public int callPluginCustomFunction(String plugin, String function, Map<String, Object> param)
    {
        return customfunctionApi.callCustomFunction(plugin, function, param);
    }

    @Deprecated
    @Override
    public int callPluginCustomFunctionAsyncReturn(CustomFunctionCallbackHandler l, StringBuffer callid)
    {
        return customfunctionApi.callCustomFunctionAsyncReturn(l, callid);
    }

    @Override
    public void releaseSerialProcessing()
    {
        library.dpstate_releaseSerialProcessing();
    }

}
