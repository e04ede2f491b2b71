/*
 * Lists the widget kinds a setting can use, each paired with the string it is parsed from and
 * printed as.
 */
package com.torterex.wsdk.domain.camera.setting.model;

public enum WidgetType {
    Unknown("unknown"),
    Empty("empty"),
    Webview("webview"),
    EditText("text"),
    Button("button"),
    Readonly("readonly"),
    Child("child"),
    Select("select"),
    Slider("slider"),
    Toggle("toggle");

    private final String wireName;
    private WidgetType(String wireName) { this.wireName = wireName; }
    /**
     * Matching ignores case, so "TEXT" yields EditText, while null or an unmatched string yields
     * Unknown.
     */
    public static WidgetType fromString(String text) {
        if (text != null) {
            for (WidgetType type : WidgetType.values()) {
                if (type.wireName.equalsIgnoreCase(text)) {
                    return type;
                }
            }
            return Unknown;
        }
        return Unknown;
    }

    @Override
    public String toString() {
        return wireName;
    }
}
