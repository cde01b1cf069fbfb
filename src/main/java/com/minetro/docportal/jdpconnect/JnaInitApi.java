package com.minetro.docportal.jdpconnect;

import com.cgm.cgmassist.common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/** This class implements the interface IInitApi. An instance can be obtained by calling
 * com.minetro.docportal.jdpconnect.IConnector.getInitApi() */
public final class JnaInitApi implements IInitApi
{
    /** JNA library object for calling native functions */
    private JnaConnector.ConnectorLibrary library = null;

    /** Structure with function pointer to Hostaction callback */
    private JnaConnector.ConnectorLibrary.StructHostApi hostApi = null;

    /** Instance of Connector class implementing Hostaction callback function */
    private AbstractConnector connector = null;

    /** Collected init flags, passed to the native library on done() */
    private DpInitFlags initflags = new DpInitFlags();

    /** Native Server binary name */
    private String binary;

    /** Indicator flag for a completed init */
    private boolean initIsDone = false;

    /** JDPConnect internally used listeners, notified when the init of the Connector is completed.
     * @see IInitDoneListener */
    private List<IInitDoneListener> initDoneListeners =
        new ArrayList<IInitDoneListener >();


    /** This constructor is only called internally from another class of the connector.
     * @param library  JNA library object
     * @param hostApi  Hostaction callback handler
     * @param connector   Instance of Connector class implementing Hostaction callback function
     * @param binaryPath  Native Server binary name
     * @exception ConnectorException */
    protected JnaInitApi(JnaConnector.ConnectorLibrary library,
                         JnaConnector.ConnectorLibrary.StructHostApi hostApi,
                         AbstractConnector connector,
                         String binaryPath) throws ConnectorException
    {
        this.library = library;
        this.hostApi = hostApi;
        this.connector = connector;
        this.binary = binaryPath;
    }

    @Override
    public int start(String workStationId)
    {
        // Uses the binary name given to the constructor.
        return start(binary, workStationId);
    }

    @Override
    public int start(String binaryPath, String workStationId)
    {
        return library.dpinit_start(UTF8Converter.toUTF8(binaryPath), UTF8Converter.toUTF8(workStationId));
    }

    @Override
    public void addInitDoneListener(IInitDoneListener listener)
    {
        initDoneListeners.add(listener);
    }

    @Override
    public void removeInitDoneListener(IInitDoneListener listener)
    {
        // List.remove(Object) drops only one occurrence per call. Looping until it returns false
        // also removes a listener that was added more than once.
        while (initDoneListeners.remove(listener))
        {
            //all occurrences are removed
        }
    }

    @Override
    public int setDbPath(String alias, String type, String filePath)
    {
        return library.dpinit_setDbPath(UTF8Converter.toUTF8(alias), UTF8Converter.toUTF8(type), UTF8Converter.toUTF8(filePath));
    }

    @Override
    public int setHostinformation(String key, String value)
    {
        return library.dpinit_setHostinformation(UTF8Converter.toUTF8(key), UTF8Converter.toUTF8(value));
    }

    @Override
    public int setSupportedHostactionObject(String objectName)
    {
        return library.dpinit_setSupportedHostactionObjects(UTF8Converter.toUTF8(objectName));
    }

    @Override
    public int setSupportedHostactionObjectState(String objectName, String stateName)
    {
        return library.dpinit_setSupportedHostactionObjectState(UTF8Converter.toUTF8(objectName), UTF8Converter.toUTF8(stateName));
    }

    @Override
    public int setSupportedHostactionProperty(String objectName, String property)
    {
        return library.dpinit_setSupportedHostactionProperty(UTF8Converter.toUTF8(objectName), UTF8Converter.toUTF8(property));
    }

    @Override
    public int setObjectstateFlags(String objectName, int flags)
    {
        return library.dpinit_setObjectstateFlags(UTF8Converter.toUTF8(objectName), flags);
    }

    @Override
    public int setObjectstatePropertyFlags(String objectName, String property, int flags)
    {
        return library.dpinit_setObjectstatePropertyFlags(UTF8Converter.toUTF8(objectName), UTF8Converter.toUTF8(property), flags);
    }

    @Override
    public void enterMsgLoop()
    {
        library.dpinit_enterMsgLoop();
    }

    @Override
    public int done()
    {
        try
        {
            // The all-at-once flag is always OR-ed into the collected flags, so no call to
            // setFlags can leave it out. Flags and host API must both reach the native side before
            // dpinit_done.
            library.dpinit_setFlags(initflags.getFlags() | DpInitFlags.FLAG_CUSTOM_ALL_AT_ONCE);
            // The host API is registered before the listeners run and before dpinit_done, so
            // hostaction callbacks are in place when the native init completes.
            library.dpinit_setHostAPI(hostApi);

            // Listeners run on the calling thread before initIsDone is set, so a listener that
            // calls isInitDone() still sees false. Null entries accepted by addInitDoneListener
            // are skipped.
            for (IInitDoneListener l : initDoneListeners)
            {
                if (l != null) //keep it safe
                {
                    l.initDone();
                }
            }

            // This is set before the native done returns, so isInitDone() reports true even when
            // dpinit_done returns an error code.
            initIsDone = true;

            return library.dpinit_done();

        }
        catch (Exception e)
        {
            // An exception from the flags, the host API or a listener ends up here. The native
            // done is then never called, initIsDone stays false, and DP_ERROR is returned.
            Logger.getLogger(JnaInitApi.class.getName()).severe(String.format("JDPCONNECT: error on receiving hostaction %s", Util.stackTraceToString(e)));
        }

        return DpReturnCode.DP_ERROR;
    }

    @Override
    public int hostShutdown()
    {
        // The order matters. The connector is disposed first, then the native shutdown runs while
        // the library is still loaded, and only then is the library released. Clearing initIsDone
        // makes a later isInitDone() report false.
        connector.dispose();
        initIsDone = false;
        int r = library.dpinit_hostShutdown();
        connector.disposeLibrary();
        return r;
    }

    @Override
    public boolean isInitDone()
    {
        return initIsDone;
    }

    @Override
    public int getHostId()
    {
        return library.dpinit_getHostId();
    }

    @Override
    public int setFlags(int flags) {
        // Bits accumulate and are never cleared here. Nothing reaches the native library until
        // done(), so this always returns 0.
        initflags.setFlag(flags, true);
        return 0;
    }

    @Override
    public int setFlags(DpInitFlags flags) {
        return setFlags(flags.getFlags());
    }

}
