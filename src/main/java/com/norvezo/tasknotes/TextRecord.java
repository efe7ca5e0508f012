/*
 * Mutable holder for label, content and key strings, each null until its setter is called.
 */
package com.norvezo.tasknotes;

public class TextRecord {

    private String label = null;
    private String content = null;
    private String extra = null;
    private String key = null;

    public String getLabel() {
        return label;
    }

    public String getContent() {
        return content;
    }

    public String getKey() {
        return key;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
