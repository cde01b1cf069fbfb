/*
 * Queues incoming host actions and delivers them on one background thread, first to listeners
 * registered for every action, then to listeners registered under the action's lowercased object
 * name. init starts that thread once and registers a WrapperRevisionHandler for "Host" actions,
 * hostActionReceived enqueues and wakes the thread, and dispose stops the loop. After each
 * listener returns, serial processing is released if the action's "assist::serialprocessing"
 * annotation is "true" and the listener's hostActionReceived carries @SerialProcessing. The custom
 * function methods pass calls on to the state or custom function API and log any exception.
 */
package com.minetro.docportal.jdpconnect;

import com.cgm.cgmassist.common.MultiHashMap;
import com.cgm.cgmassist.common.SerialProcessing;
import com.cgm.cgmassist.common.Util;
import com.sun.jna.ptr.IntByReference;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

abstract public class AbstractConnector implements IConnector, IHostActionListener, Runnable {

    final private static Logger logger = Logger
            .getLogger(AbstractConnector.class.getName());

    /**
     * Standardlistener für unbedingt alle Events
     */
    protected List<IHostActionListener> listenerAllObjects = new CopyOnWriteArrayList<IHostActionListener>();
    /**
     * Spezielle Eventlistener registriert aufgrund des Hostaction Events
     */
    protected Map<String, List<IHostActionListener>> listenerHostaction = new ConcurrentHashMap<String, List<IHostActionListener>>();

    protected List listenerPluginAllCallBacks = new LinkedList();
    protected Map listenerPluginCallBacks = new TreeMap();

    /**
     * FIFO of pending actions, guarded by this object's monitor; hostActionReceived appends and
     * run removes the head.
     */
    protected final List<ObjectstateObject> hostactions = new LinkedList<ObjectstateObject>();
    private Thread myThread = new Thread(this);
    /**
     * Set by init and cleared by dispose; run keeps looping while it is true.
     */
    private boolean running;
    private PluginUtilities pluginUtilities = new PluginUtilities(this);

    /**
     * Guarded by running, so repeated calls while active do nothing. The revision handler is added
     * before the thread starts, so it already sees the first action.
     */
    protected void init() {
        if (!running) {
            running = true;

            WrapperRevisionHandler rHandler = new WrapperRevisionHandler(getStateApi());
            addHostActionListener(rHandler, "Host");
            myThread.start();
        }
    }

