/*
 * Fetches one object's data from the server through a synchronous "getobjectdata" custom function
 * and rebuilds it as an ObjectstateObject. Prefixed result keys become properties and annotations.
 * A result missing its basic fields yields null.
 */
package com.minetro.docportal.jdpconnect;

import com.cgm.cgmassist.common.MultiHashMap;

import java.util.Iterator;
import java.util.logging.Logger;

public class ServerPlugin extends Plugin implements IServerPlugin
{
    public ServerPlugin(IConnector connector)
    {
        super(connector);
    }

    @Override
    public ObjectstateObject getParent(ObjectstateObject object)
    {
        // The parent is looked up by the child's parent name and id. The child's "originid"
        // annotation is passed as the host id and may be null when that annotation is absent.
        return getObject(object.getParentObjectName(), object.getParentObjectId(), object.getObjectAnnotationValue("originid"));
    }

    @Override
    public ObjectstateObject getObject(String name, String id, String hostid)
    {
        MultiHashMap<String, Object> inpData = new MultiHashMap<String, Object>();
        MultiHashMap<String, Object> outData = new MultiHashMap<String, Object>();

        inpData.put("name", name);
        inpData.put("id", id);
        inpData.put("hostid", hostid);
        // The option "all" is sent with every request, so the reply can carry the object's
        // properties and annotations along with its basic fields.
        inpData.put("option", "all");


        connector.createCustomFunctionCallSynchron("dpserverplugin", "getobjectdata", inpData, outData);

        Iterator keys = outData.keySet().iterator();

        try
        {
            // Only the first value of state, name and id is used. If any of these lists is missing
            // or empty, the access throws and the catch below turns that into a logged null
            // result.
            String ostate = outData.getValues("state").toArray()[0].toString();
            String oname = outData.getValues("name").toArray()[0].toString();
            String oid = outData.getValues("id").toArray()[0].toString();

            ObjectstateObject object = new ObjectstateObject(oid, oname, ostate);

            Object parentid = outData.get("parentid");
            Object parentname = outData.get("parentname");

            // A parent is set only when the reply holds both parentid and parentname.
            if (parentid != null && parentname != null)
            {
                object.setParentObject(parentname.toString(), parentid.toString());
            }

            while (keys.hasNext())
            {
                String key = keys.next().toString();

                for (Object val : outData.getValues(key))
                {
                    String value = val.toString();

                    // The two-character prefix is cut off the key. For example, key "p:gender"
                    // with value "f" becomes property "gender" = "f", and "a:originid" becomes an
                    // annotation. Keys without either prefix, such as "state", are skipped here.
                    if (key.startsWith("p:"))
                    {
                        object.addProperty(key.substring(2), value);
                    }
                    else if (key.startsWith("a:"))
                    {
                        object.addAnnotation(key.substring(2), value);
                    }
                }
            }

            return object;
        }
        catch (Exception ex)
        {
            // A reply that cannot be turned into an object is logged at info level, and the caller
            // receives null.
            Logger.getLogger(ServerPlugin.class.getName()).info(String.format("JDPCONNECT: no object %s %s: %s", name, id, ex));
        }

        return null;
    }
}
