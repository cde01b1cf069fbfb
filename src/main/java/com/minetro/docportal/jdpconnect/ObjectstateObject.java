package com.minetro.docportal.jdpconnect;

import com.cgm.cgmassist.common.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** DocPortal objects, such as cases or invoices, are described within the Connector-interface.
 * One object has a mandatory and unique ID and will always be assigned to an object class,
 * such as case or invoice.
 * Each object can contain an optional set of properties, i.e. data fields. These properties
 * are also assigned to a class and the properties are described by a name and value pair.
 * These properties define the actual data of the object.
 * <p>Example of properties of the class "case": Name and gender of the patient or the
 * date of issue.
 * <p>A specific case is characterized by unique property values such as the name of the
 * patient and the date of issue. */
public final class ObjectstateObject
{
    /** Unique object id allowing differentiation among multiple instances of one specific object class.
     */
    private String objectId = "";

    /** Its a string equal to the name of its object class (e.g. "case").
     */
    private String objectName = "";

    /** Should a state change, the state value is modified
     */
    private String objectState = "";

    /** Unique name of the parent object (optional).
     */
    private String parentObjectName = "";

    /** Unique object ID of the parent object (optional).
     */
    private String parentObjectId = "";

    /** Map containing individual properties with a String key and a list of values.
     */
    private Map<String, List<String>> mapProperties = new HashMap<String, List<String>>();

    /** Map containing individual annotations with a String key and a list of values.
     */
    private Map<String, List<String>> mapAnnotations = new HashMap<String, List<String>>();

    /** The action id received from a hostaction.
     */
    private int actionId = 0;

    /** This flags indicates where the state object was received. False = sent. True = hostaction*/
    private boolean hostAction = false;

    /** Constructor.
     * @param id  Its a unique object id allowing differentiation among multiple instances of one specific object class.
     * @param name  Its a string equal to the name of its object class (e.g. "case").
     * @param state  Should a state change, the state value is modified.
     * @param parentObjectName  Unique name of the parent object (optional).
     * @param parentObjectId  Unique object ID of the parent object (optional)
     */
    public ObjectstateObject(String id, String name, String state, String parentObjectName, String parentObjectId)
    {
        // Every constructor chains here, so the "" field defaults are always overwritten.
        // Arguments are stored as passed, including null.
        this.objectId = id; //Its a unique object id allowing differentiation among multiple instances of one specific object class.
        this.objectName = name; //Its a string equal to the name of its object class (e.g. "case").
        this.objectState = state; //Should a state change, the state value is modified.
        this.parentObjectName = parentObjectName; //Unique name of the parent object (optional).
        this.parentObjectId = parentObjectId; //Unique object ID of the parent object (optional).
    }

    /**
     * Same as the constructor above but allows additionally to specify the action id.
     * @param id Its a unique object id allowing differentiation among multiple instances of one specific object class.
     * @param name Its a string equal to the name of its object class (e.g. "case").
     * @param state Should a state change, the state value is modified.
     * @param parentObjectName Unique name of the parent object (optional).
     * @param parentObjectId Unique object ID of the parent object (optional)
     * @param actionId The action id received from a hostaction.
     */
    public ObjectstateObject(String id, String name, String state, String parentObjectName, String parentObjectId, int actionId)
    {
        // Without this overload the action id stays 0.
        this(id, name, state, parentObjectName, parentObjectId);
        this.actionId = actionId;
    }

    /** Constructor.
     * @param id  Its a unique object id allowing differentiation among multiple instances of one specific object class.
     * @param name  Its a string equal to the name of its object class (e.g. "case").
     * @param state  Should a state change, the state value is modified. */
    public ObjectstateObject(String id, String name, String state)
    {
        // Empty parent strings are what sendObjectState treats as having no parent.
        this(id, name, state, "", "");
    }