    @Override
    public void run() {
        logger.info("JDPCONNECT: Hostaction started");
        do {
            ObjectstateObject o = null;
            // Only the dequeue holds the lock; listeners run outside it, so hostActionReceived can
            // keep enqueueing while a listener works.
            synchronized (this) {
                if (!hostactions.isEmpty()) {
                    try {
                        o = hostactions.get(0);
                        hostactions.remove(o);
                    } catch (Exception ex) {
                        o = null;
                    }
                }
            }
            if (o != null) {
                Iterator<IHostActionListener> it = listenerAllObjects.iterator();
                handleListeners(it, o);
                // Keys are stored lowercased, so an object named "Host" reaches listeners
                // registered as "HOST" or "host".
                List<IHostActionListener> list = listenerHostaction.get(o.getObjectName().toLowerCase());
                if(list!=null) {
                    Iterator<IHostActionListener> itList = list.iterator();
                    handleListeners(itList, o);
                }
            } else {
                synchronized (this) {
                    // The queue is checked again under the lock because an action may have been
                    // added and notified since the first check; waiting then would miss that
                    // notify. The running check lets a dispose that came earlier end the loop
                    // without a wait.
                    if (running && hostactions.isEmpty()) {
                        try {
                            this.wait();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } while (running);
        logger.info("JDPCONNECT: finished");


    }

    /**
     * Clearing running and then notifying wakes a waiting thread so it can leave the loop. Actions
     * still queued at that point are not delivered.
     */
    public void dispose() {
        logger.info("JDPCONNECT: dispose called...");
        running = false;
        synchronized (this) {
            notify();

        }
    }

    /**
     * disposeLibrary
     * Is implemented by the specific Connector
     */
    public abstract void disposeLibrary();

    @Override
    public void hostActionReceived(ObjectstateObject o) {
        // Returns at once; the listeners run later on the connector thread.
        synchronized (this) {
            hostactions.add(o);
            this.notify();
        }
    }

    @Override
    public synchronized void addHostActionListener(IHostActionListener listener) {
        // contains compares with equals, so adding the same listener twice keeps a single entry.
        if (!listenerAllObjects.contains(listener)) {
            listenerAllObjects.add(listener);
        }
    }

    @Override
    public synchronized void addHostActionListener(IHostActionListener listener, String hostAction) {
        // The first listener for a key creates a CopyOnWriteArrayList, so run can iterate it while
        // other listeners register.
        String o = hostAction.toLowerCase();
        if(listenerHostaction.containsKey(o)) {
            List<IHostActionListener> l = listenerHostaction.get(o);
            if(!l.contains(listener)) {
                l.add(listener);
            }
        }
        else {
            List<IHostActionListener> l = new CopyOnWriteArrayList<IHostActionListener>();
            l.add(listener);
            listenerHostaction.put(o, l);
        }

    }

    @Override
    public int createCustomFunctionCall(IPluginCallbackCustomFunctionListener listener, String plugin, String function, Map<String, Object> param, StringBuffer callId) {
        // If the API throws, the exception is logged and 0 is returned.
        int ret = 0;
        try {
            ret = getCustomfunctionApi().callCustomfunction(listener, plugin, function, param, callId);
        } catch (Exception ex) {
            logger.severe(String.format("JDPCONNECT: %s", Util.stackTraceToString(ex)));
        }
        return ret;
    }

    @Override
    public int createCustomFunctionCallSynchron(String plugin, String function, Map<String, Object> paramIn, MultiHashMap<String, Object> paramOut) {
        try {
            // Any exception is logged and turned into -1.
            return getStateApi().callPluginCustomFunctionSynchron(plugin, function, paramIn, paramOut);
        } catch (Exception ex) {
            logger.severe(String.format("JDPCONNECT: %s", Util.stackTraceToString(ex)));
            return -1;
        }
    }

    public int createPluginFunctionAsyncFunction(IPluginCallbackFunctionListener listener, String plugin, String function, String input0, String input1, String input2, String input3, String input4, String input5, String input6, IntByReference callId) {
        return getStateApi().callPluginFunctionAsyncReturn(plugin, function, input0, input1, input2, input3, input4, input5, input6, listener, callId);

    }

    @Override
    public IPluginUtitilities getPluginUtilities() {
        return this.pluginUtilities;
    }

    /**
     * The annotation is read again for each listener, and releaseSerialProcessing is called once
     * for each listener that qualifies, right after that listener returns.
     */
    private void handleListeners(
        Iterator<IHostActionListener> it,
        ObjectstateObject o) {
        while (it.hasNext()) {
            IHostActionListener l = it.next();
            String serial = o.getObjectAnnotationValue("assist::serialprocessing");
            l.hostActionReceived(o);
            if(("true".equalsIgnoreCase(serial))&& hasListenerSerialProcessing(l)){
                getStateApi().releaseSerialProcessing();
            }
        }
    }

    /**
     * getMethod resolves the public hostActionReceived(ObjectstateObject) on the listener's
     * runtime class, so the annotation has to sit on the method that class resolves to. Every
     * IHostActionListener has this method, so the catch branch only logs and returns false.
     */
    private boolean hasListenerSerialProcessing(IHostActionListener listener) {
        try {
            Class c = listener.getClass();
            Method m = c.getMethod("hostActionReceived", ObjectstateObject.class);
            return m.isAnnotationPresent(SerialProcessing.class);
        } catch (NoSuchMethodException e) {
            AbstractConnector.logger.severe(String.format("JDPCONNECT: how can this happen: %s", Util.stackTraceToString(e)));
            return false;
        }
    }


}
