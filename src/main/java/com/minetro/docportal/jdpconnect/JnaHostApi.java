package com.minetro.docportal.jdpconnect;

import com.cgm.cgmassist.common.Util;
import com.sun.jna.Pointer;

import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * JnaHostApi wraps the host api callback functions of the connector library
 * and passes completed host actions to the hostaction listener.
 *
 */
public final class JnaHostApi {
	private IHostActionListener hostActionListener = null;
	private BeginHostAction beginHostAction = null;
	private SetParentObject setParentObject = null;
	private SetActionProperty setActionProperty = null;
	private SetActionAnnotation setActionAnnotation = null;
	private CommitObjectState commitObjectState = null;
	
	/**
	 * The fields and this struct keep the callback objects reachable for as long as the wrapper
	 * lives. JNA callbacks that are garbage-collected can no longer be invoked from native code.
	 */
	JnaConnector.ConnectorLibrary.StructHostApi structHostApi = null;
	
	// incoming object states with host actions
	Map<Integer, ObjectstateObject> incomingObjectstates = new TreeMap<Integer, ObjectstateObject>();
	
	/** The hostaction listener must be passed to the host api wrapper. */
	public JnaHostApi(IHostActionListener hostActionListener) {

		// assign hostaction listener
		this.hostActionListener = hostActionListener;
		
		beginHostAction = new BeginHostAction();
		setParentObject = new SetParentObject();
		setActionProperty = new SetActionProperty();
		commitObjectState = new CommitObjectState();
		setActionAnnotation = new SetActionAnnotation();
		
		structHostApi = new JnaConnector.ConnectorLibrary.StructHostApi();
		structHostApi.beginHostAction = beginHostAction;
		structHostApi.setParentObject = setParentObject;
		structHostApi.setActionProperty = setActionProperty;
		structHostApi.commitObjectState = commitObjectState;
		structHostApi.setActionAnnotation = setActionAnnotation;
	}

	// Inner class to handle hostaction callback functions
	
	/**
	 * Inner hostaction class to handle incoming hostaction callback functions. 
	 */
	public class BeginHostAction implements JnaConnector.ConnectorLibrary.StructHostApi.BeginHostAction {
		@Override
		public int invoke(int actionId, Pointer objectName, Pointer objectId,
				Pointer stateName, Pointer origin) {
			
			// A second begin for a pending actionId is rejected with -1, and the existing entry is
			// kept.
			if (incomingObjectstates.containsKey(actionId)) {
				return -1;
			}
			
			// Create a new ObjectstateObject as
			// a hostaction object, add it to the list of objectstates
			ObjectstateObject o = new ObjectstateObject(UTF8Converter.fromUTF8(objectId), UTF8Converter.fromUTF8(objectName), UTF8Converter.fromUTF8(stateName), actionId);
			o.setHostAction(true);
			incomingObjectstates.put(actionId, o);	
			return 0;
		}
	}
	
	/**
	 * SetParentObject is a the inner class of JnaHostApi and is used to handle
	 * incoming parent object assignment of host actions.
	 */
	public class SetParentObject implements JnaConnector.ConnectorLibrary.StructHostApi.SetParentObject {
		@Override
		public int invoke(int actionId, Pointer parentObjectName,
				Pointer parentObjectId) {
			// Parts for an actionId without a begin are rejected with -1.
			if (incomingObjectstates.containsKey(actionId) == false) {
				return -1;
			}
			ObjectstateObject o = incomingObjectstates.get(actionId);
			o.setParentObject(UTF8Converter.fromUTF8(parentObjectName), UTF8Converter.fromUTF8(parentObjectId));
			return 0;
		}
	}
	
	/**
	 * SetActionProperty is a inner class of JnaHostApi and is used to set actions
	 * properties for all incoming ObjectState objects.
	 */
	public class SetActionProperty implements JnaConnector.ConnectorLibrary.StructHostApi.SetActionProperty {
		@Override
		public int invoke(int actionId, Pointer name, Pointer value) {
			if (incomingObjectstates.containsKey(actionId) == false) {
				return -1;
			}
			ObjectstateObject o = incomingObjectstates.get(actionId);
			o.addProperty(UTF8Converter.fromUTF8(name), UTF8Converter.fromUTF8(value));
			
			return 0;
		}
	}
	
	/**
	 * SetActionAnnotation is a the inner class of JnaHostApi and is used to handle
	 * the incoming set actions annotations for host actions.
	 */
	public class SetActionAnnotation implements JnaConnector.ConnectorLibrary.StructHostApi.SetActionAnnotation {
		
		@Override
		public int invoke(int actionId, Pointer name, Pointer value) {
			if (!incomingObjectstates.containsKey(actionId)) {
				return -1;
			}
			ObjectstateObject o = incomingObjectstates.get(actionId); // Retrieve hostaction object
			
			o.addAnnotation(UTF8Converter.fromUTF8(name), UTF8Converter.fromUTF8(value));
			return 0;
		}
	}
	
	/**
	 * CommitObjectState is a the inner class of JnaHostApi and
	 * fires the commit callback if a complete action was sent from the host.
	 * All necessary action details are now available in the ObjectstateObject object, passed to the HostActionListener
	 */
	public class CommitObjectState implements JnaConnector.ConnectorLibrary.StructHostApi.CommitObjectState {
		
		@Override
		public int invoke(int actionId) {
			if (!incomingObjectstates.containsKey(actionId)) {
				return -1;
			}
			ObjectstateObject o = incomingObjectstates.get(actionId); // Retrieve hostaction object			
			
			// Connected HostActionLister available? Set hostaction object.
			if (hostActionListener != null) {
				// Pass object to listener
				// The listener is responsible to process the objectstate, if necessary has to switch to a new thread.
				try {
					// The listener runs on the native callback thread. Its exceptions are logged
					// and do not change the result.
					hostActionListener.hostActionReceived(o);					
				} catch (Exception e) {
					Logger.getLogger(getClass().getName()).severe(String.format("JDPCONNECT: error on receiving hostaction %s",  Util.stackTraceToString(e)));
				}
			}
			
			// The entry is removed even when the listener failed, so the actionId can be begun
			// again.
			incomingObjectstates.remove(actionId);	// Remove hostaction object from list of incoming objectstates
			return 0;
		}
	}
	
	/** getter For <code>StructHostApi</code>. */
	public JnaConnector.ConnectorLibrary.StructHostApi getHostApiStruct() {
		return structHostApi;
	}
}
