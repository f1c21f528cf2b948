/*
 * A threat indicator made of a type and a value, with an optional server name. Equality and
 * hashing use only the type and value, so equal instances can carry different server names.
 */
package com.calvodex.ela.server.threat.constants;

public class ThreatSourceValue {
    public ThreatFeedType threatFeedType;
    public String threatValue;
    public String serverName;

    public ThreatSourceValue(ThreatFeedType feedType, String value){
        threatFeedType = feedType;
        threatValue = value;
    }

    public boolean equals(Object obj)
    {
       if(!(obj instanceof ThreatSourceValue))
            return false;

        return this.threatFeedType.equals(((ThreatSourceValue)obj).threatFeedType) && this.threatValue.equals(((ThreatSourceValue)obj).threatValue);
    }

    public int hashCode()
    {
        return (this.threatFeedType + this.threatValue).hashCode();
    }

    public void setServerName(String name)
    {
        serverName=name;
    }

}
