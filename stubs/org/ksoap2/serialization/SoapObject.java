/*
 * Stand-in for org.ksoap2.serialization.SoapObject of the ksoap2-android library (not served by
 * any registry): an element with named children, built by the requests and filled from replies.
 * toString() gives name{child=value; ...}, with untyped reply elements named "anyType".
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject() {
        this("", "");
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        return addProperty(null, name, value);
    }

    public SoapObject addProperty(String namespace, String name, Object value) {
        properties.add(new PropertyInfo(namespace, name, value));
        return this;
    }

    /** Adds a child element named and namespaced as the given object. */
    public SoapObject addSoapObject(SoapObject soapObject) {
        properties.add(new PropertyInfo(soapObject.namespace, soapObject.name, soapObject));
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    public PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (PropertyInfo property : properties) {
            text.append(property.getName()).append('=').append(property.getValue()).append("; ");
        }
        return text.append('}').toString();
    }
}
