/*
 * Holds a titled on/off security setting and renders it as a caller-chosen status label, a tab,
 * then the title.
 */
package pelnoto.com.pelnoto_shared.info.subtype;

public class SecurityOption {

    private boolean activated;
    private String title;

    public SecurityOption(boolean activated, String title) {
        this.activated = activated;
        this.title = title;
    }

    public String toString(String disabledText, String enabledText){
        return (this.activated ? enabledText : disabledText) + "\t" + this.title;
    }
}
