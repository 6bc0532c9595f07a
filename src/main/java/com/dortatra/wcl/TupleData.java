/*
 * Serializable value of a version string plus a list of media capability strings, compared as a
 * multiset so the order of capabilities does not matter.
 */
package com.dortatra.wcl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TupleData implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String m_version;
    private List<String> m_mediaCaps;

    public TupleData(String version)
    {
        m_version = version;
        m_mediaCaps = new ArrayList<>();
    }

    public TupleData(String version, List<String> mediaCaps)
    {
        m_version = version;
        // Stores the given list itself rather than a copy, so later changes to that list change
        // equality and the hash.
        m_mediaCaps = mediaCaps;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Versions must match (two nulls count as equal), the lists must have the same size, and
        // every entry here must match its own entry in the other list, in any order.
        if (obj instanceof TupleData)
        {
            TupleData other = (TupleData) obj;
            boolean sameVersion = (m_version == null) ? other.m_version == null : m_version.equals(other.m_version);
            if (sameVersion && m_mediaCaps.size() == other.m_mediaCaps.size())
            {
                // Removing one match per entry from a copy handles duplicates: ["a","a"] against
                // ["a","b"] fails on the second "a" because only one is left.
                List<String> remaining = new ArrayList<>(other.m_mediaCaps);
                for (String curVal : m_mediaCaps)
                    if (!remaining.remove(curVal))
                        return false;
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Summing element hashes ignores order, so lists that are equal under equals give the same
        // value; null entries add 0.
        int h = (m_version == null) ? 0 : m_version.hashCode();
        for (String curVal : m_mediaCaps)
            h += (curVal == null) ? 0 : curVal.hashCode();
        return h;
    }

    public List<String> getMediaCaps()
    {
        return m_mediaCaps;
    }

    public String getVersion()
    {
        return m_version;
    }

    /**
     * Only the version counts: a null or empty version makes the object empty even when media caps
     * are present.
     */
    public boolean isEmpty()
    {
        return m_version == null || m_version.isEmpty();
    }
}
