/*
 * Loads two native libraries through JNA and builds the Java API objects that wrap them. The
 * utility library is optional: if it loads, it supplies four registry paths, and if it fails, only
 * a log entry is written. The connector library is required: every API object is built around its
 * single ConnectorLibrary proxy, and the custom-function and state APIs are linked in both
 * directions after construction. disposeLibrary releases both libraries and sets every API field
 * to null, so the getters return null afterwards.
 */
package com.minetro.docportal.jdpconnect;

import com.cgm.cgmassist.common.Util;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * JNA-basierte Anbindung an die nativen Bibliotheken von jdpconnect.
 */
public final class JnaConnector extends AbstractConnector {

    /**
     * These API wrappers stay null until initConnector has loaded the connector library, and
     * disposeLibrary sets them back to null.
     */
    private JnaInitApi initApi = null;
    private JnaHostApi hostApi = null;
    private JnaStateApi stateApi = null;
    private JnaBuildApi buildApi = null;
    private JnaCustomfunctionApi customfunctionApi = null;
    private JnaHelperApi helperApi = null;

    /**
     * These are package-private so that other classes in the package can reach the JNA proxies.
     * connectorInstance is null before loading and after disposeLibrary.
     */
    ConnectorLibrary connectorInstance = null;
    UtilityLibrary utilityInstance = null;

    /**
     * These are filled only from the utility library. They stay null if that library cannot be
     * loaded, because the failure is only logged.
     */
    private String registryBinaryPath;
    private String registryGlobalfixPath;
    private String registryGlobalvarPath;
    private String registryLocalPath;

    /**
     * These are the base names given to NativeLibrary.addSearchPath and Native.loadLibrary. JNA
     * maps each name to the platform file name, for example a .dll on Windows.
     */
    private String connectorName = "wkflwapi";
    private String connectorUtilName = "connectorutility";

    /**
     * Methodendefinitionen der Connector-Bibliothek
     */
    public interface ConnectorLibrary extends Library {

        /**
         * Rückgabe Zeitstempel des Builds
         * @return Zeitstempel des Builds
         */
        public Pointer dphelper_getConnectorBuildTime();

        /**
         * Rückgabe #defines build Revision
         * @return Korrespondierender int String build Revision
         */
        public Pointer dphelper_getConnectorBuildRevision();

        /**
         * Every string argument in this interface is a byte array. The wrapper classes build it
         * with UTF8Converter.toUTF8 and read Pointer results back with UTF8Converter.fromUTF8.
         */
        public void dphelper_logMessage(byte[] sWhere, byte[] sFunctionName, int nLoglevel, byte[] sMessage);

        /**
         * The caller must keep a reference to the callback object for as long as native code may
         * invoke it, because JNA frees the native stub once the Java object is garbage collected.
         * nGuid is an output parameter.
         */
        int dpstate_callPluginFunctionAsyncReturn(byte[] szPluginName, byte[] szFunctionName, byte[] value1, byte[] value2, byte[] value3, byte[] value4,
                                               byte[] value5, byte[] value6, byte[] value7, PluginfunctionCallbackfunction callback, IntByReference nGuid);


        // 1 ID
        int dpinit_start(byte[] szConnectorPath, byte[] szDLLPath);

        // 2 IDBSYS
        int dpinit_setDbPath(byte[] szDBName, byte[] szFilename, byte[] szType);

        int dpinit_setDbPath_old(byte[] szDBName, byte[] ignored, byte[] szFilename, byte[] szType);

        // 3 IHI
        int dpinit_setHostinformation(byte[] szKey, byte[] szValue);

        // define Objekte
        int dpinit_setSupportedHostactionObjects(byte[] szObjectName);

        // 4 ISOBS
        int dpinit_setSupportedHostactionObjectState(byte[] szObjectName, byte[] szObjectStateName);

        // 5 ADS_HAS
        int dpinit_setSupportedHostactionProperty(byte[] szObjectName, byte[] szObjectStatePropertyName);

