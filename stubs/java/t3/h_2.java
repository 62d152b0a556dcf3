// Stand-in for greenDAO's WhereCondition.PropertyCondition under its obfuscated name t3.h_2.
package t3;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.WhereCondition;

public class h_2 extends WhereCondition.PropertyCondition {

    public h_2(Property property, String op, Object value) {
        super(property, op, value);
    }
}
