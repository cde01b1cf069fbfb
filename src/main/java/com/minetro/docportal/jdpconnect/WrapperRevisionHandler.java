/*
 * Answers a host action whose state is "new", in any letter case, by sending a "ConnectorWrapper"
 * object with id "1" and state "Open". That object carries the build time and revision from
 * BuildInformation as properties. Send failures are logged, not thrown, and other states are
 * ignored.
 */
package com.minetro.docportal.jdpconnect;

import com.cgm.cgmassist.common.Util;

import java.util.logging.Logger;

public class WrapperRevisionHandler implements IHostActionListener
{
    private IStateApi stateApi = null;

    WrapperRevisionHandler(IStateApi stateApi)
    {
        this.stateApi = stateApi;
    }

    @Override
    public void hostActionReceived(ObjectstateObject o)
    {
        if (o.getObjectState().equalsIgnoreCase("new"))
        {
            ObjectstateObject r = new ObjectstateObject("1", "ConnectorWrapper", "Open");
            r.addProperty("BuildDateTime", BuildInformation.buildTime);
            r.addProperty("Revision", BuildInformation.buildRevision);

            try
            {
                // This reply does not set an action id, so it is sent with the default 0.
                stateApi.sendObjectState(r);
            }
            catch (ConnectorException e)
            {
                Logger.getLogger(WrapperRevisionHandler.class.getName()).severe(String.format("JDPCONNECT: Can't send ConnectorWrapper %s", Util.stackTraceToString(e)));
            }
        }
    }
}
