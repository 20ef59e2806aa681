/*
 * Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope of the ksoap2-android library
 * (not served by any registry). Writes the SoapObject set with setOutputSoapObject as the Body,
 * every value as its toString() text; reads the reply's first Body element into a SoapObject of
 * that element's name. Inside it, an element with children becomes a SoapObject (named after its
 * xsi:type, or "anyType" when untyped), an empty untyped element an empty SoapObject, text a
 * SoapPrimitive, xsd:int / xsd:long / xsd:boolean / xsd:string the Java value, and a SOAP-ENC
 * array a Vector of its items.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** The body element carries its namespace as the default one (xmlns="..."), not a prefix. */
    public boolean dotNet;
    /** No xsi:type is written on the values. */
    public boolean implicitTypes;
    private boolean addAdornments = true;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** Whether the body element is marked as the serialization root (id and c:root). */
    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    @Override
    protected void writeBody(StringBuilder out) {
        SoapObject body = (SoapObject) bodyOut;
        String namespace = body.getNamespace() == null ? "" : body.getNamespace();
        String tag = body.getName();
        out.append('<');
        if (dotNet || namespace.isEmpty()) {
            out.append(tag).append(" xmlns=\"").append(escape(namespace)).append('"');
        } else {
            tag = "n0:" + tag;
            out.append(tag).append(" xmlns:n0=\"").append(escape(namespace)).append('"');
        }
        if (addAdornments) {
            out.append(" id=\"o0\" c:root=\"1\"");
        }
        out.append('>');
        writeChildren(out, body, dotNet ? namespace : "");
        out.append("</").append(tag).append('>');
    }

    /** defaultNamespace is the xmlns in force, so a child states its namespace only when it differs. */
    private void writeChildren(StringBuilder out, SoapObject parent, String defaultNamespace) {
        for (int i = 0; i < parent.getPropertyCount(); i++) {
            PropertyInfo property = parent.getPropertyInfo(i);
            Object value = property.getValue();
            String namespace = defaultNamespace;
            out.append('<').append(property.getName());
            if (property.getNamespace() != null && !property.getNamespace().equals(defaultNamespace)) {
                namespace = property.getNamespace();
                out.append(" xmlns=\"").append(escape(namespace)).append('"');
            }
            if (value == null) {
                out.append(" i:nil=\"true\" />");
                continue;
            }
            if (!implicitTypes && xsdType(value) != null) {
                out.append(" i:type=\"d:").append(xsdType(value)).append('"');
            }
            out.append('>');
            if (value instanceof SoapObject) {
                writeChildren(out, (SoapObject) value, namespace);
            } else {
                out.append(escape(value.toString()));
            }
            out.append("</").append(property.getName()).append('>');
        }
    }

    private static String xsdType(Object value) {
        if (value instanceof String) return "string";
        if (value instanceof Integer) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Float) return "float";
        if (value instanceof Double) return "double";
        return null;
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    protected Object readBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        return read(parser, true);
    }

    private Object read(XmlPullParser parser, boolean root) throws IOException, XmlPullParserException {
        String elementNamespace = parser.getNamespace();
        String elementName = parser.getName();
        String type = parser.getAttributeValue(XSI, "type");
        String typeNamespace = null;
        String typeName = null;
        if (type != null) {
            int colon = type.indexOf(':');
            typeName = type.substring(colon + 1);
            typeNamespace = parser.getNamespace(colon < 0 ? "" : type.substring(0, colon));
        }
        Vector<Object> items = parser.getAttributeValue(ENC, "arrayType") != null
                || (ENC.equals(typeNamespace) && "Array".equals(typeName)) ? new Vector<>() : null;

        SoapObject object = root ? new SoapObject(elementNamespace, elementName) : null;
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                String childNamespace = parser.getNamespace();
                String childName = parser.getName();
                Object value = read(parser, false);
                if (items != null) {
                    items.add(value);
                } else {
                    if (object == null) {
                        object = typeName == null ? new SoapObject(XSD, "anyType") : new SoapObject(typeNamespace, typeName);
                    }
                    object.addProperty(childNamespace, childName, value);
                }
            }
        }

        if (items != null) return items;
        if (object != null) return object;
        if (typeName == null) {
            return text.length() == 0 ? new SoapObject(XSD, "anyType") : new SoapPrimitive(XSD, "string", text.toString());
        }
        if (XSD.equals(typeNamespace)) {
            switch (typeName) {
                case "int": case "short": case "byte": return Integer.valueOf(text.toString().trim());
                case "long": return Long.valueOf(text.toString().trim());
                case "boolean": return Boolean.valueOf(text.toString().trim());
                case "string": return text.toString();
                default: return new SoapPrimitive(typeNamespace, typeName, text.toString());
            }
        }
        // A typed element without text is an empty complex value; with text, a simple one (enum...).
        return text.toString().trim().isEmpty() ? new SoapObject(typeNamespace, typeName) : new SoapPrimitive(typeNamespace, typeName, text.toString());
    }
}
