// Stand-in for the DSLink SDK, not served at this version: the members the link calls.
package org.dsa.iot.dslink.node.actions;

import org.dsa.iot.dslink.node.value.ValueType;

public class Parameter {
    private final String name;

    public Parameter(String name, ValueType type) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public void setEditorType(EditorType editorType) {
    }

    public void setPlaceHolder(String placeHolder) {
    }
}
