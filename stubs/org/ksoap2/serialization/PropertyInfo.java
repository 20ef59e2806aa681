/*
 * Stand-in for org.ksoap2.serialization.PropertyInfo of the ksoap2-android library (not served by
 * any registry): one named child of a SoapObject (element name and its value: SoapObject,
 * SoapPrimitive, String, Integer or Vector).
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    private final String namespace;
    private final String name;
    private final Object value;

    public PropertyInfo(String namespace, String name, Object value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + " : " + value;
    }
}