        // 6 ADS_OS
        int dpinit_setObjectstateFlags(byte[] szObjectName, int value);

        // 7 ADS_OSAADS
        int dpinit_setObjectstatePropertyFlags(byte[] szObjectName, byte[] szPropertyName, int value);

        // 8 IM
        void dpinit_enterMsgLoop();

        // Übergibt die Callbacks des Hostsystems an die Schnittstelle
        void dpinit_setHostAPI(StructHostApi structHostApi);

        // 9 FD
        int dpinit_done();
        // 10 actionStop
        int dpinit_hostShutdown();
        int dpinit_setFlags(int iFlags);
        int dpinit_getHostId();

        /**
         * The set and commit functions below take an int nObjectHandle, which is the type that
         * dpstate_beginObjectState returns.
         */
        int dpstate_beginObjectState(byte[] szObjectName, byte[] szObjectId, byte[] szObjectState, int nActionId);
        int dpstate_setParentObject(int nObjectHandle, byte[] szParentObjectName, byte[] szParentObjectId);
        int dpstate_setObjectProperty(int nObjectHandle, byte[] szPropertyName, byte[] szPropertyValue);
        int dpstate_setObjectAnnotation(int nObjectHandle, byte[] szAnnotation, byte[] szAnnotationValue);
        int dpstate_commitObjectState(int nObjectHandle);

        // Plugin Funktion
        int dpstate_callPluginFunction(byte[] szPluginName, byte[] szFunctionName, boolean bIsc, byte[] value1,
                                       byte[] value2, byte[] value3, byte[] value4, byte[] value5, byte[] value6, byte[] value7,
                                       PointerByReference ppOutValue1, PointerByReference ppOutValue2, PointerByReference ppOutValue3,
                                       PointerByReference ppOutValue4, PointerByReference ppOutValue5, PointerByReference ppOutValue6, PointerByReference ppOutValue7);
        void dpstate_releaseSerialProcessing();
        // 11 Customfunction
        int dpstate_callCustomfunction(byte[] pluginName, byte[] functionName,byte[] data, PluginfunctionCallbackCustomfunctionIntern internListener,
                                       PointerByReference asyncid);
        // 12 Synchronfunfunction
        public int dpstate_callCustomfunctionSynchronous(byte[] pluginName, byte[] functionName,byte[] data, PointerByReference result);
        // 13 Custom
        int dpstate_callCustomfunctionWithSessiondata(byte[] pluginName,byte[] functionName, byte[] data, byte[] customdata,
                                                      PluginfunctionCallbackCustomfunctionIntern internListener, PointerByReference asyncid);

        /**
         * Custom parameter sets are addressed by the customVar name. Binary values carry an
         * explicit length, and custom_getCurrentCustomParamValueLength reports the length for a
         * given parameter pointer.
         */
        void custom_newCustomParam(byte[] customVar);
        void custom_addCustomParamValue(byte[] customVar, byte[] key, byte[] value);
        void custom_addCustomParamBinaryValue(byte[] customVar, byte[] key, byte[] value, int length);
        void custom_addCustomParamChildParam(byte[] customVar, byte[] key, byte[] param);
        int custom_getCurrentCustomParamValueLength(Pointer param);
        void custom_deleteCustomParam(byte[] customVar);
        Pointer custom_getCustomParamValue(byte[] customVar, byte[] key);
        PointerByReference custom_getCustomParamData(Pointer param, IntByReference i);
        int custom_toFront(Pointer param);
        int custom_getNextCustomParamPair(Pointer param, PointerByReference key, PointerByReference data);
        int custom_getNextComplexCustomParamPair(Pointer param, PointerByReference key, PointerByReference data, IntByReference valueType);

