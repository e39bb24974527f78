// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// The templates of a capture or of a match, with the full image of each captured one when asked.
package com.morpho.morphosmart.sdk;

import java.util.ArrayList;
import java.util.List;

public class TemplateList {
    private final List<Template> templates = new ArrayList<>();
    private final List<MorphoImage> images = new ArrayList<>();
    private final List<TemplateFVP> fvpTemplates = new ArrayList<>();
    private boolean activateFullImageRetrieving;

    public void setActivateFullImageRetrieving(boolean activateFullImageRetrieving) {
        this.activateFullImageRetrieving = activateFullImageRetrieving;
    }

    public int getNbTemplate() {
        return templates.size();
    }

    public Template getTemplate(int index) {
        return templates.get(index);
    }

    /** Null when the capture kept no full image. */
    public MorphoImage getImage(int index) {
        return images.get(index);
    }

    public void putTemplate(Template template) {
        templates.add(template);
        images.add(null);
    }

    void putCapture(Template template, MorphoImage image) {
        templates.add(template);
        images.add(activateFullImageRetrieving ? image : null);
    }

    public void putFVPTemplate(TemplateFVP template) {
        fvpTemplates.add(template);
    }

    /** The data of every template in the list, finger vein ones last. */
    List<byte[]> data() {
        List<byte[]> data = new ArrayList<>();
        for (Template template : templates) {
            data.add(template.getData());
        }
        for (TemplateFVP template : fvpTemplates) {
            data.add(template.getData());
        }
        return data;
    }
}
