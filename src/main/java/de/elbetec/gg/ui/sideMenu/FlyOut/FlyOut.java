/*
 * Holds what one fly-out shows: its type, title and content layout, plus button captions looked up
 * through CommonUtils.i18n whenever an instance is created.
 */
package de.elbetec.gg.ui.sideMenu.FlyOut;

import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.layout.YLayout;

public class FlyOut{
    public FlyOutType type;
    public String message;
    public String title;

    public YLayout content;

    public String saveLabel = CommonUtils.i18n("save");
    public String cancelLabel = CommonUtils.i18n("cancel");
    public String closeLabel = CommonUtils.i18n("close");

    public FlyOut(FlyOutType type, String title, YLayout content){
        this.type = type;
        this.title = title;
        this.content = content;
    }
}
