package com.torrotro.xlrelease.export;

/**
 * The form of imported templates: their JSON, or a .xlr archive written by {@link TemplateExporter}.
 */
public enum ImportType {
    JSON, XLR;

    public static ImportType Json() {
        return JSON;
    }

    public static ImportType Xlr() {
        return XLR;
    }
}