    /**
     * Creates a new objectstate object with the action id of a hostaction.
     * @param id  Its a unique object id allowing differentiation among multiple instances of one specific object class.
     * @param name  Its a string equal to the name of its object class (e.g. "case").
     * @param state  Should a state change, the state value is modified.
     * @param actionId The action id received from a hostaction.
     */
    public ObjectstateObject(String id, String name, String state, int actionId)
    {
        this(id, name, state, "", "");
        this.actionId = actionId;
    }

    /**
     * Sets the hostaction flag. True if the objectstate is from a hostaction.
     * @param isHostAction Boolean flag
     */
    protected void setHostAction(boolean isHostAction)
    {
        hostAction = isHostAction;
    }

    /**
     * Returns true if the objectstate is from a hostaction.
     * @return boolean indicating the objectstate comes from hostaction listener.
     */
    public boolean isHostAction()
    {
        return hostAction;
    }



    /** Returns the object id.
     * @return  Object id.
     */
    public String getObjectId()
    {
        return objectId;
    }

    /** Returns state of the object.
     * @return  Object state.
     */
    public String getObjectState()
    {
        return objectState;
    }

    /** Returns name of the object class (e.g. "case").
     * @return Object name.
     */
    public String getObjectName()
    {
        return objectName;
    }

    /** Returns the names of all set properties of the object. This name can be used
     * in getObjectPropertyValue to get the value of the specific property.
     * @return List of all property names.
     * @see ObjectstateObject#getObjectPropertyValue(java.lang.String) */
    public Set getObjectPropertyNames()
    {
        // This is the live key set of the map. Names are in lowercase, in HashMap order rather
        // than insertion order.
        return mapProperties.keySet();

    }

    /** Returns the first value of an annotation as a string.
     * @param annotationName  Names of the annotation (see getObjectAnnotationNames)
     * @return Value of the annotation. Returns NULL if there is no such annotation.
     * @see ObjectstateObject#getObjectAnnotationNames() */
    public String getObjectAnnotationValue(String annotationName)
    {
        // Names are lowercased with Locale.ENGLISH, as in addAnnotation, so lookups ignore case:
        // "OriginId" and "originid" reach the same entry. A null name throws NullPointerException.
        List<String> l = mapAnnotations.get(annotationName.toLowerCase(Locale.ENGLISH));

        if (l != null)
        {
            if (l.size() > 0)
            {
                return l.get(0);
            }
        }

        return null;
    }

    public List getObjectAnnotationValues(String annotationName)
    {
        // Returns null for an unknown name. Otherwise it returns the stored list itself, not a
        // copy.
        return mapAnnotations.get(annotationName.toLowerCase(Locale.ENGLISH));
    }

    public void addAnnotation(String name, String value)
    {
        // Duplicates are kept. Adding ("Tag","x") twice yields the list [x, x] under "tag", in
        // insertion order.
        if (mapAnnotations.containsKey(name.toLowerCase(Locale.ENGLISH)))
        {
            mapAnnotations.get(name.toLowerCase(Locale.ENGLISH)).add(value);
        }
        else
        {
            List<String> l = new LinkedList<String>();
            l.add(value);
            mapAnnotations.put(name.toLowerCase(Locale.ENGLISH), l);
        }
    }

    public Set getObjectAnnotationNames()
    {
        return mapAnnotations.keySet();
    }

    /** Returns the value of the first value of a property as a string.
     * @param propertyName  Names of the property (see getObjectPropertyNames)
     * @return Value of the property. Returns NULL if there is no such property.
     * @see ObjectstateObject#getObjectPropertyNames() */
    public String getObjectPropertyValue(String propertyName)
    {
        List<String> l = mapProperties.get(propertyName.toLowerCase(Locale.ENGLISH));

        if (l != null)
        {
            if (l.size() > 0)
            {
                return l.get(0);
            }
        }

        return null;
    }

