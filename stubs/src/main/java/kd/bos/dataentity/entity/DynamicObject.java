// Stand-in for the host platform's data row: it keeps its properties by name, so that a
// MapELResolver reads them.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class DynamicObject extends HashMap<String, Object> {
}
