/*
 * Describes a dialog's type, text, optional checkbox and calendar options and localized captions,
 * and exposes its clicks as streams. Clicks arrive as ClickType values on the instance's
 * DateSubject; okClick and cancelClick wrap it in FilterOperators that pass only the matching
 * values. The factory methods build each of the three types from a title and message alone.
 */
package de.elbetec.gg.ui.sideMenu.PopUp;

import de.elbetec.libs.common.CommonUtils;

import operators.FilterOperator;

import streams.ClickObservable;

import subjects.DateSubject;

public class PopUp{
    public Type type;
    public String message;
    public String title;

    public boolean checkBoxEnabled = false;
    public String checkBoxLabel;
    public boolean calendarEnabled = false;
    public String calendarLabel;

    public String okLabel = CommonUtils.i18n("OK");
    public String cancelLabel = CommonUtils.i18n("cancel");
    public String confirmLabel = CommonUtils.i18n("confirm");


    public PopUp(Type type, String title, String message){
        this.type = type;
        this.title = title;
        this.message = message;
    }

    public PopUp(Type type, String title,String message, boolean checkBoxEnabled, String checkBoxLabel){
        this.type = type;
        this.title = title;
        this.message = message;
        this.checkBoxEnabled = checkBoxEnabled;
        this.checkBoxLabel = checkBoxLabel;
    }

    public PopUp(Type type, String title,String message, boolean checkBoxEnabled, boolean calendarEnabled, String checkBoxLabel, String calendarLabel){
        this.type = type;
        this.title = title;
        this.message = message;
        this.checkBoxEnabled = checkBoxEnabled;
        this.calendarEnabled = calendarEnabled;
        this.checkBoxLabel = checkBoxLabel;
        this.calendarLabel = calendarLabel;
    }

    /**
     * An instance initializer runs before every constructor body, so each instance gets its own
     * subject despite its position below the constructors.
     */
    public DateSubject subject = new DateSubject();
    public boolean checked = false;

    /**
     * The factories use the three-argument constructor, so checkbox and calendar stay disabled.
     */
    public static PopUp confirm(String title, String message){
        return new PopUp(Type.confirm,title,message);
    }
    public static PopUp busy(String title, String message){
        return new PopUp(Type.busy,title,message);
    }
    public static PopUp alert(String title, String message){
        return new PopUp(Type.alert,title,message);
    }

    /**
     * The static predicates make the same equality tests as the lambdas in okClick and
     * cancelClick.
     */
    public static boolean isOkClick(ClickType clickType){
        return clickType == ClickType.ok;
    }

    public static boolean isCheckedClick(ClickType clickType){
        return clickType == ClickType.checked;
    }
    public static boolean isCancelClick(ClickType clickType){
        return clickType == ClickType.cancel;
    }

    public ClickObservable okClick(){
        // The checked flag is read only when okClick is called; if it is true, the stream passes
        // checked clicks and drops plain ok clicks.
        if(this.checked){
            return new FilterOperator(this.subject,(clickType) -> clickType == ClickType.checked, 0);
        } else {
            return new FilterOperator(this.subject, (clickType) -> clickType == ClickType.ok, 0);
        }
    }
    public ClickObservable cancelClick(){
        return new FilterOperator(this.subject,(clickType) -> clickType == ClickType.cancel, 0);
    }

    public enum Type {
        confirm,
        alert,
        busy
    };

    public enum ClickType {
        ok,
        cancel,
        checked,
        calendar
    };
}
