/*
 * Holds one alias string, set by the constructor or the setter; the no-argument constructor leaves
 * it null.
 */
package com.dortatra.wcl;

public class Profile {

    protected String m_alias;

    public Profile() {
    }

    public Profile(String alias) {
        m_alias = alias;
    }

    public String getAlias() {
        return m_alias;
    }

    public void setAlias( String alias ) {
        m_alias = alias;
    }

}