        /**
         * Registers a host function under functionId. The CustomfunctionCall callback must stay
         * referenced on the Java side for as long as it is registered.
         */
        int custom_addHostCustomfunction(byte[] functionId, CustomfunctionCall customfunctionCall);
        int custom_removeHostCustomfunction(byte[] functionId);
        int custom_callCustomfunctionCallback(byte[] data, byte[] asyncId);
        int custom_resolveHostId(byte[] code);
        Pointer custom_resolvePluginName(byte[] code);

        // Build
        int dpbuild_tableBegin(byte[] szBufferName, int iDimension);
        /**
         * The native signature has exactly 25 column arguments. JnaBuildApi.tableAddRow always
         * passes 25, filling missing columns with null and dropping any beyond the 25th. For
         * example, a 3-element row sends columns 1 to 3 followed by 22 nulls.
         */
        int dpbuild_tableAddRow(byte[] szBufferName, byte[] szArrColumns1,byte[] szArrColumns2,byte[] szArrColumns3,byte[] szArrColumns4,byte[] szArrColumns5,byte[] szArrColumns6,byte[] szArrColumns7,byte[] szArrColumns8,
                                byte[] szArrColumns9, byte[] szArrColumns10, byte[] szArrColumns11,byte[] szArrColumns12,byte[] szArrColumns13,byte[] szArrColumns14,byte[] szArrColumns15,byte[] szArrColumns16,byte[] szArrColumns17,byte[] szArrColumns18,
                                byte[] szArrColumns19,byte[] szArrColumns20,byte[] szArrColumns21,byte[] szArrColumns22,byte[] szArrColumns23,byte[] szArrColumns24,byte[] szArrColumns25);

        int dpbuild_listBegin(byte[] szBufferName);
        int dpbuild_listAddItem(byte[] szBufferName, byte[] szArrData);
        /**
         * JnaBuildApi.get calls dpbuild_clear for the same buffer right after reading this result,
         * so a buffer can be read only once through that method.
         */
        Pointer dpbuild_get(byte[] szBufferName);
        int dpbuild_clear(byte[] szBufferName);

        int dpbuild_clearAll();
        int dpbuild_next(byte[] szBufferName, PointerByReference ppArrData);
        /**
         * Returns a pointer to an array of string pointers and writes the array length into
         * nDimension. JnaBuildApi.next reads entry i at byte offset i * Pointer.SIZE, for example
         * offset 16 for i = 2 on a 64-bit JVM.
         */
        Pointer dpbuild_next2(byte[] szBufferName, IntByReference nDimension);
        Pointer dpbuild_set(byte[] szBufferName);

        /**
         * JNA requires each Callback interface to declare a single method. Native code calls
         * invoke with string arguments passed as raw Pointers.
         */
        interface CustomfunctionCall extends Callback {
            public int invoke(Pointer sFunctionId, Pointer data, Pointer sCallId);
        }

        interface PluginfunctionCallbackCustomfunctionIntern extends Callback {
            int invoke(Pointer pData, Pointer pCallId, int nError);
        }

        interface PluginfunctionCallbackfunction extends Callback {
            int invoke(int nAsyncId, int nResultCode, Pointer outValue1, Pointer outValue2, Pointer outValue3, Pointer outValue4, Pointer outValue5, Pointer outValue6, Pointer outValue7);
        }

        /**
         * This is a native struct made of function pointers that is handed to dpinit_setHostAPI.
         * JnaHostApi builds the instance, and initConnector passes it to JnaInitApi through
         * getHostApiStruct.
         */
        class StructHostApi extends Structure {
            /**
             * JNA lays out the struct fields in the order given here. The list must name exactly
             * the public fields below, in the order the native struct expects, or the callbacks
             * will be attached to the wrong slots.
             */
            private static final List<String> fieldOrder =
                    Arrays.asList(new String[] {
                            "beginHostAction",
                            "setParentObject",
                            "setActionProperty",
                            "commitObjectState",
                            "setActionAnnotation"
                    });

            public BeginHostAction beginHostAction;
            public SetParentObject setParentObject;
            public SetActionProperty setActionProperty;
            public CommitObjectState commitObjectState;
            public SetActionAnnotation setActionAnnotation;

