package com.quickblox.content.model;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend). The
 * backend gives the id and the public URL when the file record is created.
 */
public class QBFile {
    private Integer id;
    private String name;
    private String contentType;
    private boolean isPublic;
    private String publicUrl;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    public void setPublicUrl(String publicUrl) {
        this.publicUrl = publicUrl;
    }

    @Override
    public String toString() {
        return "QBFile{id=" + id + ", name=" + name + ", contentType=" + contentType + ", public=" + isPublic + ", publicUrl=" + publicUrl + "}";
    }
}
