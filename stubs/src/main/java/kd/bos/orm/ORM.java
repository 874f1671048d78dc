/* Stand-in for the host platform: the ORM's id generation. */
package kd.bos.orm;

import kd.bos.db.DB;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public String genStringId(String entityNumber) {
        return DB.genStringId(entityNumber);
    }

    public String[] genStringIds(String entityNumber, int count) {
        return DB.genStringIds(entityNumber, count);
    }
}