            @Override
            protected List<String> getFieldOrder() {
                return fieldOrder;
            }


            /**
             * BeginHostAction and CommitObjectState take a host action id, while the other
             * callbacks take an object handle.
             */
            public interface BeginHostAction extends Callback {
                int invoke(int nHostActionId, Pointer szObjectName, Pointer szObjectId, Pointer szObjectState, Pointer szOrigin);
            }

            public interface SetParentObject extends Callback {
                int invoke(int nObjectHandle, Pointer szParentObjectName, Pointer szParentObjectId);
            }

            public interface SetActionProperty extends Callback {
                int invoke(int nObjectHandle, Pointer szPropertyName, Pointer szPropertyValue);
            }

            public interface CommitObjectState extends Callback {
                int invoke(int nHostActionId);
            }


            public interface SetActionAnnotation extends Callback {
                int invoke(int nObjectHandle, Pointer szAnnotation, Pointer szAnnotationValue);
            }
        }
    }


    /**
     * libary-specific method definitions for ConnectorUtility.dll
     */
    public interface UtilityLibrary extends Library {
        /**
         * Lädt die ConnectorUtility-Bibliothek
         */
        public void loadConnectorUtilityDll();

        /**
         * initConnector requests the path types "binary", "globalfix", "globalvariable" and
         * "local". Each result is a native string pointer.
         */
        public Pointer getPath(byte[] szPathType);

        public void unloadConnectorUtilityDll();
    }



    /**
     * @param szConnectorPath
     * @throws ConnectorException
     */
    protected JnaConnector(String szConnectorPath) throws ConnectorException {
        // Throws ConnectorException if the connector library cannot be loaded from
        // szConnectorPath.
        this.initConnector(szConnectorPath);
    }

    /**
     * @throws ConnectorException
     */
    protected JnaConnector() throws ConnectorException {
        // Passes "." as the search path, which JNA resolves relative to the process working
        // directory.
        this.initConnector(".");
    }

