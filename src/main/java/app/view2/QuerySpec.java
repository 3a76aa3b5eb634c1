/*
 * Describes a query's bounds: an optional start and end, each a priority with an optional name,
 * and an optional limit, each guarded by its own flag. Equality compares only the parts flagged
 * present, and toMap encodes the same parts as short keys. That map is used for hashing, printing
 * and the list form built by toList. DEFAULT has every flag off, which is exactly what isDefault
 * tests.
 */
package app.view2;

import nodes.Priority;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuerySpec {
    public static final QuerySpec DEFAULT = new QuerySpec();

    private String startName;
    private Priority startNode;
    private String endName;
    private Priority endNode;
    private int limit;

    private boolean hasStart = false;
    private boolean hasEnd = false;
    private boolean hasLimit = false;

    /**
     * Ends match when the priorities compare equal and the names are both null or equal strings.
     */
    private boolean isSameEnd(QuerySpec querySpec) {
        if (endNode.compareTo(querySpec.endNode) == 0) {
            if ((endName == null && querySpec.endName == null) || (endName != null && endName.equals(querySpec.endName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * sp and sn carry the start priority value and name, vf=l marks an unnamed start whose
     * priority is a leaf value, ep and en carry the end, and l carries the limit. Absent parts add
     * nothing, so DEFAULT maps to an empty map.
     */
    private Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        if (hasStart) {
            map.put("sp", startNode.getValue());
            if (startName != null) {
                map.put("sn", startName);
            }
            if (startName == null && startNode.isLeafValue()) {
                map.put("vf", "l");

            }
        }
        if (hasEnd) {
            map.put("ep", endNode.getValue());
            if (endName != null) {
                map.put("en", endName);
            }
        }
        if (hasLimit) {
            map.put("l", limit);
        }
        return map;
    }

    /**
     * Produces one map per spec, in the set's iteration order.
     */
    public static List<Object> toList(Set<QuerySpec> vals) {
        Iterator<QuerySpec> it = vals.iterator();
        List<Object> res = new ArrayList<Object>(vals.size());
        while (it.hasNext()) {
            res.add(it.next().toMap());
        }
        return res;
    }

    /**
     * Starts match under the same rule as isSameEnd: equal priorities and names both null or
     * equal.
     */
    private boolean isSameStart(QuerySpec querySpec) {
        if (startNode.compareTo(querySpec.startNode) == 0) {
            if ((startName == null && querySpec.startName == null) || (startName != null && startName.equals(querySpec.startName))) {
                return true;
            }
        }
        return false;
    }

    public String getEndName() {
        return endName;
    }

    public Priority getEndNode() {
        return endNode;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Start, end and limit must each be absent on both sides, or present on both and equal. A
     * start present on only one side makes the specs unequal even if everything else matches.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof QuerySpec)) {
            return false;
        }
        QuerySpec qobj = (QuerySpec) obj;
        if ((!hasStart && !qobj.hasStart) ||
                (hasStart && qobj.hasStart && isSameStart(qobj))) {
            if ((!hasEnd && !qobj.hasEnd) ||
                    (hasEnd && qobj.hasEnd && isSameEnd(qobj))) {

                if ((!hasLimit && !qobj.hasLimit) ||
                        (hasLimit && qobj.hasLimit && limit == qobj.limit)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public String getStartName() {
        return startName;
    }

    public Priority getStartNode() {
        return startNode;
    }

    /**
     * Hashes the printed form of toMap, so only the flagged parts and their values feed the hash,
     * the same parts equals looks at.
     */
    @Override
    public int hashCode() {
        return toMap().toString().hashCode();
    }

    public boolean hasEnd() {
        return hasEnd;
    }

    public boolean hasLimit() {
        return hasLimit;
    }

    public boolean hasStart() {
        return hasStart;
    }

    public boolean isDefault() {
        return !hasStart && !hasEnd && !hasLimit;
    }

    public boolean isNotDefault() {
        return !isDefault();
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
