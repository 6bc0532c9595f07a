/*
 * Describes a named capability: a descriptor string, a FeatureType, flags for caching and for
 * always sending or receiving, a set of dependency names and four optional tag pairs. Identity
 * rests on the descriptor alone, so equals and hashCode ignore every other field. Java
 * serialization writes the ordinary fields by default and then writes the four pairs as
 * two-element arrays, because android.util.Pair is not Serializable. readObject must read them
 * back in the same order that writeObject wrote them.
 */
package com.dortatra.wcl;

import android.util.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class Feature implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum FeatureType {
        F_NONE,
        F_SEND_PARSE,
        F_SEND_ONLY,
        F_PARSE_ONLY;

	    /**
	     * Maps 0 to 3 onto the constants in declaration order, so 2 gives F_SEND_ONLY; any other
	     * value gives null.
	     */
	    private static FeatureType fromInt(int ordinal) {
		    switch (ordinal){
			case 0:
				return FeatureType.F_NONE;
			case 1:
				return FeatureType.F_SEND_PARSE;
			case 2:
				return FeatureType.F_SEND_ONLY;
			case 3:
				return FeatureType.F_PARSE_ONLY;
			default:
				return null;
		    }
	    }
    }

    private String m_descriptor = "";
    /**
     * The four tag pairs are transient and are handled by writeObject and readObject.
     */
    private transient Pair<String, String> m_featureTag;
    private transient Pair<String, String> m_featureTagParse;
    private transient Pair<String, String> m_featureRegisterTag;
    private transient Pair<String, TupleData> m_featureTuple;
    private FeatureType m_type;
    private Set<String> m_dependencies;
    private boolean m_cacheable;
    private boolean m_alwaysSend;
    private boolean m_alwaysRecv;

    public Feature(String desc, FeatureType type, boolean cacheable){
        m_type = type;
        m_cacheable = cacheable;
        m_alwaysSend = false;
        m_alwaysRecv = false;
        m_descriptor = desc;
        m_dependencies = new HashSet<String>();
    }

    /**
     * Defaults to F_PARSE_ONLY, not cacheable, with both always flags off.
     */
    public Feature(String desc){
        m_type = FeatureType.F_PARSE_ONLY;
        m_cacheable = false;
        m_alwaysSend = false;
        m_alwaysRecv = false;
        m_descriptor = desc;
        m_dependencies = new HashSet<String>();
    }

    /**
     * Dependencies live in a HashSet, so adding the same name twice keeps one entry.
     */
    public void addDependency(String dep){
        m_dependencies.add(dep);
    }

    public void clearDependencies(){
        m_dependencies.clear();
    }

    /**
     * Returns the set itself, not a copy, so a caller's changes alter this feature.
     */
    public Set<String> getDependencies(){
        return m_dependencies;
    }

    void removeDependency(String dep){
        m_dependencies.remove(dep);
    }

    public boolean isCacheable() {
        return m_cacheable;
    }

    public String getDescriptor(){
        return m_descriptor;
    }

    public Pair<String, String> getFeatureTag(){
        return m_featureTag;
    }

    public Pair<String, TupleData> getFeatureTuple(){
        return m_featureTuple;
    }

    public Pair<String, String> getFeatureRegisterTag(){
        return m_featureRegisterTag;
    }

    public FeatureType getType(){
        return m_type;
    }

    public void setCacheable(boolean bCacheable){
        m_cacheable = bCacheable;
    }

    public void setDescriptor(String desc){
        m_descriptor = desc;
    }

    public void setFeatureTag(Pair<String, String> tag){
        m_featureTag = tag;
    }

    public void setFeatureTagParse(Pair<String, String> tag){
        m_featureTagParse = tag;
    }

    public Pair<String, String> getFeatureTagParse(){
        return m_featureTagParse;
    }

    public void setFeatureTuple(Pair<String, TupleData> tag){
        m_featureTuple = tag;
    }

    public void setAlwaysSend(boolean bAlwaysSend){
        m_alwaysSend = bAlwaysSend;
    }

    public boolean toAlwaysSend(){
        return m_alwaysSend;
    }

    public void setAlwaysRecv(boolean bAlwaysRecv){
        m_alwaysRecv = bAlwaysRecv;
    }

    public boolean toAlwaysRecv(){
        return m_alwaysRecv;
    }

    public void setFeatureRegisterTag(Pair<String, String> tag){
        m_featureRegisterTag = tag;
    }

    public void setType(FeatureType type){
        m_type = type;
    }

    private static Object[] pairToArray(Pair<?, ?> p){
        // A null pair is written as null, so an unset tag comes back as null.
        return p == null ? null : new Object[]{p.first, p.second};
    }

    @SuppressWarnings("unchecked")
    private static <A, B> Pair<A, B> arrayToPair(Object o){
        if (o == null)
            return null;
        Object[] a = (Object[]) o;
        // The casts are unchecked, so a wrong element type only fails where the pair's values are
        // used.
        return new Pair<A, B>((A) a[0], (B) a[1]);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(pairToArray(m_featureTag));
        out.writeObject(pairToArray(m_featureTagParse));
        out.writeObject(pairToArray(m_featureRegisterTag));
        out.writeObject(pairToArray(m_featureTuple));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // An OptionalDataException with eof set means this object's data ends before the tags, and
        // any tag not yet read stays null; any other such exception is rethrown.
        try {
            m_featureTag = arrayToPair(in.readObject());
            m_featureTagParse = arrayToPair(in.readObject());
            m_featureRegisterTag = arrayToPair(in.readObject());
            m_featureTuple = arrayToPair(in.readObject());
        } catch (OptionalDataException e) {
            // Data written before the tags were stored separately has none of them.
            if (!e.eof)
                throw e;
        }
    }

    @Override
    public int hashCode(){
        return m_descriptor.hashCode();
    }

    public String toString(){
        // An unset tag prints as null, for example RCSIM-FT|null.
        return m_descriptor + "|" + m_featureTag;
    }

    @Override
    public boolean equals(Object o){
        // A null argument fails the instanceof test, so equals(null) returns false.
        if(!(o instanceof Feature))
            return false;
        Feature f = (Feature)o;
        return m_descriptor.equals(f.m_descriptor);
    }
}
