/*
 * Holds a mutable set of connection options in public fields. The copy constructor copies every
 * field from another instance and shares its priority reference. The no-argument constructor sets
 * limit and step to 1 and every other field to false or zero, leaving priority null.
 */
package tennis.core;

public final class ConnectionSettings {
    public boolean enabled;
    public int value;
    public boolean flag;
    public int limit;
    public boolean secondFlag;
    public boolean thirdFlag;
    public int count;
    public int step;
    public PriorityInfo priority;

    public ConnectionSettings(ConnectionSettings cs) {
        this.enabled = cs.enabled;
        this.value = cs.value;
        this.flag = cs.flag;
        this.limit = cs.limit;
        this.priority = cs.priority;
        this.secondFlag = cs.secondFlag;
        this.thirdFlag = cs.thirdFlag;
        this.count = cs.count;
        this.step = cs.step;
    }

    public ConnectionSettings() {
        this.enabled = false;
        this.value = 0;
        this.flag = false;
        this.limit = 1;
        this.secondFlag = false;
        this.thirdFlag = false;
        this.count = 0;
        this.step = 1;
    }
}
