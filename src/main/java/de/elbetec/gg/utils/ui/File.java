/*
 * Loads a form definition from the app assets at forms/<name>.xml, returning null for an empty
 * name or when reading fails.
 */
package de.elbetec.gg.utils.ui;

import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.filesystem.Filesystem;

@Deprecated
public class File {
    public static String getFormXML(String form) {
        if (form.isEmpty()) {
            return null;
        }
        try {
            return Filesystem.getAssetContent(CommonUtils.getApplicationUsingReflection(), "forms/" + form + ".xml");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