    /**
     * Runs in two phases: first the optional utility library, then the required connector library
     * and the API objects that wrap it.
     */
    private void initConnector(String szConnectorPath) throws ConnectorException {
        Logger logger = Logger.getLogger(this.getClass().getName());
        try {
            // Load connector utility library
            logger.info(String.format("JDPCONNECT: loading %1$s.dll", this.connectorUtilName));
            logger.info("JDPCONNECT: try to load connectorutility from path: " + szConnectorPath);
            // The search path must be registered before loadLibrary, so that JNA also looks in
            // szConnectorPath for this library name.
            NativeLibrary.addSearchPath(this.connectorUtilName, szConnectorPath);
            this.utilityInstance = Native.loadLibrary(this.connectorUtilName, UtilityLibrary.class);

            // loadConnectorUtilityDll is called before any getPath call.
            this.utilityInstance.loadConnectorUtilityDll();
            this.registryBinaryPath = UTF8Converter.fromUTF8(this.utilityInstance.getPath(UTF8Converter.toUTF8("binary")));
            this.registryGlobalfixPath = UTF8Converter.fromUTF8(this.utilityInstance.getPath(UTF8Converter.toUTF8("globalfix")));
            this.registryGlobalvarPath = UTF8Converter.fromUTF8(this.utilityInstance.getPath(UTF8Converter.toUTF8("globalvariable")));
            this.registryLocalPath = UTF8Converter.fromUTF8(this.utilityInstance.getPath(UTF8Converter.toUTF8("local")));
        }
        catch (java.lang.UnsatisfiedLinkError exp) {
            // catch, but not handle it is ok
            logger.severe(String.format("JDPCONNECT: Cannot load ConnectorUtility.dll. " +
                "Use passed connectorPath. %s", Util.stackTraceToString(exp)));
        }

        // This phase runs even when the utility library failed. In that case the registry path
        // fields stay null while the connector can still load.
        try {
            logger.info(String.format("JDPCONNECT: loading %1$s.dll", this.connectorName));
            NativeLibrary.addSearchPath(this.connectorName, szConnectorPath);
            this.connectorInstance = Native.loadLibrary(this.connectorName, ConnectorLibrary.class);

            // The construction order follows the dependencies. helperApi comes first; initApi
            // needs the host struct from hostApi; customfunctionApi needs initApi and helperApi;
            // stateApi needs customfunctionApi.
            this.helperApi = new JnaHelperApi(this.connectorInstance);
            this.hostApi = new JnaHostApi(this);
            this.initApi = new JnaInitApi(this.connectorInstance, this.hostApi.getHostApiStruct(), this, szConnectorPath);
            this.customfunctionApi = new JnaCustomfunctionApi(this.connectorInstance, this.initApi, this.helperApi);
            this.stateApi = new JnaStateApi(this.connectorInstance, this.customfunctionApi);
            // This closes the two-way link, because customfunctionApi is created before stateApi
            // exists.
            this.customfunctionApi.setStateApi(this.stateApi);
            this.buildApi = new JnaBuildApi(this.connectorInstance);

            this.helperApi.logMessage("JnaConnector", "initConnector", IHelperApi.LOGLEVEL.NORMAL,
                "All jdpconnect modules initialized");

            // super.init() runs only after every API field has been assigned.
            super.init();
        }
        catch (java.lang.UnsatisfiedLinkError exception) {
            // Only UnsatisfiedLinkError is handled here. The utility library is unloaded if it was
            // loaded, and the error is then rethrown as a ConnectorException that includes the
            // path and the original message.
            if (this.utilityInstance != null) {
                this.utilityInstance.unloadConnectorUtilityDll();
            }
            // NOTE: exception includes message
            throw new ConnectorException("Failed to load connector library from path: " + szConnectorPath + "\n" + exception);
        }
    }

    /**
     * Native Library mit allen Definitionen wird freigegeben.
     */
    @Override
    public void disposeLibrary() {
        // After this method returns, every getter in this class returns null.
        this.connectorInstance = null;

        if (this.utilityInstance != null) {
            this.utilityInstance.unloadConnectorUtilityDll();
            this.utilityInstance = null;
            NativeLibrary.getInstance(this.connectorUtilName).dispose();
        }

        // NativeLibrary.getInstance returns JNA's cached instance for this name, so dispose
        // releases the library that loadLibrary opened.
        NativeLibrary lib = NativeLibrary.getInstance(this.connectorName);
        lib.dispose();

        this.helperApi = null;
        this.hostApi = null;
        this.initApi = null;
        this.customfunctionApi = null;
        this.stateApi = null;
        this.buildApi = null;
    }

    /**
     * Anfrage API Referenz
     */
    @Override
    public IInitApi getInitApi() {
        return this.initApi;
    }

    /**
     * Ermittelung der Status-koordinaten
     */
    @Override
    public IStateApi getStateApi() {
        return this.stateApi;
    }

    /**
     * Interface implementation
     *
     */
    @Override
    public IBuildApi getBuildApi() {
        return this.buildApi;
    }

    /**
     * Interface implementation
     */
    @Override
    public IHelperApi getHelperApi() {
        return this.helperApi;
    }

    /**
     * Interface implementation
     */
    @Override
    public ICustomfunctionApi getCustomfunctionApi() {
        return this.customfunctionApi;
    }

    /**
     * The four registry path getters return null if the utility library could not be loaded.
     */
    @Override
    public String getRegistryBinaryPath() {
        return this.registryBinaryPath;
    }

    @Override
    public String getRegistryGlobalfixPath() {
        return this.registryGlobalfixPath;
    }

    @Override
    public String getRegistryGlobalvarPath() {
        return this.registryGlobalvarPath;
    }

    @Override
    public String getRegistryLocalPath() {
        return this.registryLocalPath;
    }
}
