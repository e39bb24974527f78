/*
 * Pairs a finger position and a revision number, both fixed at construction, with a MorphoSmart
 * Template whose raw bytes can be read or replaced. Callers either pass bytes, which are written
 * into a fresh Template with setData, or hand over an existing Template object.
 */
package pelnoto.com.pelnoto_shared.database;

import com.morpho.morphosmart.sdk.Template;

public class FingerPrintTemplate {
    private final int finger_position;
    private Template morphoTemplate = new Template();   // Class containing the finger print template data for processing on MorphoSmart devices.
    private final int revision_no;       // Revision number of the FingerPrintTemplate.

    public FingerPrintTemplate(int finger_position, byte[] morphoTemplate, int revision_no) {
        this.finger_position = finger_position;
        this.morphoTemplate.setData(morphoTemplate);
        this.revision_no = revision_no;
    }

    public FingerPrintTemplate(int finger_position, Template morphoTemplate, int revision_no) {
        this.finger_position = finger_position;
        // Keeps the caller's Template object, so a later setTemplate(byte[]) call changes that
        // same object as the caller sees it.
        this.morphoTemplate = morphoTemplate;
        this.revision_no = revision_no;
    }

    public int getFinger_position() { return finger_position; }

    public byte[] getTemplate() {
        return morphoTemplate.getData();
    }
    public void setTemplate(byte[] template) {
        morphoTemplate.setData(template);
    }
    public void setTemplate(Template template) {
        morphoTemplate = template;
    }

    public Template getMorphoTemplate() {
        return morphoTemplate;
    }

    public int getRevision_no() {
        return revision_no;
    }
}