    public List getObjectPropertyValues(String propertyName)
    {
        // Returns null for an unknown name. sendObjectState only asks for names taken from
        // getObjectPropertyNames, so it never gets null.
        return mapProperties.get(propertyName.toLowerCase(Locale.ENGLISH));
    }

    public void addProperty(String name, String value)
    {
        // Property names are lowercased like annotation names, and repeated values are appended
        // rather than replaced.
        if (mapProperties.containsKey(name.toLowerCase(Locale.ENGLISH)))
        {
            mapProperties.get(name.toLowerCase(Locale.ENGLISH)).add(value);
        }
        else
        {
            List<String> l = new LinkedList<String>();
            l.add(value);
            mapProperties.put(name.toLowerCase(Locale.ENGLISH), l);
        }
    }

    /** Sets up a parent object that belongs to the current object (optional).
     * @param parentObjectName  Name of the parent class object (e.g. "case").
     * @param parentObjectId  Unique object ID of the parent object. */
    public void setParentObject(String parentObjectName, String parentObjectId)
    {
        // Nothing is checked here. Setting both values to empty strings removes the parent as far
        // as sendObjectState is concerned.
        this.parentObjectName = parentObjectName;
        this.parentObjectId = parentObjectId;
    }

    /** Returns name of the parent object class (e.g. "case").
     * @return  Name of the objectclass.
     * @see 	ObjectstateObject#setParentObject */
    public String getParentObjectName()
    {
        return parentObjectName;
    }

    /** Returns unique ID of the parent object.
     * @return  Unique object ID.
     * @see ObjectstateObject#setParentObject */
    public String getParentObjectId()
    {
        return parentObjectId;
    }

    /** Changes the state of the current object.
     * @param state  New object's state. */
    public void setObjectState(String state)
    {
        objectState = state;
    }

    /**
     * Sets the action id.
     * @param id The action id received from a hostaction.
     */
    public void setActionId(int id)
    {
        actionId = id;
    }

    /**
     * Returns the action id if provided.
     * @return The action id
     */
    public int getActionId()
    {
        return actionId;
    }

    @Override
    public String toString()
    {
        String s = "Object '";
        s += objectName;
        s += "', State '";
        s += objectState;
        s += "', Id '";
        s += objectId;
        s += "'";

        // The action id is printed only for objects marked as hostactions, not whenever it is
        // nonzero. Example header: Object 'case', State 'open', Id '42' , ActionId: 7
        if (hostAction)
        {
            s += " , ActionId: ";
            s += actionId;
        }

        s += "\n";

        // The parent line is printed when either the parent name or the parent id is non-empty.
        if (!Util.toString(parentObjectName).isEmpty() || !Util.toString(parentObjectId).isEmpty())
        {
            s += "Parent: Object '";
            s += parentObjectName;
            s += "', Id '";
            s += parentObjectId;
            s += "'\n";
        }

        // One "key - value" line is printed per value, with keys in HashMap order and in
        // lowercase.
        if (!mapProperties.isEmpty())
        {
            s += "Properties:\n";

            Set keys = mapProperties.keySet();
            Iterator it = keys.iterator();

            while (it.hasNext())
            {
                String key = it.next().toString();
                List<String> l = mapProperties.get(key);

                Iterator itValues = l.iterator();
                while (itValues.hasNext())
                {
                    String value = itValues.next().toString();

                    s += key;
                    s += " - ";
                    s += value;
                    s += "\n";
                }
            }
        }

        if (!mapAnnotations.isEmpty())
        {
            s += "Annotations:\n";

            Set keys = mapAnnotations.keySet();
            Iterator it = keys.iterator();

            while (it.hasNext())
            {
                String key = it.next().toString();
                List<String> l = mapAnnotations.get(key);

                Iterator itValues = l.iterator();
                while (itValues.hasNext())
                {
                    String value = itValues.next().toString();

                    s += key;
                    s += " - ";
                    s += value;
                    s += "\n";
                }
            }
        }

        return s;
    }
}
