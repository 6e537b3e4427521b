// Stand-in for the Vulcan API (me.frep.vulcan.api.check.Check), only the getters StaffCore reads.
package me.frep.vulcan.api.check;

public class Check {

    private final String name;
    private final String type;
    private final int vl;

    public Check(final String name, final String type, final int vl) {
        this.name = name;
        this.type = type;
        this.vl = vl;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getVl() {
        return vl;
    }
}
