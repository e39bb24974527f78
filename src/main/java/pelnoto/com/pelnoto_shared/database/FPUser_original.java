/*
 * Holds one fingerprint user in memory: an optional morpho ID, a first name and surname shorter
 * than 15 characters, and at most 10 templates. The setters and AddTemplate reject out-of-range
 * input by throwing checked exceptions rather than truncating.
 */
package pelnoto.com.pelnoto_shared.database;

import com.morpho.morphosmart.sdk.Template;

import pelnoto.com.pelnoto_shared.exceptions.NameSizeException;
import pelnoto.com.pelnoto_shared.exceptions.TemplateIndexException;
import pelnoto.com.pelnoto_shared.exceptions.TemplateSizeException;

import java.util.ArrayList;

class FPUser_original {
    /**
     * Stays null until setMorphoId is called, and nothing here requires it to be set.
     */
    private String morphoId = null;
    private String firstName;
    private static final Integer MAX_NAME_SIZE = 15;
    private String surname;
    private final ArrayList<Template> templates = new ArrayList<>();
    private static final Integer MAX_NUMBER_OF_TEMPLATES = 10;

    public String getMorphoId() {
        return morphoId;
    }

    public void setMorphoId(String morphoId) {
        this.morphoId = morphoId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) throws NameSizeException {
        // A length of 15 or more throws, so the longest accepted name has 14 characters; a null
        // name throws NullPointerException from length().
        if (firstName.length() >= MAX_NAME_SIZE)
        {
            throw new NameSizeException("Name is too long");
        }
        this.firstName = firstName;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) throws NameSizeException {
        if (surname.length() >= MAX_NAME_SIZE)
        {
            throw new NameSizeException("Name is too long");
        }
        this.surname = surname;
    }

    public void AddTemplate(Template template) throws TemplateSizeException {
        // The check runs before the add, so the tenth template is accepted and the eleventh
        // throws.
        if (templates.size() >= MAX_NUMBER_OF_TEMPLATES)
        {
            throw new TemplateSizeException("Too many templates");
        }
        templates.add(template);
    }

    public ArrayList<Template> getTemplates() {
        // Returns the internal list itself, not a copy, so changes made through it show in this
        // user.
        return templates;
    }

    public Template getTemplate(int index) throws TemplateIndexException {
        if (index < 0 || index >= templates.size())
        {
            throw new TemplateIndexException("Template Index out of bounds");
        }
        return templates.get(index);
    }

    public int getNoOfTemplates()
    {
        return templates.size();
    }
}
